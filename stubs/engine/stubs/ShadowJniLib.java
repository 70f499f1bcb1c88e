/*
 * Engine stand-in for com.meldavex.mix.JniLib: each native the Java calls goes into EngineRecord.
 */
package stubs;

import android.content.Context;
import android.content.res.AssetManager;

import com.meldavex.mix.JniLib;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Under Robolectric each JniLib method listed here runs this body instead, which logs its name and
 * arguments in EngineRecord and runs no engine code; Context, activity and AssetManager arguments
 * go unlogged, and byte arrays show as strings in EngineRecord.dump.
 */
@Implements(JniLib.class)
public class ShadowJniLib {

	@Implementation
	protected static void nativeRelease() {
		EngineRecord.add("nativeRelease");
	}

	@Implementation
	protected static void nativeSetup(Context context, Object activity, AssetManager assets,
			int major, int minor, int revision) {
		EngineRecord.add("nativeSetup", major, minor, revision);
	}

	@Implementation
	protected static void nativeLateInitialize(Context context, Object activity) {
		EngineRecord.add("nativeLateInitialize");
	}

	@Implementation
	protected static void nativeSetIsDevPackage(boolean isDev) {
		EngineRecord.add("nativeSetIsDevPackage", isDev);
	}

	@Implementation
	protected static void nativeSetFilesDirectory(byte[] filesDir, byte[] cacheDir) {
		EngineRecord.add("nativeSetFilesDirectory", filesDir, cacheDir);
	}

	@Implementation
	protected static void nativeSetGaraxys4(boolean isGalaxyS4) {
		EngineRecord.add("nativeSetGaraxys4", isGalaxyS4);
	}

	@Implementation
	protected static void nativeSetLocaleCodes(String country, String currencyCode) {
		EngineRecord.add("nativeSetLocaleCodes", country, currencyCode);
	}

	@Implementation
	protected static void nativeSetTerminalID(boolean isSim, byte[] id1, byte[] id2) {
		EngineRecord.add("nativeSetTerminalID", isSim, id1, id2);
	}

	@Implementation
	protected static void nativeSetDeviceModelName(String modelName) {
		EngineRecord.add("nativeSetDeviceModelName", modelName);
	}

	@Implementation
	protected static void nativeSetDeviceOSVersion(String versionName) {
		EngineRecord.add("nativeSetDeviceOSVersion", versionName);
	}

	@Implementation
	protected static void nativeSetDeviceBuildID(String buildID) {
		EngineRecord.add("nativeSetDeviceBuildID", buildID);
	}

	@Implementation
	protected static void nativeFinishPurchaseCheck(boolean isReady) {
		EngineRecord.add("nativeFinishPurchaseCheck", isReady);
	}

	@Implementation
	protected static void nativeFinishPurchaseBuy(Object data) {
		EngineRecord.add("nativeFinishPurchaseBuy", data);
	}

	@Implementation
	protected static void nativeFinishPurchaseCheckTransaction(Object data) {
		EngineRecord.add("nativeFinishPurchaseCheckTransaction", data);
	}

	@Implementation
	protected static void nativeFinishPurchaseItemQuery(Object data) {
		EngineRecord.add("nativeFinishPurchaseItemQuery", data);
	}

	@Implementation
	protected static void nativeFinishPurchaseAcknowledge(boolean result) {
		EngineRecord.add("nativeFinishPurchaseAcknowledge", result);
	}

	@Implementation
	protected static void nativeFinishPurchaseConsume(boolean result) {
		EngineRecord.add("nativeFinishPurchaseConsume", result);
	}

	@Implementation
	protected static void nativeFinishPurchaseGetHistory(Object data) {
		EngineRecord.add("nativeFinishPurchaseGetHistory", data);
	}
}

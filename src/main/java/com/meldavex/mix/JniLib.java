/*
 * Declares the static native entry points that MainActivity uses to reach the native library. They
 * cover setup and release, and push down device, locale, memory, directory and connection details.
 * Other methods read identifiers back, and the nativeFinishPurchase* methods return billing
 * results. None has a Java body, so they can only work once MainActivity's static initializer has
 * loaded the library.
 */
package com.meldavex.mix;

import android.content.Context;
import android.content.res.AssetManager;

public class JniLib {

	public static native void nativeRelease();

	/**
	 * In onCreate, major, minor and revision come from splitting the app's versionName on dots. A
	 * part that fails to parse, or any part after it, stays 0.
	 */
	public static native void nativeSetup(Context context, Object activity,
			AssetManager assets, int major, int minor, int revision);

	public static native void nativeLateInitialize(Context context,
			Object activity);

	public static native void nativeSetIsDevPackage(boolean isDev);

	/**
	 * The paths are passed as raw bytes, not strings. MainActivity encodes them in Shift_JIS, or
	 * in UTF-8 if that charset is unsupported.
	 */
	public static native void nativeSetFilesDirectory(byte[] filesDir,
			byte[] cacheDir);

	public static native void nativeSetGaraxys4(boolean isGalaxyS4);

	public static native void nativeSetLocaleCodes(String country,
			String currencyCode);

	/**
	 * isSim is true when the two arrays hold ICCID and IMSI. It is false when they hold the serial
	 * and Android ID, or when both arrays are empty.
	 */
	public static native void nativeSetTerminalID(boolean isSim, byte[] id_1,
			byte[] id_2);

	public static native void nativeSetOSMemoryInfo(int totalMemory,
			int availableMemory, int threshold, int shouldTrimThreshold,
			int memoryClass, int largeMemoryClass);

	public static native void nativeSetDeviceToken(String token);

	public static native int nativeGetAdvertiseAppID();

	public static native String nativeGetAdvertiseSecretKey();

	public static native void nativeSetDeviceModelName(String modelName);

	public static native void nativeSetDeviceOSVersion(String versionName);

	public static native void nativeSetDeviceBuildID(String buildID);

	public static native void nativeSetConnectionState(boolean isOnline);

	// purchase
	public static native void nativeFinishPurchaseCheck(boolean isReady);

	public static native void nativeFinishPurchaseBuy(Object data);

	/**
	 * The argument is a PurchaseBuy, or null when no purchase qualified.
	 */
	public static native void nativeFinishPurchaseCheckTransaction(Object data);

	public static native void nativeFinishPurchaseItemQuery(Object data);

	public static native void nativeFinishPurchaseAcknowledge(boolean result);

	public static native void nativeFinishPurchaseConsume(boolean result);

	public static native void nativeFinishPurchaseGetHistory(Object data);

	public static native String nativeGetAdjustPurchaseEventID();

	public static native String nativeGetGrowthPushPurchaseEventID();

	public static native String nativeGetSupportTextureFormat();
}

/*
 * Engine stand-in for com.meldavex.jet.JetJniLib's natives: each call goes into EngineRecord;
 * step and networkPooling are counted.
 */
package stubs;

import android.content.res.AssetManager;
import android.view.Surface;

import com.meldavex.jet.JetJniLib;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Under Robolectric each JetJniLib method listed here runs this body instead, which logs the name
 * and plain arguments in EngineRecord and runs no engine code; Surface and AssetManager arguments
 * go unlogged.
 */
@Implements(JetJniLib.class)
public class ShadowJetJniLib {

	@Implementation
	protected static void init() {
		EngineRecord.add("init");
	}

	@Implementation
	protected static void setSDKVersion(int version) {
		EngineRecord.add("setSDKVersion", version);
	}

	/**
	 * The frame number is dropped; AppStart's wait loop reads only times("step").
	 */
	@Implementation
	protected static void step(int frame) {
		EngineRecord.count("step");
	}

	@Implementation
	protected static void setSurface(Surface surface) {
		EngineRecord.add("setSurface");
	}

	@Implementation
	protected static void resize(int width, int height) {
		EngineRecord.add("resize", width, height);
	}

	@Implementation
	protected static void onTouch(int action, int pointerId, int x, int y) {
		EngineRecord.add("onTouch", action, pointerId, x, y);
	}

	@Implementation
	protected static void onPause() {
		EngineRecord.add("onPause");
	}

	@Implementation
	protected static void onResume() {
		EngineRecord.add("onResume");
	}

	@Implementation
	protected static void onDestroy() {
		EngineRecord.add("onDestroy");
	}

	@Implementation
	protected static void setAssetManager(AssetManager assets) {
		EngineRecord.add("setAssetManager");
	}

	@Implementation
	protected static void setCPUInfo(float clockGHz, int cores) {
		EngineRecord.add("setCPUInfo", clockGHz, cores);
	}

	@Implementation
	protected static void setDispDpi(int dpi) {
		EngineRecord.add("setDispDpi", dpi);
	}

	@Implementation
	protected static void onCloseWebView(int retCode) {
		EngineRecord.add("onCloseWebView", retCode);
	}

	@Implementation
	protected static void setLoadingFlag(boolean loading) {
		EngineRecord.add("setLoadingFlag", loading);
	}

	@Implementation
	protected static void retSoftwareKeyboard(String text) {
		EngineRecord.add("retSoftwareKeyboard", text);
	}

	@Implementation
	protected static void networkPooling() {
		EngineRecord.count("networkPooling");
	}

	@Implementation
	protected static void networkFinished(int requestId, int responseCode, int elapsed,
			byte[] data, int contentLength, int bytesReceived) {
		EngineRecord.add("networkFinished", requestId, responseCode, elapsed, data, contentLength,
				bytesReceived);
	}

	@Implementation
	protected static void networkProgress(int requestId, int contentLength, int bytesReceived) {
		EngineRecord.add("networkProgress", requestId, contentLength, bytesReceived);
	}
}

/*
 * Static bridge between Java and the native engine. The native methods carry lifecycle, surface,
 * input, device data and network results into the engine. In the other direction, native code
 * calls cppCreateNetworkLoader to start a request on the Java side. The same requestId joins a
 * request's start to its later networkProgress and networkFinished calls.
 */
package com.meldavex.jet;

import android.content.res.AssetManager;
import android.os.Bundle;
import android.view.Surface;

/**
 * Native entry points of the engine, and the network loader callback the engine starts requests
 * through. The library is loaded in MainActivity's static initializer.
 */
public class JetJniLib {

	/**
	 * One process-wide slot shared by every request; setNetworkLoaderCallback replaces it, and it
	 * must be set before the engine starts a request, because cppCreateNetworkLoader calls it
	 * without a null check.
	 */
	private static CreateNetworkLoaderCallback networkLoaderCallback = null;

	public static void setNetworkLoaderCallback(CreateNetworkLoaderCallback callback) {
		networkLoaderCallback = callback;
	}

	/**
	 * for Native: starts the request with the keys HttpTaskLoader2 reads.
	 */
	public static void cppCreateNetworkLoader(int requestId, Bundle bundle) {
		// Passes the id through unchanged; NetworkTest finds a request's result by matching this
		// id to networkFinished's first argument.
		networkLoaderCallback.onNetworkLoaded(requestId, bundle);
	}

	public static native void init();

	public static native void setSDKVersion(int version);

	public static native void step(int frame);

	public static native void setSurface(Surface surface);

	public static native void resize(int width, int height);

	public static native void onTouch(int action, int pointerId, int x, int y);

	public static native void onPause();

	public static native void onResume();

	public static native void onDestroy();

	public static native void setAssetManager(AssetManager assets);

	public static native void setCPUInfo(float clockGHz, int cores);

	public static native void setDispDpi(int dpi);

	public static native void onCloseWebView(int retCode);

	public static native void setLoadingFlag(boolean loading);

	public static native void retSoftwareKeyboard(String text);

	public static native void networkPooling();

	/**
	 * responseCode carries the HTTP status, or one of the other codes NetworkTest expects for an
	 * offline device or a rejected archive; data holds the body.
	 */
	public static native void networkFinished(int requestId, int responseCode, int elapsed,
			byte[] data, int contentLength, int bytesReceived);

	public static native void networkProgress(int requestId, int contentLength, int bytesReceived);
}

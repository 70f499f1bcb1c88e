/*
 * Implementations run on the render thread between engine steps, not on the main thread.
 */
package com.meldavex.jet;

/**
 * Called by the render thread after each engine step.
 */
public interface PerFrameProcessCallback {
	public void onFrame();
}

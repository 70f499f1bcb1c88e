/*
 * Hosts the native renderer in a SurfaceView driven by its own RenderThread. Surface callbacks set
 * readiness flags and hand the surface and its size to JetJniLib. The thread initialises the
 * native side once both are ready, then calls step in a loop. Activity lifecycle calls pause,
 * resume and stop that thread through a lock-based handshake and toggle the gyroscope, and touches
 * are forwarded to native code.
 */
package com.meldavex.jet;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.FrameLayout;

public class VkMainSurfaceView extends SurfaceView implements SurfaceHolder.Callback, ISurfaceViewEventHandler{

	/** 画面幅　途中で変化した場合は無視 */
	int surfaceWidth;

	/** 画面高さ　途中で変化した場合は無視 */
	int surfaceHeight;

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		renderThread.onSurfaceCreated();
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
		// After the first accepted size, a different width or height is ignored. With 1080x1920
		// accepted, 1920x1080 returns here, while the same 1080x1920 again re-sends the surface.
		if((surfaceWidth != 0 && surfaceWidth != w) || (surfaceHeight != 0 && surfaceHeight != h)) {
			return;
		}

		JetJniLib.setSurface(holder.getSurface());
		JetJniLib.resize(w,h);
		renderThread.setSizeReady();

		surfaceWidth = w;
		surfaceHeight = h;
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		renderThread.onSurfaceDestroyed();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// For pointer down or up, the index bits name the pointer that changed; other actions
		// yield index 0.
		int action = event.getAction();
		// ACTION_POINTER_DOWN
		// ACTION_POINTER_UP
		int pointerIndex = (action & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;

		// 画面内のポインタ数を取得
		int numPointers = event.getPointerCount();

		// ポインタのXY座標をfloatで取得
		float x = event.getX(pointerIndex);
		float y = event.getY(pointerIndex);

		// ポインタIDを取得
		int pointerId = event.getPointerId(pointerIndex);

		int cmd = action & MotionEvent.ACTION_MASK;
		// A move event carries every pointer, so each one is sent; other actions send only the
		// changed pointer. Coordinates are truncated to int.
		if (cmd != MotionEvent.ACTION_MOVE) {
			JetJniLib.onTouch(cmd, pointerId, (int) x, (int) y);
		}
		else {
			for(int i = 0; i < numPointers; ++i) {
				pointerId = event.getPointerId(i);
				JetJniLib.onTouch(cmd, pointerId, (int) event.getX(i), (int) event.getY(i));
			}

		}
		return true;
	}


	class RenderThread extends Thread {
		/**
		 * These are written from surface callbacks and read by the loop without the lock, hence
		 * volatile. The other flags are guarded by lock.
		 */
		volatile boolean surfaceReady;
		volatile boolean sizeReady;
		boolean paused;
		boolean pauseRequested;
		boolean initialized;
		boolean stopRequested;

		Object lock = new Object();

		private void renderLoop() throws InterruptedException {

			while(true) {
				synchronized(lock) {
					if(stopRequested) {
						lock.notifyAll();
						return;
					}
					// paused follows pauseRequested here, and notifyAll wakes pause() or
					// resumeRendering(), which wait for that change.
					if(paused != pauseRequested) {
						paused = pauseRequested;
						lock.notifyAll();
					}
					if(paused) {
						lock.wait();
						continue;
					}
				}

				// Polls every millisecond until the surface exists and has a size.
				if(!surfaceReady || !sizeReady) {
					sleep(1);
					continue;
				}
				// Native init runs once, on the first pass with a ready surface.
				if(!initialized) {
					JetJniLib.init();
					JetJniLib.setSDKVersion(Build.VERSION.SDK_INT);
					initialized = true;
				}
				JetJniLib.step(0);
				// frameCallback is static, so it runs after each step of any instance.
				if(frameCallback != null) {
					frameCallback.onFrame();
				}
			}
		}

		void onSurfaceCreated() {
			surfaceReady = true;
		}
		void onSurfaceDestroyed() {
			surfaceReady = false;
			sizeReady = false;
		}

		void setSizeReady() {
			sizeReady = true;
		}

		void shutdown() {
			synchronized(lock) {
				stopRequested = true;
				lock.notifyAll();
			}
			try {
				// Waits until the loop sees stopRequested and returns.
				join();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}

		void pause() {
			synchronized(lock) {
				pauseRequested = true;
				lock.notifyAll();
				// Blocks until the render thread confirms the pause, so no step runs after this
				// returns.
				while(!paused) {
					try {
						lock.wait();
					} catch (InterruptedException e) {
						Thread.currentThread().interrupt();
					}
				}
			}
		}

		void resumeRendering() {
			synchronized(lock) {
				pauseRequested = false;
				lock.notifyAll();
				while(paused) {
					try {
						lock.wait();
					} catch (InterruptedException e) {
						Thread.currentThread().interrupt();
					}
				}
			}
		}

		@Override
		public void run() {
			setName("VkThread " + getId());
			LogWrap.info("VkThread", "starting tid=" + getId());

			try {
				renderLoop();
			} catch(InterruptedException e) {
				// do nothing
			}
		}
	}

	RenderThread renderThread;

	protected VkMainSurfaceView() {
		super(null);
	}

	public VkMainSurfaceView(Activity activity, FrameLayout frameLayout, Context context) {
		super(context);
		getHolder().addCallback(this);
		// The thread starts before the surface exists and idles until the surface callbacks fire.
		renderThread = new RenderThread();
		renderThread.start();
		PlatformUtility.init(activity, context, frameLayout, this);
	}

	private static PerFrameProcessCallback frameCallback = null;

	@Override
	public void setPerFrameCallback(PerFrameProcessCallback callback) {
		frameCallback = callback;
	}

	@Override
	public void onDestroy() {
		// The thread is stopped first so that no step runs while native state is destroyed.
		renderThread.shutdown();
		JetJniLib.onDestroy();
		PlatformUtility.release();
	}

	@Override
	public void onPause() {
		// Rendering stops before the sensor does, and onResume runs the reverse order.
		renderThread.pause();
		PlatformUtility.unregisterSensor();
	}

	@Override
	public void onResume() {
		PlatformUtility.registerSensor();
		renderThread.resumeRendering();
	}
}

/*
 * Checks MainActivity's start and shutdown as the engine sees them: the arguments of the native
 * setup calls, the full-screen SurfaceView, and the render thread. That thread steps the engine
 * only while a sized surface and a resumed activity both exist. Touch events are split into one
 * onTouch call per pointer. relaunch rebuilds the activity with device state prepared before
 * setup, for the tests of missing locale values and SIM identifiers.
 */
package com.meldavex.mix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;

import android.os.Build;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.ViewGroup;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

import stubs.AppStart;
import stubs.EngineRecord;
import stubs.ShadowDeviceAudio;

public class AppTest extends LaunchedTest {

	@Test
	public void startTellsTheEngineAboutTheAppAndDevice() throws Exception {
		assertArrayEquals(new Object[] {1, 2, 3}, EngineRecord.last("nativeSetup"));
		Object[] dirs = EngineRecord.last("nativeSetFilesDirectory");
		// The directories are passed as SJIS-encoded bytes, so they are decoded with the same
		// charset before being compared.
		assertEquals(activity.getFilesDir().getPath(), new String((byte[]) dirs[0], "SJIS"));
		assertTrue(new File(new String((byte[]) dirs[0], "SJIS")).isDirectory());
		assertTrue(new File(new String((byte[]) dirs[1], "SJIS")).isDirectory());
		// The country comes from the default locale, and the currency is that locale's code, USD
		// here.
		assertArrayEquals(new Object[] {Locale.getDefault().getCountry(), "USD"},
				EngineRecord.last("nativeSetLocaleCodes"));
		assertArrayEquals(new Object[] {Build.MODEL}, EngineRecord.last("nativeSetDeviceModelName"));
		assertEquals(1, EngineRecord.times("nativeSetTerminalID"));
		assertEquals(1, EngineRecord.times("setDispDpi"));
		// nativeLateInitialize runs on the main looper's thread, not on the render thread.
		assertEquals(Looper.getMainLooper().getThread(),
				EngineRecord.calls("nativeLateInitialize").get(0).thread);
		SurfaceView view = AppStart.surfaceView(activity);
		assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, view.getLayoutParams().width);
		assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, view.getLayoutParams().height);

		controller.pause().stop().destroy();
		// Destroying the activity releases the native side and calls the engine's onDestroy
		// exactly once each.
		assertEquals(1, EngineRecord.times("nativeRelease"));
		assertEquals(1, EngineRecord.times("onDestroy"));
	}

	/** Destroys the running activity and starts a new one on a device that the step sets up first. */
	private void relaunch(Consumer<MainActivity> device) {
		// Clearing EngineRecord makes last and times reflect only the new launch, and running
		// device between build and setup applies its changes before onCreate.
		controller.pause().stop().destroy();
		EngineRecord.clear();
		controller = Robolectric.buildActivity(MainActivity.class);
		activity = controller.get();
		device.accept(activity);
		controller.setup();
	}

	@Test
	public void startGoesOnWithoutCountryCurrencyOrAudioOutputValues() {
		Locale locale = Locale.getDefault();
		// A sampling rate of 0 stands for no audio output value; start must still complete, and
		// the rate is restored in finally.
		ShadowDeviceAudio.samplingRate = 0;
		try {
			Locale.setDefault(new Locale("en"));
			relaunch(device -> {});
			// A language-only locale gives an empty country and currency, and a country with no
			// currency keeps the country but sends an empty currency.
			assertArrayEquals(new Object[] {"", ""}, EngineRecord.last("nativeSetLocaleCodes"));
			Locale.setDefault(new Locale("en", "AQ"));
			relaunch(device -> {});
			assertArrayEquals(new Object[] {"AQ", ""}, EngineRecord.last("nativeSetLocaleCodes"));
		} finally {
			Locale.setDefault(locale);
			ShadowDeviceAudio.samplingRate = 48000;
		}
	}

	@Test
	public void simIdsReachTheEngineButNotTheLog() {
		relaunch(device -> {
			// The permission is granted before setup, so the SIM identifiers can be read during
			// start.
			shadowOf(device.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
			TelephonyManager telephony = (TelephonyManager) device.getSystemService(Context.TELEPHONY_SERVICE);
			shadowOf(telephony).setSimSerialNumber("8981100000000000001");
			shadowOf(telephony).setSubscriberId("440100000000001");
		});
		Object[] ids = EngineRecord.last("nativeSetTerminalID");
		// The engine gets true followed by both identifiers as bytes, while the loop below checks
		// that no log line contains either one.
		assertArrayEquals(new Object[] {true, "8981100000000000001", "440100000000001"},
				new Object[] {ids[0], new String((byte[]) ids[1]), new String((byte[]) ids[2])});
		for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
			assertFalse(item.msg, item.msg.contains("8981100000000000001") || item.msg.contains("440100000000001"));
		}
	}

	private static boolean renderThreadAlive() {
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			// The render thread is found by its name prefix, and it must be gone after destroy.
			if (thread.getName().startsWith("VkThread") && thread.isAlive()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Counts step calls made while the test sleeps, which shows whether the render loop is
	 * running.
	 */
	private static int stepsAfter(long millis) throws InterruptedException {
		int before = EngineRecord.times("step");
		Thread.sleep(millis);
		return EngineRecord.times("step") - before;
	}

	@Test
	public void renderLoopStepsOnceTheSurfaceIsSizedAndFollowsTheActivity() throws Exception {
		assertEquals(0, stepsAfter(50));
		// A 1080 by 1920 surface starts the loop: resize and setSDKVersion reach the engine, and
		// each step comes with a networkPooling call.
		AppStart.showSurface(AppStart.surfaceView(activity), 1080, 1920);
		assertArrayEquals(new Object[] {1080, 1920}, EngineRecord.last("resize"));
		assertArrayEquals(new Object[] {Build.VERSION.SDK_INT}, EngineRecord.last("setSDKVersion"));
		assertTrue(EngineRecord.times("step") >= 3);
		assertTrue(EngineRecord.times("networkPooling") >= 3);

		// Pausing stops the steps and resuming restarts them, while init still runs only once.
		controller.pause();
		assertEquals(0, stepsAfter(50));
		controller.resume();
		assertTrue(stepsAfter(50) > 0);
		assertEquals(1, EngineRecord.times("init"));

		controller.pause().stop().destroy();
		assertFalse(renderThreadAlive());
	}

	@Test
	public void touchReachesTheEngineForEveryPointer() {
		SurfaceView view = AppStart.surfaceView(activity);
		long now = SystemClock.uptimeMillis();
		MotionEvent.PointerProperties[] ids = new MotionEvent.PointerProperties[2];
		MotionEvent.PointerCoords[] at = new MotionEvent.PointerCoords[2];
		for (int i = 0; i < 2; i++) {
			ids[i] = new MotionEvent.PointerProperties();
			ids[i].id = i + 5;
			at[i] = new MotionEvent.PointerCoords();
			at[i].x = 100 * (i + 1);
			at[i].y = 200 * (i + 1);
		}
		// Down and up send action 0 and action 1 for pointer 0. The two-pointer move sends action
		// 2 once per pointer, with ids 5 and 6 and each pointer's own coordinates.
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 20, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 2, ids, at,
				0, 0, 1, 1, 0, 0, 0, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 30, 40, 0));

		List<String> touches = new ArrayList<>();
		for (EngineRecord.Call call : EngineRecord.calls("onTouch")) {
			touches.add(java.util.Arrays.toString(call.args));
		}
		assertEquals(java.util.Arrays.asList("[0, 0, 10, 20]", "[2, 5, 100, 200]",
				"[2, 6, 200, 400]", "[1, 0, 30, 40]"), touches);
	}
}

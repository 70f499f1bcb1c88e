/*
 * The start: launches MainActivity under Robolectric as Android would, plays the display's part
 * through the surface view's holder so the render loop runs, pauses, resumes and destroys it, and
 * prints what the engine stand-in was told. Run: mvn -q test -Dtest=AppStart
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.PixelFormat;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import com.meldavex.mix.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSurfaceView;

@RunWith(RobolectricTestRunner.class)
public class AppStart {

	/** Android's part: create, start and resume the activity, then the engine's late init. */
	public static ActivityController<MainActivity> launch() {
		EngineRecord.clear();
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity.cppLateInitialize();
		shadowOf(Looper.getMainLooper()).idle();
		return controller;
	}

	public static SurfaceView surfaceView(MainActivity activity) {
		ViewGroup mainLayout = activity.getWindow().getDecorView().findViewWithTag("mainLayout");
		return (SurfaceView) mainLayout.getChildAt(0);
	}

	/** The display's part: the surface is created and sized; waits for the steps to come. */
	public static void showSurface(SurfaceView view, int width, int height) throws InterruptedException {
		ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(view).getFakeSurfaceHolder();
		for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
			callback.surfaceCreated(holder);
			callback.surfaceChanged(holder, PixelFormat.RGBA_8888, width, height);
		}
		for (int i = 0; i < 500 && EngineRecord.times("step") < 3; i++) {
			Thread.sleep(10);
		}
	}

	@Test
	public void start() throws Exception {
		ActivityController<MainActivity> controller = launch();
		showSurface(surfaceView(controller.get()), 1080, 1920);
		controller.pause().resume();
		controller.pause().stop().destroy();
		System.out.println("What the engine was told:\n" + EngineRecord.dump());
	}
}

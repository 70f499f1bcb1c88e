/*
 * Tests PlatformUtility's and MainActivity's engine-facing helpers against Robolectric shadows on
 * a launched activity. Covered are the software keyboard dialog and its filtering for each type,
 * the embedded WebView's placement and link handling, the clipboard and browser intents, and local
 * notifications raised through AlarmManager. Also covered are the gyroscope listener's lifecycle
 * and the device queries, including the secure-device check. Values sent back to the engine are
 * read from EngineRecord. Helpers that post work are followed by an idle of the main looper before
 * any shadow is inspected.
 */
package com.meldavex.jet;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Looper;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.FrameLayout;

import com.meldavex.mix.LaunchedTest;
import com.meldavex.mix.MainActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSystem;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.util.ReflectionHelpers;

import java.util.Collections;

import stubs.AppStart;
import stubs.EngineRecord;

public class PlatformTest extends LaunchedTest {

	private static void idle() {
		// The helpers post their work to the main thread, and idling runs it so the dialog or view
		// exists before it is inspected.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Shows the keyboard dialog and types the text into it. */
	private static AlertDialog keyboard(int type, int length, String typed) {
		// The first two arguments are the input type and the maximum length; the tests below trace
		// how both shape the text.
		PlatformUtility.cppShowSoftwareKeyboard(type, length, "Title", "", false);
		idle();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) shadowOf(dialog).getView()).setText(typed);
		return dialog;
	}

	private static String typed(int type, int length, String typed) {
		AlertDialog dialog = keyboard(type, length, typed);
		String text = ((EditText) shadowOf(dialog).getView()).getText().toString();
		dialog.dismiss();
		return text;
	}

	@Test
	public void keyboardReturnsTheFilteredTextOnConfirmAndNullOnCancel() {
		// The length cuts the raw input first and the filter runs after: "a1b2c3d4e5" cut to 4 is
		// "a1b2", and type 3 keeps only "12".
		AlertDialog dialog = keyboard(3, 4, "a1b2c3d4e5");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		// Confirming sends the filtered text through retSoftwareKeyboard; cancelling, checked
		// next, sends null instead.
		assertArrayEquals(new Object[] {"12"}, EngineRecord.last("retSoftwareKeyboard"));

		keyboard(0, 10, "abc").getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle();
		assertArrayEquals(new Object[] {null}, EngineRecord.last("retSoftwareKeyboard"));
	}

	@Test
	public void keyboardFiltersEachType() {
		// The input mixes an ASCII letter, hiragana, a space, a digit, "!", katakana and an emoji
		// made of a surrogate pair.
		String input = "aあ 1!カ\ud83d\ude00";
		// Type 1 keeps only the kana, type 2 keeps ASCII including the space, type 3 keeps digits,
		// type 4 keeps ASCII without the space, and type 0 drops only the emoji.
		assertEquals("あカ", typed(1, 20, input));
		assertEquals("a 1!", typed(2, 20, input));
		assertEquals("1", typed(3, 20, input));
		assertEquals("a1!", typed(4, 20, input));
		assertEquals("aあ 1!カ", typed(0, 20, input));
		// The length applies before filtering, so the first three characters "aあ " lose the
		// hiragana and leave "a ".
		assertEquals("a ", typed(2, 3, input));
	}

	private WebView openWebView(String path) {
		// The four fractions place the view on the surface: left 0.1, top 0.2, width 0.5 and
		// height 0.25. On a 1080-wide surface, that gives a width of 540 and a left margin of 108.
		PlatformUtility.cppOpenWebView(path, 0.1f, 0.2f, 0.5f, 0.25f, true);
		idle();
		FrameLayout mainLayout = activity.getWindow().getDecorView().findViewWithTag("mainLayout");
		// The WebView is added as the second child of the layout tagged mainLayout, after the
		// game's surface.
		return (WebView) mainLayout.getChildAt(1);
	}

	@Test
	public void webViewIsPlacedAndHandlesItsLinks() {
		PlatformUtility.cppSetWebViewBackgroundColor(0xff112233);
		WebView webView = openWebView("http://game.test/news");
		int width = AppStart.surfaceView(activity).getWidth();
		int height = AppStart.surfaceView(activity).getHeight();
		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) webView.getLayoutParams();
		assertArrayEquals(new int[] {(int) (width * 0.5f), (int) (height * 0.25f), (int) (width * 0.1f), (int) (height * 0.2f)},
				new int[] {params.width, params.height, params.leftMargin, params.topMargin});
		assertEquals("http://game.test/news", shadowOf(webView).getLastLoadedUrl());
		assertEquals(0xff112233, shadowOf(webView).getBackgroundColor());

		WebViewClient client = shadowOf(webView).getWebViewClient();
		client.onPageStarted(webView, "http://game.test/news", null);
		// Page start and finish toggle the engine's loading flag on and off.
		assertArrayEquals(new Object[] {true}, EngineRecord.last("setLoadingFlag"));
		client.onPageFinished(webView, "http://game.test/news");
		assertArrayEquals(new Object[] {false}, EngineRecord.last("setLoadingFlag"));

		// The fragment picks the action. "#_copy" copies the last path segment, "#_blank" opens
		// the address without its fragment in another activity, and "#_closeN" reports N through
		// onCloseWebView; each of these links is consumed.
		assertTrue(client.shouldOverrideUrlLoading(webView, "http://game.test/code/ABC123#_copy"));
		ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("ABC123", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
		assertTrue(client.shouldOverrideUrlLoading(webView, "http://game.test/help#_blank"));
		assertEquals("http://game.test/help", shadowOf(activity).getNextStartedActivity().getDataString());
		assertTrue(client.shouldOverrideUrlLoading(webView, "http://game.test/#_close3"));
		assertArrayEquals(new Object[] {3}, EngineRecord.last("onCloseWebView"));

		PlatformUtility.cppCloseWebView();
		idle();
		// Closing is posted, so the view leaves its parent only after the idle.
		assertEquals(null, webView.getParent());
	}

	@Test
	public void relativePageIsInTheExternalFilesDirAndTheViewGoesWithTheActivity() {
		WebView webView = openWebView("news/index.html");
		// A relative path resolves to a file URL under the external files directory.
		assertEquals("file://" + activity.getExternalFilesDir(null) + "/news/index.html",
				shadowOf(webView).getLastLoadedUrl());
		// Destroying the activity both detaches and destroys the WebView.
		controller.pause().stop().destroy();
		assertNull(webView.getParent());
		assertTrue(shadowOf(webView).wasDestroyCalled());
	}

	@Test
	public void closeLinkCodeIsItsDigitsOrZero() {
		WebViewClient client = shadowOf(openWebView("http://game.test/news")).getWebViewClient();
		int[] codes = new int[3];
		// No digits and a non-digit suffix both give 0, while "12" gives 12.
		String[] links = {"http://game.test/#_close", "http://game.test/#_closeX", "http://game.test/#_close12"};
		for (int i = 0; i < links.length; i++) {
			// Passing a null view shows that close links need only the URL.
			client.shouldOverrideUrlLoading(null, links[i]);
			codes[i] = (Integer) EngineRecord.last("onCloseWebView")[0];
		}
		assertArrayEquals(new int[] {0, 0, 12}, codes);
	}

	@Test
	public void clipboardAndBrowser() {
		PlatformUtility.cppSetClipboard("invite-code");
		ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("invite-code", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
		PlatformUtility.cppOpenWebBrowser("https://game.test/");
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("https://game.test/", intent.getDataString());
	}

	private void setForeground(boolean foreground) {
		ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo();
		process.processName = activity.getPackageName();
		// Only this process's importance decides the outcome: FOREGROUND means the app is in
		// front, and CACHED means it is in the background.
		process.importance = foreground ? ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
				: ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
		shadowOf((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE))
				.setProcesses(Collections.singletonList(process));
	}

	private Notification fireAlarm(String message, int id) throws Exception {
		AlarmManager alarms = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
		// A delay of 60 seconds schedules the alarm at the current time plus 60000 ms, and the id
		// is used again to post or cancel it.
		PlatformUtility.cppLocalNotificationShow(message, 60, id);
		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
		assertEquals(ShadowSystem.currentTimeMillis() + 60000, alarm.triggerAtTime);
		// Sending the alarm's PendingIntent runs the same path as the alarm firing, and idling
		// lets the notification be posted.
		alarm.operation.send();
		idle();
		NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
		return shadowOf(manager).getNotification(id);
	}

	@Test
	public void notificationIsPostedWhenTheAlarmFiresInTheBackground() throws Exception {
		setForeground(false);
		Notification notification = fireAlarm("Stamina is full", 7);
		assertEquals("Stamina is full", shadowOf(notification).getContentText());
		// The title is fixed to "Mix", and the small icon is the application's icon.
		assertEquals("Mix", shadowOf(notification).getContentTitle());
		assertEquals(activity.getApplicationInfo().icon, notification.getSmallIcon().getResId());

		PlatformUtility.cppLocalNotificationShow("later", 60, 8);
		// Cancelling with the same id removes the alarm before it fires, so nothing remains
		// scheduled.
		PlatformUtility.cppLocalNotificationCancel(8);
		assertNull(shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm());
	}

	@Test
	public void notificationIsDroppedInTheForeground() throws Exception {
		setForeground(true);
		// The alarm still fires in the foreground, but no notification is posted for it.
		assertNull(fireAlarm("Stamina is full", 9));
	}

	@Test
	public void gyroGivesTheLatestValuesWhileRegistered() {
		SensorManager manager = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
		Sensor gyro = ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE);
		shadowOf(manager).addSensor(gyro);
		// Registers the gyroscope listener, which keeps the latest x, y and z values for the three
		// getters.
		PlatformUtility.cppInitSensorManager();
		shadowOf(manager).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
				.setSensor(gyro).setValues(new float[] {0.5f, -1f, 2f}).build());
		assertArrayEquals(new float[] {0.5f, -1f, 2f}, new float[] {PlatformUtility.cppGetGyroSensorRotateX(),
				PlatformUtility.cppGetGyroSensorRotateY(), PlatformUtility.cppGetGyroSensorRotateZ()}, 0f);

		// Pause unregisters the listener and resume registers it again, while term removes it and
		// resets the values to 0.
		controller.pause();
		assertEquals(0, shadowOf(manager).getListeners().size());
		controller.resume();
		assertEquals(1, shadowOf(manager).getListeners().size());

		PlatformUtility.cppTermSensorManager();
		assertEquals(0, shadowOf(manager).getListeners().size());
		assertEquals(0f, PlatformUtility.cppGetGyroSensorRotateX(), 0f);
	}

	@Test
	public void deviceQueriesGiveAndroidsValues() {
		assertEquals(activity.getFilesDir().toString(), PlatformUtility.cppGetApplicationFilesDir());
		assertEquals(activity.getExternalFilesDir(null).toString(), PlatformUtility.cppGetApplicationExternalFilesDir());
		assertEquals(activity.getObbDir().toString(), MainActivity.cppGetObbDir());
		// These match the audio values the test device reports; AppTest restores samplingRate to
		// 48000 after it changes it.
		assertEquals(48000, PlatformUtility.cppGetDefaultSampleRate());
		assertEquals(192, PlatformUtility.cppGetDefaultFramesPerBurst());

		// The permission request asks for READ_EXTERNAL_STORAGE first.
		MainActivity.cppVerifyPermission();
		assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE,
				shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

		// The device counts as secure until a package named like the su manager is installed; the
		// next test shows that test-keys build tags also make it insecure.
		assertTrue(MainActivity.cppValidateSecureDevice());
		PackageInfo su = new PackageInfo();
		su.packageName = "com.noshufou.android.su";
		shadowOf(activity.getPackageManager()).installPackage(su);
		assertFalse(MainActivity.cppValidateSecureDevice());
	}

	@Test
	public void testKeysBuildIsNotSecure() {
		// Build.TAGS is static and shared by every test, so it is restored in finally.
		String tags = Build.TAGS;
		ReflectionHelpers.setStaticField(Build.class, "TAGS", "test-keys");
		try {
			assertFalse(MainActivity.cppValidateSecureDevice());
		} finally {
			ReflectionHelpers.setStaticField(Build.class, "TAGS", tags);
		}
	}
}

/*
 * Bridges native engine calls to Android services through static methods whose names start with
 * cpp, all sharing static state set by init and cleared by release. init stores the activity,
 * context, layout and render view, and reports CPU, display DPI and audio defaults to the native
 * side. Gyroscope readings are cached by a listener and polled by the getters. Web view requests
 * are packed into Messages and run by WebViewMessageHandler, which owns the single WebView. Local
 * notifications are alarms that fire LocalNotificationReceiver. init must run before any other
 * call, and release undoes it.
 */
package com.meldavex.jet;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import java.util.Calendar;
import java.util.List;

public class PlatformUtility {

	/** メインActivity Activityクラス */
	private static Activity activity;
	/**
	 * View whose current pixel size is the base for placing and sizing the web view; set by init.
	 */
	private static View renderView;
	private static FrameLayout frameLayout;
	private static Context context;
	/**
	 * Audio output defaults read from AudioManager; they stay 0 when the platform gives no value
	 * or the API level is below 17.
	 */
	private static int defaultSampleRate = 0;
	private static int defaultFramesPerBurst = 0;
	private static ClipboardManager clipboardManager;

	/** センサーの制御に使うSensorManagerのインスタンス */
	private static SensorManager sensorManager;
	/** センサーのリスナ */
	private static SensorEventListener sensorListener;
	/** センサーのリスナが登録済みか */
	private static boolean sensorRegistered;
	/** ジャイロの回転値(x,y,z) */
	private static float[] gyroRotation;

	/**
	 * Created in init. Its Message what codes are 0 to open or load a URL, 1 to close, and 2 to
	 * set the background color.
	 */
	private static Handler webViewHandler = null;

	/**
	 * The only web view, or null when none is shown; it is created and destroyed only inside
	 * WebViewMessageHandler.
	 */
	private static WebView webView;

	/** ブラウザの背景色 */
	private static int webViewBackgroundColor;

	static void init(Activity activity, Context context,
			FrameLayout frameLayout, final View view) {
		PlatformUtility.activity = activity;
		PlatformUtility.renderView = view;
		PlatformUtility.frameLayout = frameLayout;
		PlatformUtility.context = context;
		PlatformUtility.clipboardManager = (ClipboardManager) context
				.getSystemService(Context.CLIPBOARD_SERVICE);

		// A Handler made without a Looper argument binds to the thread calling init, so every
		// queued web view message later runs on that thread.
		webViewHandler = new WebViewMessageHandler();

		// CPUの性能を取得
		int cpuFreq = 0;
		int coreNum = 0;
		try {
			// The frequency is divided by 1e6 and logged as GHz, so 2400000 becomes 2.4. If either
			// query throws, the message is logged and setCPUInfo is skipped.
			cpuFreq = CpuInfo.getMaxCpuFrequency();
			coreNum = CpuInfo.getCpuCount();
			JetJniLib.setCPUInfo(cpuFreq / 1e6f, coreNum);
			LogWrap.info("jet",
					String.format("CPU Cores : %d, Clock : %fGHz\n", coreNum,
							cpuFreq / 1e6));
		} catch (Exception ex) {
			LogWrap.info("jet", ex.getMessage());
		}

		// DPIを取得
		DisplayMetrics outMetrics = new DisplayMetrics();
		PlatformUtility.activity.getWindowManager().getDefaultDisplay()
				.getMetrics(outMetrics);
		// Adding 0.5 before the cast rounds to the nearest whole DPI, so 440.7 becomes 441.
		JetJniLib.setDispDpi((int) (outMetrics.xdpi + 0.5f));


		// These AudioManager properties exist from API 17. Earlier versions and null property
		// values keep the 0 defaults.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
			String sampleRateStr = am.getProperty(AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE);
			if (sampleRateStr != null) {
				defaultSampleRate = Integer.parseInt(sampleRateStr);
			}

			String sizeStr = am.getProperty(AudioManager.PROPERTY_OUTPUT_FRAMES_PER_BUFFER);
			if (sizeStr != null) {
				defaultFramesPerBurst = Integer.parseInt(sizeStr);
			}
		}
	}

	/**
	 * センサーのリスナを登録する。
	 */
	static void registerSensor() {
		if (sensorManager != null) {
			if (!sensorRegistered) {
				// The flag is set before the lookup, so on a device without a gyroscope later
				// calls still do nothing until unregisterSensor clears it.
				sensorRegistered = true;
				List<Sensor> sensorList = sensorManager
						.getSensorList(Sensor.TYPE_GYROSCOPE);
				int count = sensorList.size();
				if (count > 0) {
					Sensor gyro = sensorList.get(0);
					// Only the first gyroscope in the list is used, and SENSOR_DELAY_GAME sets the
					// event rate.
					sensorManager.registerListener(sensorListener, gyro,
							SensorManager.SENSOR_DELAY_GAME);
				}
			}
		}
	}

	/**
	 * センサーのリスナを登録解除する。
	 */
	static void unregisterSensor() {
		// Does nothing before cppInitSensorManager or after cppTermSensorManager, because
		// sensorManager is then null.
		if (sensorManager != null) {
			if (sensorRegistered) {
				sensorRegistered = false;
				sensorManager.unregisterListener(sensorListener);
			}
		}
	}

	static void release() {
		// The web view is closed before frameLayout is nulled, because closing it removes it from
		// that layout.
		cppTermSensorManager();
		// A web view still open is closed as cppCloseWebView closes it.
		Message msg = new Message();
		msg.what = 1;
		// handleMessage is called directly rather than queued, so the web view is gone before this
		// method returns.
		webViewHandler.handleMessage(msg);

		// After this point, methods that read activity, context or clipboardManager need init to
		// run again.
		activity = null;
		renderView = null;
		frameLayout = null;
		context = null;
		clipboardManager = null;
		webViewHandler = null;
	}

	/**
	 * アプリ用の外部ストレージ領域を取得する 外部ストレージ：SDカードや本体用ストレージ
	 *
	 * @return アプリ用の外部ストレージ領域
	 */
	public static String cppGetApplicationExternalFilesDir() {
		return context.getExternalFilesDir(null).toString();
	}

	/**
	 * アプリ用の内部ストレージ領域を取得する 内部ストレージ：ユーザーのホームディレクトリ
	 *
	 * @return アプリ用の内部ストレージ領域
	 */
	public static String cppGetApplicationFilesDir() {
		return context.getFilesDir().toString();
	}

	public static int cppGetDefaultSampleRate() {
		return defaultSampleRate;
	}

	public static int cppGetDefaultFramesPerBurst() {
		return defaultFramesPerBurst;
	}

	/**
	 * ジャイロセンサーを初期化する
	 */
	public static void cppInitSensorManager() {
		// Repeat calls are ignored until cppTermSensorManager clears sensorManager.
		if (sensorManager != null) {
			return;
		}

		sensorManager = (SensorManager) activity
				.getSystemService(Context.SENSOR_SERVICE);
		gyroRotation = new float[3];
		sensorRegistered = false;

		sensorListener = new SensorEventListener() {
			@Override
			public void onSensorChanged(SensorEvent event) {
				// Copies the three axis values into the shared array that the
				// cppGetGyroSensorRotate getters read, so readers always see the latest event.
				if (event.sensor.getType() == Sensor.TYPE_GYROSCOPE) {
					gyroRotation[0] = event.values[0];
					gyroRotation[1] = event.values[1];
					gyroRotation[2] = event.values[2];
				}
			}

			@Override
			public void onAccuracyChanged(Sensor sensor, int accuracy) {
			}
		};

		// Registers at once, so readings start without waiting for onResume.
		registerSensor();

	}

	/* ジャイロセンサーを解放する */
	public static void cppTermSensorManager() {
		if (sensorManager == null) {
			return;
		}

		unregisterSensor();

		sensorManager = null;
		sensorListener = null;
		sensorRegistered = false;
		gyroRotation = null;
	}

	/**
	 * ジャイロセンサーから回転を取得する。
	 *
	 * @return X軸回転
	 */
	public static float cppGetGyroSensorRotateX() {
		// Returns 0 while the sensor is not initialised or after cppTermSensorManager; the Y and Z
		// getters behave the same way.
		if (gyroRotation != null) {
			return gyroRotation[0];
		}
		return 0;
	}

	/**
	 * ジャイロセンサーから回転を取得する。
	 *
	 * @return Y軸回転
	 */
	public static float cppGetGyroSensorRotateY() {
		if (gyroRotation != null) {
			return gyroRotation[1];
		}
		return 0;
	}

	/**
	 * ジャイロセンサーから回転を取得する。
	 *
	 * @return Z軸回転
	 */
	public static float cppGetGyroSensorRotateZ() {
		if (gyroRotation != null) {
			return gyroRotation[2];
		}
		return 0;
	}

	/**
	 * ソフトウェアキーボード表示
	 */
	public static void cppShowSoftwareKeyboard(int type, int length,
			String title, String input, boolean multi) {
		final TextDialogFragment dialog = new TextDialogFragment();
		// Open and close callbacks are wired only when the activity implements
		// SoftwareKeyboardListener. The entered text goes back through JetJniLib either way.
		if (activity instanceof TextDialogFragment.SoftwareKeyboardListener) {
			TextDialogFragment.SoftwareKeyboardListener listener = (TextDialogFragment.SoftwareKeyboardListener) activity;
			dialog.setListener(listener);
		}
		// These keys must match the ones read in TextDialogFragment.onCreateDialog.
		Bundle arg = new Bundle();
		arg.putInt("type", type);
		arg.putInt("length", length);
		arg.putString("title", title);
		arg.putString("input", input);
		arg.putBoolean("multi", multi);
		dialog.setArguments(arg);
		dialog.setCancelable(true);
		dialog.show(activity.getFragmentManager(), "dialog");
	}

	/** サインイン済みか */
	public static boolean cppGooglePlayIsSignedIn() {
		// Each Google Play method does nothing, or returns false, unless the activity is a
		// BaseGameActivity.
		if (activity instanceof BaseGameActivity) {
			BaseGameActivity act = (BaseGameActivity) activity;
			return act.isSignedIn();
		}
		return false;
	}

	public static boolean cppGooglePlayIsConnecting() {
		if (activity instanceof BaseGameActivity) {
			BaseGameActivity act = (BaseGameActivity) activity;
			return act.isConnecting();
		}
		return false;
	}

	/** ログイン */
	public static void cppGooglePlaySignIn() {
		if (activity instanceof BaseGameActivity) {
			BaseGameActivity act = (BaseGameActivity) activity;
			act.signIn();
		}
	}

	/** ログアウト */
	public static void cppGooglePlaySignOut() {
		if (activity instanceof BaseGameActivity) {
			BaseGameActivity act = (BaseGameActivity) activity;
			act.signOut();
		}
	}

	/** 実績画面オープン */
	public static void cppGooglePlayOpenAchievementUI() {
		if (activity instanceof BaseGameActivity) {
			BaseGameActivity act = (BaseGameActivity) activity;
			act.showAchievements();
		}
	}

	/** 実績解除 */
	public static void cppGooglePlayUnlockAchievement(String id) {
		if (activity instanceof BaseGameActivity) {
			BaseGameActivity act = (BaseGameActivity) activity;
			act.unlockAchievement(id);
		}
	}

	/** クリップボードにコピー */
	public static void cppSetClipboard(String msg) {
		// Replaces the primary clip with plain text labelled TEXTLABEL.
		ClipData clip = ClipData.newPlainText("TEXTLABEL", msg);
		clipboardManager.setPrimaryClip(clip);
	}

	/** ブラウザを起動 */
	public static void cppOpenWebBrowser(String path) {
		Uri uri = Uri.parse(path);
		// ACTION_VIEW lets the system pick an app for the URI, so the page opens outside this
		// activity.
		Intent i = new Intent(Intent.ACTION_VIEW, uri);
		activity.startActivity(i);
	}

	/** ブラウザを開く */
	public static void cppOpenWebView(String path, float px, float py,
			float sx, float sy, boolean isClearCache) {
		if (path.indexOf(":") == -1) {
			// A relative path is a file in the app's external files dir.
			path = "file://" + cppGetApplicationExternalFilesDir() + "/" + path;
		}

		Message msg = new Message();
		// Only the request is packed here. The handler creates a web view or reuses the open one,
		// so position and size are ignored if one is already open.
		msg.what = 0;

		Bundle bundle = new Bundle();
		bundle.putString("url", path);
		bundle.putFloat("x", px);
		bundle.putFloat("y", py);
		bundle.putFloat("w", sx);
		bundle.putFloat("h", sy);
		bundle.putBoolean("is_clear_cache", isClearCache);
		msg.setData(bundle);

		// sendMessage queues the work on the handler's thread, so the web view exists only after
		// that message has run.
		webViewHandler.sendMessage(msg);
	}

	/** ブラウザを閉じる */
	public static void cppCloseWebView() {
		Message msg = new Message();
		msg.what = 1;
		// Does nothing when no web view is open.
		webViewHandler.sendMessage(msg);
	}

	/** Webviewを表示している間何色で塗りつぶすか設定する */
	public static void cppSetWebViewBackgroundColor(int col) {
		Message msg = new Message();
		msg.what = 2;

		Bundle bundle = new Bundle();
		bundle.putInt("rgba", col);
		msg.setData(bundle);

		webViewHandler.sendMessage(msg);
	}

	/**
	 * JavaScriptの window.close() に対応する。
	 */
	private static class CloseWindowChromeClient extends WebChromeClient {

		@Override
		public void onCloseWindow(WebView window) {
			// A page calling window.close() reports return code 0, the same as a #_close link with
			// no number.
			JetJniLib.onCloseWebView(0);
		}
	}

	/** ローカルプッシュリスナ */
	public static class LocalNotificationReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
			List<ActivityManager.RunningAppProcessInfo> procInfo = am.getRunningAppProcesses();
			boolean isForeground = false;
			// isForeground becomes true only when a process named after the package has foreground
			// importance.
			for(ActivityManager.RunningAppProcessInfo proc: procInfo) {
				String prName = proc.processName;

				if(prName.equals(context.getApplicationContext().getPackageName())
						&& proc.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
					isForeground = true;
				}
			}

			if(isForeground) {
				return;
			}

			// These extras come from createPendingIntent; a missing id reads as 0.
			int notificationId = intent.getIntExtra("notification_id", 0);
			String message = intent.getStringExtra("message");

			String appTitle = "";
			PackageManager packageManager = context.getPackageManager();
			int iconId = 0;
			try {
				ApplicationInfo appInfo = packageManager.getApplicationInfo(context.getPackageName(), 0);
				// A drawable named icon_push is preferred. getIdentifier returns 0 when it is
				// absent, and the app icon is used instead.
				iconId = context.getResources().getIdentifier("icon_push", "drawable", context.getPackageName());
				if(iconId == 0) {
					iconId = appInfo.icon;
				}
				appTitle = packageManager.getApplicationLabel(appInfo).toString();
			}catch(PackageManager.NameNotFoundException e) {
			}

			// If the lookup above fails, the title stays empty and the icon stays 0. Tapping the
			// notification starts the app's launch activity.
			Intent notificationIntent = packageManager.getLaunchIntentForPackage(context.getPackageName());
			PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent,
					PendingIntent.FLAG_UPDATE_CURRENT);

			Notification.Builder notificationBuilder = new Notification.Builder(context);

			notificationBuilder.setContentIntent(contentIntent);
			notificationBuilder.setTicker(message);
			notificationBuilder.setSmallIcon(iconId);
			notificationBuilder.setContentTitle(appTitle);
			notificationBuilder.setContentText(message);
			// Auto-cancel removes the notification once it is tapped.
			notificationBuilder.setAutoCancel(true);
			notificationBuilder.setDefaults(Notification.DEFAULT_LIGHTS | Notification.DEFAULT_SOUND |Notification.DEFAULT_VIBRATE);

			NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			// Notifying again with the same id replaces the earlier notification.
			notificationManager.notify(notificationId, notificationBuilder.build());
		}
	}

	/**
	 * The request code is the notification id. PendingIntent matching ignores extras, so the same
	 * id gives a matching PendingIntent, and FLAG_UPDATE_CURRENT swaps in the new message.
	 */
	private static PendingIntent createPendingIntent(String msg, int id) {
		final Intent intent = new Intent(activity.getApplicationContext(), LocalNotificationReceiver.class);
		intent.putExtra("notification_id", id);
		intent.putExtra("message", msg);

		return PendingIntent.getBroadcast(activity, id, intent,
				PendingIntent.FLAG_UPDATE_CURRENT);
	}

	public static void cppLocalNotificationShow(String msg, int delay, int id) {
		LogWrap.debug("jet", "cppLocalNotificationShow");
		final PendingIntent pendingIntent = createPendingIntent(msg, id);
		final AlarmManager am = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);

		// delay is counted in seconds from now, so delay 60 fires one minute later.
		final Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(System.currentTimeMillis());
		calendar.add(Calendar.SECOND, delay);

		// RTC_WAKEUP wakes the device. Setting an alarm with a matching PendingIntent replaces the
		// earlier one, which leaves one pending notification per id.
		am.set(AlarmManager.RTC_WAKEUP,
				calendar.getTimeInMillis(), pendingIntent);
	}

	public static void cppLocalNotificationCancel(int id) {
		LogWrap.debug("jet", "cppLocalNotificationCancel");
		// The message can be null because matching ignores extras. Both the alarm and the
		// PendingIntent itself are cancelled.
		PendingIntent pendingIntent = createPendingIntent(null, id);
		final AlarmManager am = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
		am.cancel(pendingIntent);
		pendingIntent.cancel();
	}


	/**
	 * WebViewをメインスレッド上で動かすためのハンドラー
	 */
	private static class WebViewMessageHandler extends Handler {
		@Override
		@SuppressLint("SetJavaScriptEnabled")
		public void handleMessage(Message msg) {
			// getData returns an empty Bundle when none was set, as for the close message.
			Bundle bundle = msg.getData();

			if (msg.what == 0) {
				String url = bundle.getString("url");
				boolean isClearCache = bundle.getBoolean("is_clear_cache");

				// A new web view is built only when none exists; later open messages just load the
				// new URL.
				if (webView == null) {
					float px = bundle.getFloat("x");
					float py = bundle.getFloat("y");
					float sx = bundle.getFloat("w");
					float sy = bundle.getFloat("h");

					// Sizes are fractions of the render view. On a 1080x1920 view with x 0.1, y
					// 0.2, w 0.8 and h 0.5, the web view is 864x960 with left and top margins of
					// 108 and 384.
					int screenWidth = renderView.getWidth();
					int screenHeight = renderView.getHeight();

					float width = screenWidth;
					float height = screenHeight;

					webView = new WebView(activity);
					webView.setWebChromeClient(new CloseWindowChromeClient());
					webView.setWebViewClient(new WebViewClient() {
						@Override
						public boolean shouldOverrideUrlLoading(WebView view, String url) {
							// A link ending in #_copy copies the text after its last slash and
							// does not navigate, so app/code123#_copy copies code123.
							if(url.endsWith("#_copy")) {
								int offsetBegin = url.lastIndexOf("/") +1 ;
								int offsetEnd = url.length() - "#_copy".length();
								cppSetClipboard(url.substring(offsetBegin, offsetEnd));
								return true;
							}
							else if(url.endsWith("#_blank")) {
								int copySizeEnd = url.length() - "#_blank".length();
								cppOpenWebBrowser(url.substring(0, copySizeEnd));
								return true;
							}
							else if (url.indexOf("#_close") != -1) {
								int valueBegin = url.indexOf("#_close") + "#_close".length();
								String value = url.substring(valueBegin);
								int retCode = 0;
								if (value.length() > 0) {
									try {
										retCode = Integer.parseInt(value);
									} catch (NumberFormatException e) {
									}
								}
								JetJniLib.onCloseWebView(retCode);
								return true;
							}
							// Any other URL falls back to the default WebViewClient handling.
							return super.shouldOverrideUrlLoading(view, url);
						}

						@Override
						public void onPageStarted(WebView view, String url, Bitmap favicon) {
							super.onPageStarted(view, url, favicon);
							LogWrap.info("jet", "WebView onPageStarted");
							// The native loading flag stays true from page start until the page
							// finishes or an error arrives.
							JetJniLib.setLoadingFlag(true);
						}

						@Override
						public void onPageFinished(WebView view, String url) {
							super.onPageFinished(view, url);
							LogWrap.info("jet", "WebView onPageFinished");
							JetJniLib.setLoadingFlag(false);
						}

						@Override
						public void onReceivedError(WebView view, int errorCode,
								String description, String failingUrl) {
							super.onReceivedError(view, errorCode, description, failingUrl);
							LogWrap.info("jet", "WebView onReceivedError");
							JetJniLib.setLoadingFlag(false);
						}
					});
					// JavaScript is enabled so that pages can run scripts such as window.close().
					webView.getSettings().setJavaScriptEnabled(true);
					webView.setVerticalScrollbarOverlay(true);
					webView.getSettings().setLoadWithOverviewMode(true);
					webView.getSettings().setUseWideViewPort(true);
					webView.getSettings().setBuiltInZoomControls(false);

					FrameLayout.LayoutParams frameLayoutParams = new FrameLayout.LayoutParams(
							(int) (width * sx), (int) (height * sy));

					frameLayoutParams.setMargins((int) (width * px), (int) (height * py), 0, 0);
					webView.setBackgroundColor(webViewBackgroundColor);

					// レイヤータイプを利用可能な場合はソフトウェアレイヤーで描画する
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					    webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
					}
					frameLayout.addView(webView, frameLayoutParams);
				}

				// The cache is cleared before each load that asks for it, including loads into an
				// existing web view.
				if (isClearCache) {
					webView.clearCache(true);
				}
				webView.loadUrl(url);
			} else if (msg.what == 1) {
				if (webView != null) {
					// The view is removed from the layout and its clients are detached before
					// destroy, so no further callbacks reach the native side.
					frameLayout.removeView(webView);
					webView.stopLoading();
					webView.setWebViewClient(null);
					webView.setWebChromeClient(null);
					webView.destroy();
					webView = null;
				}
			} else if (msg.what == 2) {
				webViewBackgroundColor = bundle.getInt("rgba");
				 if (webView != null) {
					 webView.setBackgroundColor(webViewBackgroundColor);
				}
			}
		}
	}
}

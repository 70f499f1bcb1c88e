/*
 * Hosts the game. onCreate reads the app version and hands it to the native library with the
 * assets. It then sets up the files and cache directories, a full-screen surface view, billing,
 * locale and device details, and the terminal ID. The static cpp* methods are entry points for
 * native code. They reach the activity, billing manager and late-init handler through static
 * fields that onCreate sets and onDestroy clears, so they need a live activity. Purchase requests
 * go to BillingManager, and results go back through JniLib. Lifecycle events are forwarded to the
 * view and JetJniLib.
 */
package com.meldavex.mix;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.android.billingclient.api.j;
import com.meldavex.jet.BaseGameActivity;
import com.meldavex.jet.CreateNetworkLoaderCallback;
import com.meldavex.jet.GameHelper;
import com.meldavex.jet.HttpTaskLoader;
import com.meldavex.jet.ISurfaceViewEventHandler;
import com.meldavex.jet.JetJniLib;
import com.meldavex.jet.LogWrap;
import com.meldavex.jet.PerFrameProcessCallback;
import com.meldavex.jet.VkMainSurfaceView;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Currency;
import java.util.List;
import java.util.Locale;

public class MainActivity extends BaseGameActivity implements
		GameHelper.GameHelperListener {

	private static boolean paused = false;
	private static LateInitHandler lateInitHandler = null;
	/**
	 * Set in onCreate and cleared in onDestroy; the static cpp* methods dereference it.
	 */
	private static MainActivity instance = null;
	private static boolean bootupDone = false;
	private static boolean bootupPending = false;
	/**
	 * Shared with the static purchase methods; it becomes null again after onDestroy.
	 */
	private static BillingManager billing = null;
	ISurfaceViewEventHandler view = null;
	String filesDirectory = null;
	String cacheDirectory = null;
	static {
		// Runs when the class initializes, so the library is loaded before onCreate calls any
		// JniLib method.
		System.loadLibrary("RuntimeCpp");
	}

	/**
	 * The no-argument Handler constructor binds it to the looper of the thread that creates it,
	 * here the onCreate thread. The weak references keep a queued message from holding the
	 * activity alive. If either referent has been collected, the message is dropped.
	 */
	private static class LateInitHandler extends Handler {
		private final WeakReference<Context> contextRef;
		private final WeakReference<MainActivity> activityRef;

		private LateInitHandler(Context context, MainActivity activity) {
			contextRef = new WeakReference<>(context);
			activityRef = new WeakReference<>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			Context context = contextRef.get();
			MainActivity activity = activityRef.get();

			if (context != null && activity != null) {
				switch (msg.what) {
				// Only what == 0 is handled; other codes are ignored.
				case 0:
					JniLib.nativeLateInitialize(context, activity);
					break;
				}
			}
		}
	}

	/**
	 * Before each loader starts, marks the request offline (enableNetwork false) when there is no
	 * connected active network. restartLoader replaces any running loader with the same id.
	 */
	private final CreateNetworkLoaderCallback networkLoaderCallback = new CreateNetworkLoaderCallback() {
		@Override
		public void onNetworkLoaded(int loaderId, Bundle args) {
			ConnectivityManager manager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo info = manager.getActiveNetworkInfo();
			if (info == null || !info.isConnected()) {
				args.putBoolean("enableNetwork", false); // Be offline.
			}
			getLoaderManager().restartLoader(loaderId, args,
					new HttpTaskLoader(getApplicationContext()));
		}
	};

	private final PerFrameProcessCallback perFrameProcessCallback = new PerFrameProcessCallback() {
		@Override
		public void onFrame() {
			// Called each frame through the view's per-frame callback, so network work is polled
			// on the rendering loop.
			JetJniLib.networkPooling();
		}
	};

	// for Native
	public static String cppGetObbDir() {
		return instance.getApplicationContext().getObbDir().toString();
	}

	/**
	 * Posting to the handler moves nativeLateInitialize off the native caller's thread onto the
	 * handler's thread. lateInitHandler is only assigned near the end of onCreate.
	 */
	public static void cppLateInitialize() {
		LogWrap.info("MIX", "[cppLateInitialize]");
		Message msg = new Message();
		msg.what = 0;
		lateInitHandler.sendMessage(msg);
	}

	public static void cppPurchaseCheck() {
		LogWrap.info("MIX", "[cppPurchaseCheck] start");
		try {
			// If isReady throws, including while billing is still null, the exception is logged
			// and no result reaches native code.
			JniLib.nativeFinishPurchaseCheck(billing.isReady());
		} catch (Exception e) {
			LogWrap.info("MIX", e.getMessage());
		}
	}

	public static void cppPurchaseBuy(String purchaseKey) {
		LogWrap.info("MIX", "[cppPurchaseBuy] start");
		billing.launchBillingFlow(purchaseKey);
	}

	public static void cppPurchaseCheckTransaction() {
		LogWrap.info("MIX", "[cppPurchaseCheckTransaction] start");
		List<j> purchases = billing.getPurchasesList();
		LogWrap.info("MIX",
				"[PurchaseCheckTransactionBackgroundProcessFunction] purchases "
						+ purchases);

		PurchaseBuy buy = null;
		if (purchases != null) {
			// Only the first purchase with d() false and c() equal to 1 is copied, with state 3;
			// later matches are ignored.
			for (j p : purchases) {
				if (!p.d()
						&& p.c() == 1) {
					buy = new PurchaseBuy();
					buy.setProductId(p.a());
					buy.setPurchaseToken(p.b());
					buy.setPurchaseData(p.e());
					buy.setSignatureData(p.f());
					buy.setState(3);
					break;
				}
			}
		}

		try {
			// buy stays null when the list is null or nothing matched, and native code receives
			// that null.
			JniLib.nativeFinishPurchaseCheckTransaction(buy);
		} catch (Exception e) {
			LogWrap.info("MIX", e.getMessage());
		}
	}

	public static void cppPurchaseSkuDetails(String[] productId) {
		LogWrap.info("MIX", "[cppPurchaseSkuDetails] start");
		List<String> ids = new ArrayList<String>();
		// Copies the ids in order; an empty array gives an empty list that is still passed on.
		for (int i = 0; i < productId.length; i++) {
			ids.add(productId[i]);
		}
		LogWrap.info("MIX",
				"[PurchaseSkuDetailBackgroundProcessFunction] ids : " + ids);
		billing.querySkuDetails(ids);
	}

	public static void cppPurchaseAcknowledge(String purchaseToken) {
		LogWrap.info("MIX", "[cppPurchaseAcknowledge] start");
		billing.queryAcknowledge(purchaseToken);
	}

	public static void cppPurchaseGetHistory() {
		LogWrap.info("MIX", "[cppPurchaseGetHistory] start");
		billing.queryPurchasesList();
	}

	public static void cppPurchaseConsume(String purchaseToken) {
		LogWrap.info("MIX", "[cppPurchaseConsume] start");
		billing.queryConsume(purchaseToken);
	}

	public static void cppVerifyPermission() {
		// Asks for READ_EXTERNAL_STORAGE with request code 1 only when it is not already granted.
		if (ContextCompat.checkSelfPermission(instance,
				Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			ActivityCompat.requestPermissions(instance, new String[] {
					Manifest.permission.READ_EXTERNAL_STORAGE, }, 1);
		}
	}

	/**
	 * Returns true only when none of three checks fires. The checks run in order and stop at the
	 * first hit: test-keys in Build.TAGS, the file existing, then the package being installed.
	 */
	public static boolean cppValidateSecureDevice() {
		boolean error = false;
		String buildTags = Build.TAGS;
		if (buildTags != null && buildTags.contains("test-keys")) {
			error = true;
		}
		if (!error) {
			try {
				File file = new File("/system/app/Superuser.apk");
				if (file.exists()) {
					error = true;
				}
			} catch (Exception e) {
			}
		}
		if (!error) {
			try {
				// getApplicationInfo throws when the package is absent, so reaching the next line
				// means it is installed. Any exception is treated as not found.
				instance.getApplication().getPackageManager()
						.getApplicationInfo("com.noshufou.android.su", 0);
				error = true;
			} catch (Exception e) {
			}
		}
		return !error;// 有効な物を返す
	}

	public static void cppExportApkAssets() {
	}

	/**
	 * Encodes both paths in Shift_JIS, falling back to UTF-8 if that charset is unsupported. If
	 * both fail, null arrays are passed. Native code gets the paths before each missing directory
	 * is created with mkdir, which makes only the last path component.
	 */
	private void initDirectories() {
		byte filesDirectoryBinary[] = null;
		byte cacheDirectoryBinary[] = null;

		try {
			filesDirectoryBinary = filesDirectory.getBytes("SJIS");
			cacheDirectoryBinary = cacheDirectory.getBytes("SJIS");
		} catch (UnsupportedEncodingException e) {

			e.printStackTrace();
			try {
				filesDirectoryBinary = filesDirectory.getBytes("UTF-8");
				cacheDirectoryBinary = cacheDirectory.getBytes("UTF-8");
			} catch (UnsupportedEncodingException e1) {
				e1.printStackTrace();
			}
		}

		JniLib.nativeSetFilesDirectory(filesDirectoryBinary,
				cacheDirectoryBinary);

		File file = new File(filesDirectory);

		if (!file.exists()) {
			LogWrap.debug("mkdir", filesDirectory);
			file.mkdir();
		}

		file = new File(cacheDirectory);

		if (!file.exists()) {
			LogWrap.debug("mkdir", cacheDirectory);
			file.mkdir();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Must be set before anything below that reaches the static cpp* methods or
		// cppVerifyPermission, which use it.
		instance = this;

		int versionMajor = 0;
		int versionMinor = 0;
		int versionRevision = 0;

		// read version
		String packageName = instance.getPackageName();
		try {
			PackageManager pm = getApplication().getPackageManager();
			PackageInfo packageInfo = pm.getPackageInfo(packageName, 0);
			String version = packageInfo.versionName;

			// "1.4.2" gives 1, 4, 2 and "1.4" gives revision 0. "1.x" throws at the second parse,
			// leaving 1, 0, 0, and "2" throws on the missing index, leaving 2, 0, 0.
			String rawVersions[] = version.split("\\.", 0);
			versionMajor = Integer.parseInt(rawVersions[0]);
			versionMinor = Integer.parseInt(rawVersions[1]);
			versionRevision = 0;
			if (rawVersions.length > 2) {
				versionRevision = Integer.parseInt(rawVersions[2]);
			}
		} catch (Exception e) {
		}

		LogWrap.setEnabled(true);
		LogWrap.debug("Activity", "onCreate");
		LogWrap.debug("Activity", packageName);

		// Runs before every other JniLib call in onCreate.
		JniLib.nativeSetup(getApplicationContext(), this, getApplication()
				.getResources().getAssets(), versionMajor, versionMinor,
				versionRevision);

		// Prefix match; the flag is only ever set to true here, never explicitly false.
		if (packageName.startsWith("jp.co.meldavex.mix")) {
			JniLib.nativeSetIsDevPackage(true);
		}

		FrameLayout mainLayout = null;

		// Both fields must be filled before initDirectories, which reads them.
		filesDirectory = getFilesDir().getPath();
		cacheDirectory = getCacheDir().getPath();
		LogWrap.debug("mFilesDirectory", filesDirectory);
		LogWrap.debug("mCacheDirectory", cacheDirectory);
		initDirectories();

		JetJniLib.setAssetManager(getApplication().getResources().getAssets());
		{
			mainLayout = new FrameLayout(getApplicationContext());
			mainLayout.setTag("mainLayout");
			mainLayout.setBackgroundColor(Color.BLACK); // default
			setContentView(mainLayout);
			LogWrap.debug("Activity", "setContentView(mainLayout)");

			// Created before the callback registration further down, which calls
			// view.setPerFrameCallback.
			view = new VkMainSurfaceView(this, mainLayout,
					getApplicationContext());
			LogWrap.debug("RHI", "OpenGL");

			FrameLayout.LayoutParams param = new FrameLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT);
			mainLayout.addView((View) view, param);
			LogWrap.debug("Activity", "mainLayout.addView()");
		}

		{
			getGameHelper().setAutoSignIn(false);
			getGameHelper().setRequestedClients(GameHelper.CLIENT_GAMES);

			// Sends the terminal ID and may request storage permission before billing and the
			// handler exist.
			startBootup();
			LogWrap.debug("Activity", "CheckBootupPermission");

			Locale locale = Locale.getDefault();
			// Currency.getInstance requires a locale with a supported country, and throws
			// IllegalArgumentException otherwise; it gives null for a region without a currency.
			// Either way the currency code is empty.
			Currency currency = null;
			try {
				currency = Currency.getInstance(locale);
			} catch (IllegalArgumentException e) {
			}

			JniLib.nativeSetLocaleCodes(locale.getCountry(),
					(currency != null ? currency.getCurrencyCode() : ""));
			LogWrap.debug("Activity", "JniLib.nativeSetLocaleCodes");

			getLoaderManager();
			LogWrap.debug("Activity", "getLoaderManager");

			// Assigned to the static field so the cpp* purchase methods can use it.
			billing = new BillingManager(this, getApplicationContext());
			billing.initialize();
			LogWrap.debug("Activity", "mBilling.initialize()");

			LogWrap.debug("Activity", (networkLoaderCallback != null) ? "mCreateNetworkLoaderCallback [EXISTS]"
					: "mCreateNetworkLoaderCallback [NULL]");
			JetJniLib.setNetworkLoaderCallback(networkLoaderCallback);
			LogWrap.debug("Activity", (perFrameProcessCallback != null) ? "mPerFrameProcessCallback [EXISTS]"
					: "mPerFrameProcessCallback [NULL]");
			view.setPerFrameCallback(perFrameProcessCallback);
			// Until this line runs, cppLateInitialize has no handler to post to.
			lateInitHandler = new LateInitHandler(getApplicationContext(), this);
			// Galaxy S4 かどうかの判定
			boolean isGalaxyS4 = "SC-04E".equals(Build.MODEL);
			JniLib.nativeSetGaraxys4(isGalaxyS4);
			JniLib.nativeSetDeviceModelName(Build.MODEL);
			JniLib.nativeSetDeviceOSVersion(Build.VERSION.RELEASE);
			JniLib.nativeSetDeviceBuildID(Build.DISPLAY);
		}
		// Hardware volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
	}

	@Override
	protected void onDestroy() {
		LogWrap.debug("Activity", "onDestroy");

		// Order is view first, then native release, then super. Billing and the static references
		// are cleared last, after which cpp* calls find null fields.
		view.onDestroy();
		LogWrap.debug("Activity", "onDestroy::JetJniLib.Destroy");
		JniLib.nativeRelease();
		LogWrap.debug("Activity", "onDestroy::JniLib.nativeRelease");
		super.onDestroy();
		LogWrap.debug("Activity", "onDestroy::super.onDestroy");

		if (billing != null) {
			billing.onDestroy();
			billing = null;
			LogWrap.debug("Activity", "onDestroy::mBilling <= null");
		}

		view = null;
		LogWrap.debug("Activity", "onDestroy::mView <= null");
		instance = null;
		LogWrap.debug("Activity", "onDestroy::mSelf <= null");
		LogWrap.debug("Activity", "onDestroy::finish");
	}

	@Override
	protected void onPause() {
		paused = true;
		LogWrap.debug("Activity", "onPause");
		super.onPause();
		LogWrap.debug("Activity", "onPause::super.onPause");
		// The view is paused after super.onPause and before the native side; onResume keeps the
		// same order.
		view.onPause();
		LogWrap.debug("Activity", "onPause::mView.onPause");
		JetJniLib.onPause();
		LogWrap.debug("Activity", "onPause::JetJniLib.onPause");
	}

	@Override
	protected void onResume() {
		paused = false;
		LogWrap.debug("Activity", "onResume");
		super.onResume();
		LogWrap.debug("Activity", "onResume::super.onResume");
		view.onResume();
		LogWrap.debug("Activity", "onResume::mView.onResume");
		JetJniLib.onResume();
		LogWrap.debug("Activity", "onResume::JetJniLib.onResume");

		LogWrap.debug("Activity", "onResume::StartTimer");

		// Reapplied on each resume, and on focus gain below, so the full-screen state is set again
		// whenever the activity comes back.
		applyFullScreen();
		LogWrap.debug("Activity", "onResume::SetFullScreenMode");
		LogWrap.debug("Activity", "onResume::finish");
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if (hasFocus) {
			applyFullScreen();
		}
	}

	private void applyFullScreen() {
		// on window focused or resume

		int flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
				| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
				| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
				| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
				| View.SYSTEM_UI_FLAG_FULLSCREEN
				| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
		View decorView = getWindow().getDecorView(); // see activity.getWindow()
		int current = decorView.getSystemUiVisibility();
		// From KitKat on, the immersive sticky flags are written only when the current value
		// differs. Earlier versions just write back the current value unchanged.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			if (current != flags) {
				decorView.setSystemUiVisibility(flags);
			}
		} else {
			decorView.setSystemUiVisibility(current);
		}

	}

	@Override
	public void onSignInStarted() {
	}

	@Override
	public void onSignOut() {
	}

	@Override
	public void onSignInSucceeded() {

	}

	@Override
	public void onSignInFailed() {

	}

	/**
	 * Clears the pending flag, runs the checks, then marks bootup done; the false argument is not
	 * read by checkBootupPermission.
	 */
	private void startBootup() {
		bootupPending = false;
		checkBootupPermission(false);
		bootupDone = true;
	}

	private void checkBootupPermission(boolean permission) {
		sendTerminalId();
		cppVerifyPermission();
	}

	/**
	 * Prefers ICCID and IMSI (isSim true) when READ_PHONE_STATE is granted and both are non-empty.
	 * Otherwise it uses Build.SERIAL and ANDROID_ID (isSim false) if both are non-empty, and else
	 * two empty arrays. Only "found" is logged, never the values. getBytes uses the platform
	 * default charset.
	 */
	private void sendTerminalId() {
		TelephonyManager tm = null;
		// パーミッションが設定されていない場合があるので
		if (ContextCompat.checkSelfPermission(MainActivity.this,
				Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
			tm = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
		}

		String iccid = "";
		String imsi = "";
		if (tm != null) {
			// Either getter can return null, which the check below treats the same as empty.
			iccid = tm.getSimSerialNumber();
			imsi = tm.getSubscriberId();
		}
		if (iccid != null && iccid.length() > 0 && imsi != null
				&& imsi.length() > 0) {
			// ICCID/IMSIが取れる場合
			LogWrap.info("MIX", "iccid : found");
			LogWrap.info("MIX", "imsi : found");
			JniLib.nativeSetTerminalID(true, iccid.getBytes(), imsi.getBytes());
		} else {
			// シリアル番号と android id
			String serial = Build.SERIAL;
			String androidId = Settings.Secure.getString(
					getContentResolver(), Settings.Secure.ANDROID_ID);
			if (serial != null && serial.length() > 0 && androidId != null
					&& androidId.length() > 0) {

				LogWrap.info("MIX", "serial  : found");
				LogWrap.info("MIX", "android : found");
				JniLib.nativeSetTerminalID(false, serial.getBytes(),
						androidId.getBytes());
			} else {
				// not found
				LogWrap.info("MIX", "not found terminal id");
				JniLib.nativeSetTerminalID(false, "".getBytes(), "".getBytes());
			}
		}
	}
}

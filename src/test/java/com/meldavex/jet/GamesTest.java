/*
 * Drives Play Games through PlatformUtility's engine-facing entry points on the activity that
 * LaunchedTest launches. State is read back through the same entry points and through static
 * fields on the test versions of Games and GoogleApiClient. The first test follows a signed-in
 * session and shows that an unlock after sign-out is dropped and logged. The second starts with
 * nothing connected and takes the sign-in screen through both cancel and confirm.
 */
package com.meldavex.jet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.meldavex.mix.LaunchedTest;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

import java.util.Collections;

public class GamesTest extends LaunchedTest {

	@Test
	public void signInUnlockOpenAchievementsSignOut() {
		PlatformUtility.cppGooglePlaySignIn();
		assertTrue(PlatformUtility.cppGooglePlayIsSignedIn());
		PlatformUtility.cppGooglePlayUnlockAchievement("first-win");
		// unlocked is a static set, so it holds exactly the one id unlocked while signed in.
		assertEquals(Collections.singleton("first-win"), Games.Achievements.unlocked);

		PlatformUtility.cppGooglePlayOpenAchievementUI();
		ShadowActivity.IntentForResult screen = shadowOf(activity).getNextStartedActivityForResult();
		// The achievement screen is started for a result with 9003, a different code from the 9001
		// that GameHelper's sign-in screen uses.
		assertEquals(9003, screen.requestCode);

		PlatformUtility.cppGooglePlaySignOut();
		assertFalse(PlatformUtility.cppGooglePlayIsSignedIn());
		PlatformUtility.cppGooglePlayUnlockAchievement("second-win");
		assertEquals(Collections.singleton("first-win"), Games.Achievements.unlocked);
		// The rejected unlock leaves a "Not signed in." line as the newest GameHelper log entry.
		assertEquals("Not signed in.", ShadowLog.getLogsForTag("GameHelper")
				.get(ShadowLog.getLogsForTag("GameHelper").size() - 1).msg);
	}

	@Test
	public void noAutoSignInAndTheSignInScreenPath() {
		// Restarting runs onStart again, and the two checks below show that it leaves the client
		// neither connected nor connecting.
		controller.stop().start();
		assertFalse(PlatformUtility.cppGooglePlayIsSignedIn());
		assertFalse(PlatformUtility.cppGooglePlayIsConnecting());

		// With this static flag set, signIn stays connecting and starts a screen for a result,
		// which the next lines pick up.
		GoogleApiClient.signInScreenRequired = true;
		PlatformUtility.cppGooglePlaySignIn();
		assertTrue(PlatformUtility.cppGooglePlayIsConnecting());
		ShadowActivity.IntentForResult screen = shadowOf(activity).getNextStartedActivityForResult();
		// Cancelling goes through GameHelper.onActivityResult's disconnect branch, so both state
		// queries turn false.
		shadowOf(activity).receiveResult(screen.intent, Activity.RESULT_CANCELED, null);
		assertFalse(PlatformUtility.cppGooglePlayIsSignedIn());
		assertFalse(PlatformUtility.cppGooglePlayIsConnecting());

		PlatformUtility.cppGooglePlaySignIn();
		screen = shadowOf(activity).getNextStartedActivityForResult();
		// RESULT_OK makes onActivityResult connect again, and this time the connection ends signed
		// in.
		shadowOf(activity).receiveResult(screen.intent, Activity.RESULT_OK, null);
		assertTrue(PlatformUtility.cppGooglePlayIsSignedIn());
	}
}

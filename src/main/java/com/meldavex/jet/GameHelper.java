/*
 * Wraps one GoogleApiClient for Play Games sign-in and forwards each outcome to the listener given
 * to setup. setup must run before onStart, signIn, signOut, onStop or onActivityResult, because
 * they all use apiClient without a null check; only isSignedIn and isConnecting tolerate a missing
 * client. A connect either reaches onConnected, which reports success, or onConnectionFailed,
 * which starts the sign-in screen under RC_RESOLVE. onActivityResult then connects again on
 * RESULT_OK, or disconnects and reports failure.
 */
package com.meldavex.jet;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;

/**
 * Signs in to Google Play Games through one GoogleApiClient and reports to its listener. A sign-in
 * that needs the sign-in screen finishes in onActivityResult with request code 9001.
 */
public class GameHelper implements GoogleApiClient.ConnectionCallbacks,
		GoogleApiClient.OnConnectionFailedListener {

	public interface GameHelperListener {
		public void onSignInStarted();
		public void onSignInSucceeded();
		public void onSignInFailed();
		public void onSignOut();
	}

	/**
	 * Bit flag tested with & in setup, so a requestedClients value of 3 still adds Games.API,
	 * while 2 adds no API at all.
	 */
	public static final int CLIENT_GAMES = 1;
	static final int RC_RESOLVE = 9001;

	private Activity activity;
	private int requestedClients;
	/**
	 * Starts true, so onStart connects unless setAutoSignIn(false) was called before it.
	 */
	private boolean autoSignIn = true;
	private GoogleApiClient apiClient = null;
	private GameHelperListener listener = null;

	public GameHelper(Activity activity, int clientsToUse) {
		this.activity = activity;
		this.requestedClients = clientsToUse;
	}

	public void setAutoSignIn(boolean autoSignIn) {
		this.autoSignIn = autoSignIn;
	}

	public void setRequestedClients(int requestedClients) {
		this.requestedClients = requestedClients;
	}

	public GoogleApiClient getApiClient() {
		return apiClient;
	}

	public void debugLog(String message) {
		LogWrap.debug("GameHelper", message);
	}

	public void setup(GameHelperListener listener) {
		this.listener = listener;
		GoogleApiClient.Builder builder = new GoogleApiClient.Builder(activity, this, this);
		if ((requestedClients & CLIENT_GAMES) != 0) {
			builder.addApi(Games.API);
		}
		apiClient = builder.build();
	}

	/**
	 * Keeps the newest activity, so a later failed connection starts its sign-in screen from the
	 * current activity.
	 */
	public void onStart(Activity activity) {
		this.activity = activity;
		if (autoSignIn) {
			apiClient.connect();
		}
	}

	public void onStop() {
		apiClient.disconnect();
	}

	/**
	 * Only reports the start here; success or failure arrives later through onConnected or
	 * onConnectionFailed.
	 */
	public void signIn() {
		listener.onSignInStarted();
		apiClient.connect();
	}

	public void signOut() {
		// Disconnecting first means isSignedIn is already false when the listener's onSignOut
		// runs.
		apiClient.disconnect();
		listener.onSignOut();
	}

	public boolean isSignedIn() {
		return apiClient != null && apiClient.isConnected();
	}

	public boolean isConnecting() {
		return apiClient != null && apiClient.isConnecting();
	}

	public void onActivityResult(int requestCode, int responseCode, Intent intent) {
		// Results for other request codes, such as other screens the activity started, are left
		// alone.
		if (requestCode != RC_RESOLVE) {
			return;
		}
		if (responseCode == Activity.RESULT_OK) {
			// Retries the connection after the screen succeeds, which ends in onConnected or in
			// another round through onConnectionFailed.
			apiClient.connect();
		} else {
			// Disconnecting stops the pending connect, so after a cancelled screen both isSignedIn
			// and isConnecting return false.
			apiClient.disconnect();
			listener.onSignInFailed();
		}
	}

	@Override
	public void onConnected(Bundle connectionHint) {
		debugLog("onConnected");
		listener.onSignInSucceeded();
	}

	@Override
	public void onConnectionFailed(ConnectionResult result) {
		debugLog("onConnectionFailed");
		// Every failure opens the resolution screen, and its result comes back through
		// onActivityResult with RC_RESOLVE.
		result.startResolutionForResult(activity, RC_RESOLVE);
	}
}

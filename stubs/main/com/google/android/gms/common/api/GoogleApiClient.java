/*
 * Stand-in for Google Play services' GoogleApiClient, which no registry reachable here serves. It
 * talks to no service: connecting signs in at once, or, once a test's call asks for it, first
 * through a sign-in screen whose result comes back through the activity's onActivityResult.
 */
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;

public class GoogleApiClient {

	public interface ConnectionCallbacks {
		/**
		 * Only onConnected; Play services' callbacks also have onConnectionSuspended.
		 */
		public void onConnected(Bundle connectionHint);
	}

	public interface OnConnectionFailedListener {
		public void onConnectionFailed(ConnectionResult result);
	}

	public static class Builder {
		private final ConnectionCallbacks callbacks;
		private final OnConnectionFailedListener failedListener;
		private final List<Object> apis = new ArrayList<>();

		public Builder(Context context, ConnectionCallbacks callbacks,
				OnConnectionFailedListener failedListener) {
			this.callbacks = callbacks;
			this.failedListener = failedListener;
		}

		public Builder addApi(Object api) {
			apis.add(api);
			return this;
		}

		/**
		 * Builds even with no API added, where Play services' build throws; connect then does
		 * nothing.
		 */
		public GoogleApiClient build() {
			return new GoogleApiClient(callbacks, failedListener, apis);
		}
	}

	/** Set by a test's own call: the account has to pass the sign-in screen before it connects. */
	public static boolean signInScreenRequired = false;

	private final ConnectionCallbacks callbacks;
	private final OnConnectionFailedListener failedListener;
	private final List<Object> apis;
	private boolean connected = false;
	/** true while the sign-in screen is open */
	private boolean connecting = false;

	private GoogleApiClient(ConnectionCallbacks callbacks,
			OnConnectionFailedListener failedListener, List<Object> apis) {
		this.callbacks = callbacks;
		this.failedListener = failedListener;
		this.apis = apis;
	}

	public void connect() {
		if (connected || apis.isEmpty()) {
			return;
		}
		// A connect while the sign-in screen is open comes from the screen's OK.
		if (signInScreenRequired && !connecting) {
			connecting = true;
			failedListener.onConnectionFailed(new ConnectionResult());
			return;
		}
		connecting = false;
		connected = true;
		// onConnected runs inside connect; Play services calls it later, once the connection is
		// made.
		callbacks.onConnected(null);
	}

	public void disconnect() {
		connected = false;
		connecting = false;
	}

	public boolean isConnected() {
		return connected;
	}

	public boolean isConnecting() {
		return connecting;
	}
}

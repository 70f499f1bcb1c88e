/*
 * Stand-in for Google Play Games' Games entry points. Achievements keeps the ids it unlocked.
 */
package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Only unlocks made through a connected client reach the shared set.
 */
public final class Games {

	public static final Object API = "Games.API";

	public static final class Achievements {
		public static final Set<String> unlocked = new LinkedHashSet<>();

		public static void unlock(GoogleApiClient client, String id) {
			if (client.isConnected()) {
				unlocked.add(id);
			}
		}

		public static Intent getAchievementsIntent(GoogleApiClient client) {
			return new Intent("com.google.android.gms.games.VIEW_ACHIEVEMENTS");
		}
	}
}

/*
 * Base activity that owns one GameHelper and forwards the activity's create, start, stop and
 * activity-result events to it, with helpers to unlock and show achievements through the Games
 * API. The helper is built lazily by getGameHelper from clientsToUse and autoSignIn as they stand
 * at that moment. onCreate makes sure it exists and calls setup. onDestroy drops it. The
 * delegating methods use gameHelper without a null check, so they work only between onCreate and
 * onDestroy.
 */
package com.meldavex.jet;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;

public abstract class BaseGameActivity extends AppCompatActivity implements GameHelper.GameHelperListener {

    protected GameHelper gameHelper;
    /**
     * Read only when the helper is built, so changing it after that leaves the existing helper
     * unchanged.
     */
    protected int clientsToUse = GameHelper.CLIENT_GAMES;
    /**
     * Handed to the helper once, at creation.
     */
    protected boolean autoSignIn = false;

    protected BaseGameActivity() {
        super();
    }

    protected BaseGameActivity(int clientsToUse) {
        super();
        setClientsToUse(clientsToUse);
    }

    /**
     * When signed out, no unlock is attempted and only a debug line is logged.
     */
    protected void unlockAchievement(String achievementId) {
        if (isSignedIn()) {
            Games.Achievements
                    .unlock(getApiClient(), achievementId);
        } else {
            gameHelper
                    .debugLog("Not signed in.");
        }
    }

    protected void setClientsToUse(int clientsToUse) {
        this.clientsToUse = clientsToUse;
    }

    /**
     * Returns the same instance until onDestroy clears it; the next call after that builds a new
     * one.
     */
    public GameHelper getGameHelper() {
        if (gameHelper == null) {
            gameHelper = new GameHelper(this, clientsToUse);
            gameHelper
                    .setAutoSignIn(autoSignIn);
        }
        return gameHelper;
    }

    protected GoogleApiClient getApiClient() {
        return gameHelper
                .getApiClient();
    }

    protected boolean isSignedIn() {
        return gameHelper
                .isSignedIn();
    }

    protected void signIn() {
        gameHelper
                .signIn();
    }

    protected void signOut() {
        gameHelper
                .signOut();
    }

    protected boolean isConnecting() {
        return gameHelper
                .isConnecting();
    }

    /**
     * The achievements screen is started with request code 9003, so its result comes back through
     * onActivityResult.
     */
    protected void showAchievements() {
        if (isSignedIn()) {
            startActivityForResult(Games.Achievements
                    .getAchievementsIntent(getApiClient()), 9003);
        } else {
            gameHelper
                    .debugLog("Not signed in.");
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int responseCode, Intent intent) {
        // Every result is passed on, whatever its request code, once the superclass has handled
        // it.
        super.onActivityResult(requestCode, responseCode, intent);
        gameHelper
                .onActivityResult(requestCode, responseCode, intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps a helper a subclass may already have built through getGameHelper; setup then
        // registers this activity, which is the GameHelperListener.
        if (gameHelper == null) {
            getGameHelper();
        }
        gameHelper.setup(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A helper built after this starts from scratch rather than reusing the old one.
        gameHelper = null;
    }

    @Override
    protected void onStart() {
        super.onStart();
        gameHelper
                .onStart(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        gameHelper
                .onStop();
    }
}

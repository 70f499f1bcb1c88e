package com.meldavex.mix;

import com.android.billingclient.api.c;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import stubs.AppStart;

/** MainActivity launched as the start launches it, with the stand-ins' state cleared first. */
@RunWith(RobolectricTestRunner.class)
public abstract class LaunchedTest {

	protected ActivityController<MainActivity> controller;
	protected MainActivity activity;

	@Before
	public void launch() {
		// c keeps its store in static fields, so without this one test's products and purchases
		// would reach the next.
		c.reset();
		Games.Achievements.unlocked.clear();
		GoogleApiClient.signInScreenRequired = false;
		controller = AppStart.launch();
		activity = controller.get();
	}

	@After
	public void destroy() {
		if (!activity.isDestroyed()) {
			controller.pause().stop().destroy();
		}
	}
}

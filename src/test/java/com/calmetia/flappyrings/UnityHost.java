/*
 * Shared Robolectric setup for the activity tests. Before each test, it registers the store object
 * as the service that answers the billing bind intent, routes AsyncTasks to a paused executor and
 * starts CustomActivity. Subclasses share app, store, controller and activity through the
 * protected fields. They call settle() after any call that starts background work, and they read
 * Unity's messages back from the log with messages().
 */
package com.calmetia.flappyrings;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.android.vending.billing.BillingServiceStandIn;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** The host's part, as Unity plays it: the billing stand-in bound, CustomActivity started. */
@RunWith(RobolectricTestRunner.class)
public abstract class UnityHost {
	/**
	 * AsyncTasks queue here and run only when settle() runs them, so tests decide when background
	 * work happens.
	 */
	protected final PausedExecutorService tasks = new PausedExecutorService();
	protected Application app;
	protected BillingServiceStandIn store;
	protected ActivityController<CustomActivity> controller;
	protected CustomActivity activity;

	@Before
	public void startGame() {
		// This field is static, so it would otherwise keep product ids registered by an earlier
		// test.
		CustomActivity.orderedProductsIds = null;
		ShadowPausedAsyncTask.overrideExecutor(tasks);
		app = RuntimeEnvironment.getApplication();
		store = new BillingServiceStandIn(app);
		// The bind intent for the store package is answered with the store object, and the
		// activity receives it as its service.
		Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
				new ComponentName("com.android.vending", "InAppBillingService"), store);
		// setup() takes the activity through create, start and resume.
		controller = Robolectric.buildActivity(CustomActivity.class).setup();
		activity = controller.get();
		// Finishes the connection callback and any tasks that starting the activity queued.
		settle();
	}

	/** Runs AsyncTasks and the main looper until nothing is left. */
	protected void settle() {
		// Idling the looper can queue tasks, and running tasks can post to the looper. The loop
		// repeats until a pass runs no task.
		do {
			shadowOf(Looper.getMainLooper()).idle();
		} while (tasks.runAll() > 0);
	}

	/** What was sent to Unity, as "Game.METHOD(TEXT)". */
	protected static List<String> messages() {
		List<String> sent = new ArrayList<>();
		// UnityPlayer.UnitySendMessage logs under this tag, so the log in order is the message
		// history.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(UnityPlayer.TAG)) {
			sent.add(item.msg);
		}
		return sent;
	}
}

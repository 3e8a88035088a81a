/*
 * Robolectric tests that drive CustomActivity's static calls the way the game would, then check
 * what reached Unity, what was started and what the billing store holds. Each test begins from
 * UnityHost's setup: the store object is bound and the activity is started. Calls that work
 * through AsyncTasks only finish once settle() has run them. The tests then compare messages(),
 * the Unity log in order, against exact "Game.METHOD(TEXT)" strings.
 */
package com.calmetia.flappyrings;

import static android.app.Activity.RESULT_CANCELED;
import static android.app.Activity.RESULT_OK;
import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;

import java.io.File;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

public class CustomActivityTest extends UnityHost {
	/**
	 * Prefix of every purchase report. It is followed by a status ("Purchased", "Failed" or
	 * "Restored") and '|'-separated fields, then a closing parenthesis.
	 */
	private static final String STATUS = "Game.OnPurchaseStatusChanged(";

	@Test
	public void start_bindsTheStore_destroyLetsItGo() {
		// Setup should have bound to the store object, and the activity should keep that same
		// instance.
		assertEquals("com.calmetia.flappyrings", activity.getPackageName());
		assertSame(store, activity.billingService);
		// Running the lifecycle through to destroy should hand the activity's service connection
		// back to the application as unbound.
		controller.pause().stop().destroy();
		assertTrue(shadowOf(app).getUnboundServiceConnections().contains(activity.mServiceConn));
	}

	@Test
	public void prices_inRegistrationOrder_emptyForWhatTheStoreDoesNotSell() {
		store.addProduct("a", "1 €");
		store.addProduct("b", "2 €");
		// The ids are registered as b, gone, a, and the store sells only a and b. The expected
		// prices follow that order, with an empty price for "gone".
		for (String id : new String[] { "b", "gone", "a" }) {
			CustomActivity.registerSortedInAppPurchase(id);
		}
		CustomActivity.initInAppBilling();
		// The price lookup runs as an AsyncTask and only completes here.
		settle();
		assertEquals(List.of("Game.OnProductPrice(2 €)", "Game.OnProductPrice()", "Game.OnProductPrice(1 €)"), messages());
	}

	@Test
	public void buy_opensThePurchaseScreen_andReportsItsAnswer() {
		CustomActivity.requestPayment("a");
		settle();
		ShadowActivity screen = shadowOf(activity);
		// The purchase screen is launched through an IntentSender with request code 1001, and
		// later results are delivered under that code.
		assertEquals(1001, screen.getLastIntentSenderRequest().requestCode);
		// Three results come back. Valid JSON data reports Purchased with its data and signature.
		// Unparseable data reports Failed|BadJSON. A cancel carrying RESPONSE_CODE 1 is expected
		// to report Failed|0.
		screen.callOnActivityResult(1001, RESULT_OK, purchase("{\"productId\":\"a\"}"));
		screen.callOnActivityResult(1001, RESULT_OK, purchase("not json"));
		screen.callOnActivityResult(1001, RESULT_CANCELED, new Intent().putExtra("RESPONSE_CODE", 1));
		assertEquals(List.of(STATUS + "Purchased|{\"productId\":\"a\"}|SIG)", STATUS + "Failed|BadJSON)",
				STATUS + "Failed|0)"), messages());
	}

	@Test
	public void buy_whatIsOwned_restoresWithoutTheScreen_asResultCode7Does() throws Exception {
		CustomActivity.registerSortedInAppPurchase("a");
		store.addPurchase("a");
		CustomActivity.requestPayment("a");
		settle();
		// The product is already owned, so no IntentSender request should be made.
		assertNull(shadowOf(activity).getLastIntentSenderRequest());
		// A result code of 7 is expected to restore as well, which gives the second restored(0)
		// message.
		shadowOf(activity).callOnActivityResult(1001, 7, new Intent());
		settle();
		assertEquals(List.of(restored(0), restored(0)), messages());
	}

	@Test
	public void restore_givesBackOwnedPurchasesOfRegisteredProductsOnly() throws Exception {
		CustomActivity.registerSortedInAppPurchase("a");
		// The store now owns "unregistered" at index 0 and "a" at index 1. Only index 1 belongs to
		// a registered product, so exactly one message, restored(1), is expected.
		store.addPurchase("unregistered");
		store.addPurchase("a");
		CustomActivity.restoreTransactions();
		settle();
		assertEquals(List.of(restored(1)), messages());
	}

	@Test
	public void consume_oneThenAll_leavesTheStoreOwningNothing() throws Exception {
		// addPurchase returns the purchase's JSON data, and that string is what consumePurchase is
		// given.
		String first = store.addPurchase("a");
		store.addPurchase("b");
		store.addPurchase("c");
		CustomActivity.consumePurchase(first);
		settle();
		// Consuming the first purchase leaves only b and c, still in insertion order.
		assertEquals(List.of("b", "c"), owned().getStringArrayList("INAPP_PURCHASE_ITEM_LIST"));
		CustomActivity.consumeAllPurchases();
		settle();
		assertEquals(List.of(), owned().getStringArrayList("INAPP_PURCHASE_ITEM_LIST"));
	}

	@Test
	public void share_offersTheText_andTheImageOnlyWhenTheFileExists() throws Exception {
		// A real temporary file is created, so the check for an existing file passes.
		File image = File.createTempFile("shot", ".png");
		CustomActivity.share("42 rings", image.getPath());
		// The shared content should be wrapped in a chooser titled "Share using".
		Intent chooser = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals("Share using", chooser.getCharSequenceExtra(Intent.EXTRA_TITLE));
		Intent offered = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, offered.getAction());
		assertEquals("text/plain", offered.getType());
		assertEquals("42 rings", offered.getStringExtra(Intent.EXTRA_TEXT));
		assertEquals(Uri.fromFile(image), offered.getParcelableExtra(Intent.EXTRA_STREAM));
		// The path with ".gone" appended names no file, so the offered intent must carry no
		// EXTRA_STREAM.
		CustomActivity.share("42 rings", image.getPath() + ".gone");
		offered = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertFalse(offered.hasExtra(Intent.EXTRA_STREAM));
	}

	@Test
	public void rate_opensTheMarket_elseTheWebPage_elseAToast() {
		String web = "https://play.google.com/store/apps/details?id=p";
		CustomActivity.rateThisApp("p");
		assertEquals("market://details?id=p", shadowOf(app).getNextStartedActivity().getDataString());
		// From here on, an intent that no activity resolves is not started. Both links then fail,
		// and the test expects no start and one toast.
		shadowOf(app).checkActivities(true);
		CustomActivity.rateThisApp("p");
		assertNull(shadowOf(app).getNextStartedActivity());
		assertEquals(1, ShadowToast.shownToastCount());
		ResolveInfo browser = new ResolveInfo();
		browser.activityInfo = new ActivityInfo();
		browser.activityInfo.packageName = "browser";
		browser.activityInfo.name = "Browser";
		// Once a browser resolves the web link, the web page is opened instead of showing a toast.
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(web)), browser);
		CustomActivity.rateThisApp("p");
		assertEquals(web, shadowOf(app).getNextStartedActivity().getDataString());
	}

	@Test
	public void openURL_viewsTheLink_elseAToast() {
		CustomActivity.openURL("https://example.com/");
		Intent view = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("https://example.com/", view.getDataString());
		// With no activity able to handle the link, openURL should show a toast instead of
		// starting anything.
		shadowOf(app).checkActivities(true);
		CustomActivity.openURL("https://example.com/");
		assertNull(shadowOf(app).getNextStartedActivity());
		assertEquals(1, ShadowToast.shownToastCount());
	}

	@Test
	public void music_followsTheAudioManager() {
		assertFalse(CustomActivity.externalMusicIsPlaying());
		// The shadow AudioManager reports music as active, and externalMusicIsPlaying is expected
		// to follow it.
		shadowOf(activity.getSystemService(AudioManager.class)).setIsMusicActive(true);
		assertTrue(CustomActivity.externalMusicIsPlaying());
	}

	@Test
	public void permission_grantedAnswersAtOnce_elseTheUsersAnswer() {
		String camera = "android.permission.CAMERA", audio = "android.permission.RECORD_AUDIO",
				contacts = "android.permission.READ_CONTACTS";
		// Camera is already granted, so request 1 is answered at once (1:true) and no request is
		// made.
		shadowOf(app).grantPermissions(camera);
		CustomActivity.checkDangerousPermissionAndRequest(camera, 1);
		assertNull(shadowOf(activity).getLastRequestedPermission());
		CustomActivity.checkDangerousPermissionAndRequest(audio, 2);
		CustomActivity.checkDangerousPermissionAndRequest(contacts, 3);
		// Audio and contacts are both requested, so the last request carries code 3.
		assertEquals(3, shadowOf(activity).getLastRequestedPermission().requestCode);
		// The answers are delivered by hand, in order: 2 granted and 3 denied.
		activity.onRequestPermissionsResult(2, new String[] { audio }, new int[] { PERMISSION_GRANTED });
		activity.onRequestPermissionsResult(3, new String[] { contacts }, new int[] { PERMISSION_DENIED });
		assertEquals(List.of("Game.OnPermissionRequestResult(1:true)", "Game.OnPermissionRequestResult(2:true)",
				"Game.OnPermissionRequestResult(3:false)"), messages());
	}

	/**
	 * Builds a purchase-screen result holding the given data and the fixed signature "SIG".
	 */
	private static Intent purchase(String data) {
		return new Intent().putExtra("INAPP_PURCHASE_DATA", data).putExtra("INAPP_DATA_SIGNATURE", "SIG");
	}

	/**
	 * Reads what the store owns the way the billing API asks for it: API version 3, type "inapp"
	 * and no continuation token.
	 */
	private Bundle owned() {
		return store.getPurchases(3, app.getPackageName(), "inapp", null);
	}

	/** The message that restores the store's owned purchase at that index. */
	private String restored(int index) {
		// Each call reads the store afresh. Index i of the data list and of the signature list
		// describe the same purchase.
		Bundle owned = owned();
		return STATUS + "Restored|" + owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST").get(index) + "|"
				+ owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST").get(index) + ")";
	}
}

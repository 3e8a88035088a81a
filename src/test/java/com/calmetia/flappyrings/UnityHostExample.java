/*
 * Reads a script of calls, runs each one on CustomActivity by reflection, and prints everything
 * that follows from it. After each call, playTheDevice settles background work. It then answers
 * any new purchase screen with a cancel and any new permission request with a grant, repeating
 * until nothing new is waiting. report prints only what is new since it last ran, tracked by the
 * index and count fields. The run ends by destroying the activity and printing whether the billing
 * connection was unbound.
 */
package com.calmetia.flappyrings;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.unity3d.player.UnityPlayer;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/**
 * The start: plays Unity's part. Reads calls from the file given as -Dcalls (default example/calls.txt),
 * one a line, fields split on '|': "product|ID|PRICE" puts a product in the store's catalogue, any other
 * line calls CustomActivity's static METHOD with the fields after it. Prints each call, what was sent to
 * Unity, the app's log, the activities started and the Toasts shown. Run: mvn -q test -Dtest=UnityHostExample
 */
public class UnityHostExample extends UnityHost {
	/**
	 * How many log entries and toasts have already been printed, so report skips them.
	 */
	private int logsShown, toastsShown;
	/**
	 * The last screen and permission requests answered, compared by identity. A request is
	 * answered only when a different request object appears.
	 */
	private ShadowActivity.IntentSenderRequest screenAnswered;
	private ShadowActivity.PermissionsRequest permissionAnswered;

	@Test
	public void run() throws Exception {
		// Prints what starting the activity produced, before any call is made.
		report();
		for (String line : Files.readAllLines(Paths.get(System.getProperty("calls", "example/calls.txt")))) {
			if (line.isBlank() || line.startsWith("#")) {
				continue;
			}
			// The -1 limit keeps trailing empty fields. For example, "product|x|" gives the args
			// ["x", ""], which is an empty price.
			String[] fields = line.split("\\|", -1);
			String[] args = Arrays.copyOfRange(fields, 1, fields.length);
			if (fields[0].equals("product")) {
				store.addProduct(args[0], args[1]);
				continue;
			}
			// A method is picked by its name and argument count alone, taking the first match in
			// declared order.
			Method method = Arrays.stream(CustomActivity.class.getDeclaredMethods())
					.filter(m -> m.getName().equals(fields[0]) && m.getParameterCount() == args.length).findFirst()
					.orElseThrow(() -> new IllegalArgumentException("no such call: " + line));
			Object[] values = new Object[args.length];
			for (int i = 0; i < args.length; i++) {
				// Fields are parsed with Integer.parseInt for int parameters and passed as strings
				// otherwise. A non-numeric int field throws NumberFormatException.
				values[i] = method.getParameterTypes()[i] == int.class ? (Object) Integer.parseInt(args[i]) : args[i];
			}
			method.setAccessible(true);
			// The null receiver means only static methods can be called.
			Object result = method.invoke(null, values);
			System.out.println("> " + fields[0] + "(" + String.join(", ", args) + ")"
					+ (method.getReturnType() == void.class ? "" : " = " + result));
			playTheDevice();
		}
		controller.pause().stop().destroy();
		report();
		System.out.println("quit: billing connection let go: "
				+ shadowOf(app).getUnboundServiceConnections().contains(activity.mServiceConn));
	}

	/** Answers what waits for the device, after the call's tasks have run. */
	private void playTheDevice() {
		settle();
		report();
		ShadowActivity screen = shadowOf(activity);
		if (screen.getLastIntentSenderRequest() != screenAnswered) {
			screenAnswered = screen.getLastIntentSenderRequest();
			System.out.println("  device: purchase screen answered RESULT_CANCELED, RESPONSE_CODE 1 (nothing is paid here)");
			screen.callOnActivityResult(screenAnswered.requestCode, Activity.RESULT_CANCELED,
					new Intent().putExtra("RESPONSE_CODE", 1));
			// Answering may lead to a new request, so the method runs again. It stops once neither
			// request has changed.
			playTheDevice();
		}
		if (screen.getLastRequestedPermission() != permissionAnswered) {
			permissionAnswered = screen.getLastRequestedPermission();
			System.out.println("  device: the user allows " + String.join(", ", permissionAnswered.requestedPermissions));
			// The grant is recorded before the result is delivered, so later permission checks
			// also see it as granted.
			shadowOf(app).grantPermissions(permissionAnswered.requestedPermissions);
			int[] granted = new int[permissionAnswered.requestedPermissions.length];
			Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
			activity.onRequestPermissionsResult(permissionAnswered.requestCode, permissionAnswered.requestedPermissions, granted);
			playTheDevice();
		}
	}

	/** Prints what happened since the last report. */
	private void report() {
		List<ShadowLog.LogItem> logs = ShadowLog.getLogs();
		// Continues from the first entry not yet printed. Only the Unity tag and the app's
		// "BOUNCY_KINGDOM" tag are shown.
		for (; logsShown < logs.size(); logsShown++) {
			ShadowLog.LogItem item = logs.get(logsShown);
			if (item.tag.equals(UnityPlayer.TAG)) {
				System.out.println("  to Unity: " + item.msg);
			} else if (item.tag.equals("BOUNCY_KINGDOM")) {
				System.out.println("  log: " + item.msg);
			}
		}
		// getNextStartedActivity removes each intent as it is returned, so started activities are
		// printed only once.
		for (Intent started; (started = shadowOf(app).getNextStartedActivity()) != null;) {
			System.out.println("  started: " + describe(started));
			// For a chooser, the wrapped intent is the one worth printing.
			Intent offered = started.getParcelableExtra(Intent.EXTRA_INTENT);
			if (offered != null) {
				System.out.println("    offering: " + describe(offered));
			}
		}
		// When several toasts appear since the last report, only the newest one's text is printed.
		if (toastsShown < ShadowToast.shownToastCount()) {
			toastsShown = ShadowToast.shownToastCount();
			System.out.println("  toast: " + ShadowToast.getTextOfLatestToast());
		}
	}

	private static String describe(Intent intent) {
		StringBuilder text = new StringBuilder(intent.getAction());
		if (intent.getType() != null) {
			text.append(" type ").append(intent.getType());
		}
		if (intent.getDataString() != null) {
			text.append(" data ").append(intent.getDataString());
		}
		Bundle extras = intent.getExtras();
		// A missing extras bundle is treated as having no keys. EXTRA_INTENT is skipped because
		// report prints it on its own line.
		for (String key : extras == null ? List.<String>of() : extras.keySet()) {
			if (!key.equals(Intent.EXTRA_INTENT)) {
				Object value = extras.get(key);
				text.append(" ").append(key).append("=")
						.append(value instanceof Object[] ? Arrays.toString((Object[]) value) : value);
			}
		}
		return text.toString();
	}
}

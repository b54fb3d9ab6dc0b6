package com.elsafen.mcube;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import org.json.JSONArray;
import org.json.JSONObject;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;
import java.util.concurrent.Callable;

/** Drives screens under Robolectric against the stub server. */
public final class Screens {

	private Screens() {
	}

	/** Runs the main looper until the condition holds, while AsyncTasks talk to the stub. */
	public static void waitFor(Callable<Boolean> condition) {
		long end = System.currentTimeMillis() + 15000;
		try {
			while (System.currentTimeMillis() < end) {
				shadowOf(Looper.getMainLooper()).idle();
				if (condition.call()) {
					return;
				}
				Thread.sleep(20);
			}
		} catch (Exception e) {
			throw new AssertionError(e);
		}
		fail("timed out");
	}

	public static String waitForToast() {
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		return ShadowToast.getTextOfLatestToast();
	}

	public static Intent waitForStart(final Activity activity) {
		final Intent[] next = new Intent[1];
		waitFor(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
		return next[0];
	}

	public static <T extends Activity> T start(Class<T> type, Intent intent) {
		ActivityController<T> controller = Robolectric.buildActivity(type, intent);
		return controller.setup().get();
	}

	public static <T extends Activity> T start(Class<T> type) {
		return start(type, new Intent(context(), type));
	}

	public static Context context() {
		return RuntimeEnvironment.getApplication();
	}

	public static void type(View root, int id, String text) {
		((EditText) root.findViewById(id)).setText(text);
	}

	public static void click(View root, int id) {
		root.findViewById(id).performClick();
	}

	/** The last OTP the stub sent to this mobile. */
	public static String otp(String mobile) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(
				"http://service.example/calltrack/outbox?mobile=" + mobile).openConnection();
		Scanner scanner = new Scanner(connection.getInputStream(), "UTF-8").useDelimiter("\\A");
		JSONArray messages = new JSONObject(scanner.next()).getJSONArray("messages");
		String last = messages.getString(messages.length() - 1);
		return last.substring(last.lastIndexOf(' ') + 1);
	}

	/** A mobile number that no account at the stub has yet. */
	public static String newMobile() {
		return String.format("7%09d", System.nanoTime() % 1000000000L);
	}

	/** Signs in as the stub's account the way LoginScreen saves it. */
	public static void signIn(String email, boolean individual, String bid, String eid) {
		context().getSharedPreferences("user_data", Context.MODE_PRIVATE).edit()
				.putString("email", email).putString("password", "saved")
				.putString("server", "http://service.example/calltrack/")
				.putBoolean("user_type", individual).putString("bid", bid).putString("eid", eid)
				.commit();
	}
}

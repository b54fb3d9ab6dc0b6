/*
 * Runs app screens under Robolectric against the stub server and reads what they show. start
 * redirects the AsyncTask executor so every task lands in the shared TASKS queue, and it records
 * each controller in STARTED. waitFor and runBackground then drain that queue one task at a time
 * between slices of main-looper time, which lets a test choose when background work and its
 * results happen. Pager pages are found through the fragment manager by the tag the pager gives
 * them, and closeAll must run after each test so that neither list carries over.
 */
package com.elsafen.mcube;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.elsafen.mcube.view.LoginScreen;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import org.json.JSONArray;
import org.json.JSONObject;

import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.Callable;

/** Drives screens under Robolectric against the stub server. */
public final class Screens {

	private Screens() {
	}

	/** AsyncTasks wait here until the screens that started them have drawn their dialogs. */
	private static final List<Runnable> TASKS = new ArrayList<Runnable>();

	/**
	 * Runs the main looper until the condition holds, running the queued AsyncTasks (which talk
	 * to the stub) in between.
	 */
	public static void waitFor(Callable<Boolean> condition) {
		// Gives up after 15 seconds of wall time and then fails the test with "timed out".
		long end = System.currentTimeMillis() + 15000;
		try {
			while (System.currentTimeMillis() < end) {
				// Each pass advances the paused main looper by 50 ms, so posted callbacks run,
				// including task results.
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
				// A queued task always runs before the condition is checked, so the condition is
				// accepted only once the queue is empty. A task that queues another keeps the loop
				// going.
				if (!TASKS.isEmpty()) {
					TASKS.remove(0).run();
				} else if (condition.call()) {
					return;
				}
			}
		} catch (Exception e) {
			// Any exception, whether from a task or from the condition, becomes an assertion
			// failure that carries it as the cause.
			throw new AssertionError(e);
		}
		fail("timed out");
	}

	/** Waits for the next AsyncTask and runs its background work alone; its result waits. */
	public static void runBackground() {
		long end = System.currentTimeMillis() + 15000;
		// If no task arrives within 15 seconds, remove(0) on the empty list throws and the test
		// fails. The looper is not idled after the run, so whatever the task posts to the main
		// thread waits for the next waitFor.
		while (TASKS.isEmpty() && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		}
		TASKS.remove(0).run();
	}

	public static String waitForToast() {
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		return ShadowToast.getTextOfLatestToast();
	}

	public static Intent waitForStart(final Activity activity) {
		final Intent[] next = new Intent[1];
		// The one-element array lets the lambda keep the intent it found. Polling takes the intent
		// off the queue, so it is returned here rather than read again.
		waitFor(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
		return next[0];
	}

	/** The screens a test started, which closeAll destroys after it. */
	private static final List<ActivityController<?>> STARTED = new ArrayList<ActivityController<?>>();

	public static <T extends Activity> T start(Class<T> type, Intent intent) {
		// Set before every start, so tasks started during this screen's setup are queued in TASKS
		// instead of running.
		ShadowPausedAsyncTask.overrideExecutor(TASKS::add);
		ActivityController<T> controller = Robolectric.buildActivity(type, intent);
		STARTED.add(controller);
		// setup runs the activity through create, start, resume and becoming visible, so the
		// returned activity is already shown.
		return controller.setup().get();
	}

	/** Makes a started screen again from its saved state, as Android does after a restart. */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> T recreate(T activity) {
		// Matches the controller by identity, so only an activity started through this class can
		// be recreated, and any other throws.
		for (ActivityController<?> controller : STARTED) {
			if (controller.get() == activity) {
				return (T) controller.recreate().get();
			}
		}
		throw new IllegalArgumentException("not started here");
	}

	public static void closeAll() {
		// Pending tasks are dropped first so none of them runs against destroyed screens in a
		// later test.
		TASKS.clear();
		for (ActivityController<?> controller : STARTED) {
			controller.pause().stop().destroy();
		}
		STARTED.clear();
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
		// The \A delimiter matches only at the start of input, so next returns the whole response
		// body as one token.
		Scanner scanner = new Scanner(connection.getInputStream(), "UTF-8").useDelimiter("\\A");
		JSONArray messages = new JSONObject(scanner.next()).getJSONArray("messages");
		// Only the newest message counts. The code is the text after its last space, so the
		// message must end with the code.
		String last = messages.getString(messages.length() - 1);
		return last.substring(last.lastIndexOf(' ') + 1);
	}

	/** A mobile number that no account at the stub has yet. */
	public static String newMobile() {
		// "7" followed by the nanosecond clock's remainder, zero padded to nine digits, which
		// differs between calls.
		return String.format("7%09d", System.nanoTime() % 1000000000L);
	}

	/** Saves a sign-in as UploadOtpLoginDetails does, then lets LoginScreen take it up. */
	public static void signIn(String email, boolean individual, String bid, String eid) {
		// commit is used rather than apply, so the values are written before the login screen
		// reads them.
		context().getSharedPreferences("user_data", Context.MODE_PRIVATE).edit()
				.putString("email", email).putString("password", "saved")
				.putString("server", "http://service.example/calltrack/")
				.putBoolean("user_type", individual).putString("bid", bid).putString("eid", eid)
				.commit();
		// The intent the login screen starts with the saved sign-in is read off and dropped, so a
		// later getNextStartedActivity call does not return it.
		shadowOf(start(LoginScreen.class)).getNextStartedActivity();
	}

	public static void signInIndividual() {
		signIn("asha@example.com", true, "", "");
	}

	public static void signInBusiness() {
		signIn("biz@example.com", false, "11", "21");
	}

	/** The fragment of the pager's page at this position. */
	private static Fragment fragment(FragmentActivity activity, int position) {
		// FragmentPagerAdapter tags each page "android:switcher:<pager id>:<position>", and a page
		// the pager never made has no fragment here.
		return activity.getSupportFragmentManager()
				.findFragmentByTag("android:switcher:" + R.id.pager + ":" + position);
	}

	/** The view of the pager's page at this position. */
	public static View page(FragmentActivity activity, int position) {
		return fragment(activity, position).getView();
	}

	/** Destroys and makes again the view of the pager's page at this position, as a pager does. */
	public static View reattach(FragmentActivity activity, int position) {
		FragmentManager manager = activity.getSupportFragmentManager();
		Fragment fragment = fragment(activity, position);
		// Running the pending transactions after each commit finishes the detach before the
		// attach, so the view really is destroyed and built again.
		manager.beginTransaction().detach(fragment).commit();
		manager.executePendingTransactions();
		manager.beginTransaction().attach(fragment).commit();
		manager.executePendingTransactions();
		return fragment.getView();
	}

	/** The indicator's tab at this position. */
	public static View tab(Activity activity, int position) {
		// The tabs are the children of the indicator's first child.
		return ((ViewGroup) ((ViewGroup) activity.findViewById(R.id.indicator)).getChildAt(0))
				.getChildAt(position);
	}

	/** Waits for a page's load: its list once it has rows, or else the message that replaced it. */
	public static Object loaded(final View page) {
		// Done when the list is gone because a message replaced it, or when its adapter has at
		// least one row. A list that stays empty waits until the timeout.
		waitFor(() -> {
			ListView list = (ListView) page.findViewById(R.id.list_items);
			return list == null || (list.getAdapter() != null && !list.getAdapter().isEmpty());
		});
		ListView list = (ListView) page.findViewById(R.id.list_items);
		if (list != null) {
			return list;
		}
		// Without a list, the message is the first child of parent_layout.
		return ((TextView) ((ViewGroup) page.findViewById(R.id.parent_layout)).getChildAt(0))
				.getText().toString();
	}

	/** The text of one view in a list row. */
	public static String cell(ListView list, int position, int id) {
		View row = list.getAdapter().getView(position, null, list);
		return ((TextView) row.findViewById(id)).getText().toString();
	}
}

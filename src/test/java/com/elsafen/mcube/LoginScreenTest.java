/*
 * Tests the sign-in screen under Robolectric. submitLogin types an email, a password and a server
 * address without a scheme, then taps submit; RegistrationTest reuses it. The tests cover
 * refusals, a business sign-in and what it stores, going straight on from a saved account, and the
 * background swap on rotation.
 */
package com.elsafen.mcube;

import static com.elsafen.mcube.Screens.click;
import static com.elsafen.mcube.Screens.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.ListView;

import com.elsafen.application.user.VmcApplication;
import com.elsafen.mcube.view.FollowUpScreen;
import com.elsafen.mcube.view.LoginScreen;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginScreenTest {

	@After
	public void closeScreens() {
		Screens.closeAll();
	}

	/**
	 * Returns the screen's root view so a test can keep typing into the same form.
	 */
	static View submitLogin(LoginScreen screen, String email, String password) {
		View root = screen.getWindow().getDecorView();
		type(root, R.id.user_name, email);
		type(root, R.id.password, password);
		type(root, R.id.server, "service.example/calltrack/");
		click(root, R.id.submit_button);
		return root;
	}

	/**
	 * A malformed email is refused on the screen itself, a wrong password only after the server
	 * replies, and a missing network before any request. A refused sign-in saves nothing and opens
	 * nothing.
	 */
	@Test
	public void badEmailWrongPasswordAndNoConnectionAreRefused() {
		LoginScreen screen = Screens.start(LoginScreen.class);
		submitLogin(screen, "asha.example.com", "asha123");
		assertEquals("email is not correctly entered", ShadowToast.getTextOfLatestToast());
		// Cleared so that waitForToast sees the server's toast and not the earlier one.
		ShadowToast.reset();
		submitLogin(screen, "asha@example.com", "wrong");
		assertEquals("Wrong email or password", Screens.waitForToast());
		assertFalse(screen.isFinishing());
		assertNull(shadowOf(screen).getNextStartedActivity());
		assertFalse(Screens.context().getSharedPreferences("user_data", 0).contains("email"));
		// a device with Wi-Fi only, and that off
		ConnectivityManager connectivity = (ConnectivityManager) Screens.context()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
		submitLogin(screen, "asha@example.com", "asha123");
		assertEquals("Internet connection not available", ShadowToast.getTextOfLatestToast());
	}

	/**
	 * A business sign-in stores the account, with user_type false and the bid and eid from the
	 * reply, and sets BUSINESS_URL to the saved server.
	 */
	@Test
	public void signInOpensFollowUpsAndKeepsTheAccount() {
		LoginScreen screen = Screens.start(LoginScreen.class);
		submitLogin(screen, "biz@example.com", "biz123");
		Intent next = Screens.waitForStart(screen);
		assertEquals(FollowUpScreen.class.getName(), next.getComponent().getClassName());
		assertEquals(0, next.getIntExtra("page_position", -1));
		assertTrue(screen.isFinishing());
		SharedPreferences prefs = Screens.context().getSharedPreferences("user_data", 0);
		assertEquals("biz@example.com", prefs.getString("email", null));
		assertEquals("biz123", prefs.getString("password", null));
		// The default is true, so passing proves that false was actually stored.
		assertFalse(prefs.getBoolean("user_type", true));
		assertEquals("11", prefs.getString("bid", null));
		assertEquals("21", prefs.getString("eid", null));
		// a server typed without a scheme is reached over https
		assertEquals("https://service.example/calltrack/", prefs.getString("server", null));
		assertEquals("https://service.example/calltrack/", VmcApplication.BUSINESS_URL);
		ListView followUps = (ListView) Screens.loaded(
				Screens.page(Screens.start(FollowUpScreen.class, next), 0));
		assertEquals("9855555555", Screens.cell(followUps, 0, R.id.number_view));
	}

	/**
	 * With an account already saved, the screen moves on to the follow-ups and finishes without
	 * any input.
	 */
	@Test
	public void savedSignInGoesStraightToFollowUps() {
		Screens.signIn("asha@example.com", true, "", "");
		// Cleared first, so the assertion below shows that the screen itself set URL from the
		// saved account.
		VmcApplication.URL = null;
		LoginScreen screen = Screens.start(LoginScreen.class);
		Intent next = shadowOf(screen).getNextStartedActivity();
		assertEquals(FollowUpScreen.class.getName(), next.getComponent().getClassName());
		assertTrue(screen.isFinishing());
		assertEquals("http://service.example/calltrack/", VmcApplication.URL);
	}

	/**
	 * The background drawable follows the orientation, both at start and when
	 * onConfigurationChanged reports landscape.
	 */
	@Test
	public void backgroundFollowsTheOrientation() {
		LoginScreen screen = Screens.start(LoginScreen.class);
		View layout = screen.findViewById(R.id.parent_layout);
		assertEquals(R.drawable.background_port,
				shadowOf(layout.getBackground()).getCreatedFromResId());
		Configuration landscape = new Configuration(screen.getResources().getConfiguration());
		landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
		screen.onConfigurationChanged(landscape);
		assertEquals(R.drawable.background_land,
				shadowOf(layout.getBackground()).getCreatedFromResId());
	}
}

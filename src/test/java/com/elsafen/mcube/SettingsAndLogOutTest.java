/*
 * Checks the two menu items shared by the follow-up and report screens. Item 1 opens the settings
 * screen, whose two check boxes write "incoming" and "outgoing" to the "settings" preferences and
 * show them again on a new start. Item 2 logs out: it must open the login screen, finish the
 * current screen and remove the saved email, password and both settings, so the next login start
 * shows its form.
 */
package com.elsafen.mcube;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.ViewGroup;
import android.widget.CheckBox;

import com.elsafen.mcube.view.FollowUpScreen;
import com.elsafen.mcube.view.LoginScreen;
import com.elsafen.mcube.view.SettingView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingsAndLogOutTest {

	@After
	public void closeScreens() {
		Screens.closeAll();
	}

	private static SharedPreferences settings() {
		return Screens.context().getSharedPreferences("settings", 0);
	}

	/**
	 * The boxes are found by position among the children of the content's first view, with index 0
	 * for incoming and 1 for outgoing.
	 */
	private static CheckBox box(Activity settingView, int index) {
		ViewGroup content = (ViewGroup) settingView.findViewById(android.R.id.content);
		return (CheckBox) ((ViewGroup) content.getChildAt(0)).getChildAt(index);
	}

	@Test
	public void settingsMenuTurnsIncomingAndOutgoingOnAndOff() {
		Screens.signInIndividual();
		Activity[] menus = { Screens.start(FollowUpScreen.class), ReportViewTest.open(0) };
		for (Activity screen : menus) {
			shadowOf(screen).clickMenuItem(1);
			Intent next = shadowOf(screen).getNextStartedActivity();
			assertEquals(SettingView.class.getName(), next.getComponent().getClassName());
		}
		SettingView view = Screens.start(SettingView.class);
		// One click turns incoming on, while two clicks turn outgoing on and back off, leaving
		// false stored.
		box(view, 0).performClick();
		assertTrue(settings().getBoolean("incoming", false));
		box(view, 1).performClick();
		box(view, 1).performClick();
		assertFalse(settings().getBoolean("outgoing", true));
		// A new settings screen must read the stored values back into its boxes.
		view = Screens.start(SettingView.class);
		assertTrue(box(view, 0).isChecked());
		assertFalse(box(view, 1).isChecked());
	}

	@Test
	public void logOutForgetsTheSignInFromBothScreens() {
		Screens.signInBusiness();
		Activity[] menus = { Screens.start(FollowUpScreen.class), ReportViewTest.open(0) };
		for (Activity screen : menus) {
			// The sign-in and both settings are written again before each screen's log-out,
			// because the previous pass removed them.
			Screens.context().getSharedPreferences("user_data", 0).edit()
					.putString("email", "biz@example.com").putString("password", "biz123").commit();
			settings().edit().putBoolean("incoming", true).putBoolean("outgoing", true).commit();
			shadowOf(screen).clickMenuItem(2);
			Intent next = shadowOf(screen).getNextStartedActivity();
			assertEquals(LoginScreen.class.getName(), next.getComponent().getClassName());
			assertTrue(screen.isFinishing());
			SharedPreferences user = Screens.context().getSharedPreferences("user_data", 0);
			assertFalse(user.contains("email") || user.contains("password"));
			assertFalse(settings().contains("incoming") || settings().contains("outgoing"));
			// the next start shows the login form
			LoginScreen login = Screens.start(LoginScreen.class, next);
			// With no started activity and not finishing, the login screen stayed on its form
			// instead of moving on as it does with a saved sign-in.
			assertNull(shadowOf(login).getNextStartedActivity());
			assertFalse(login.isFinishing());
		}
	}
}

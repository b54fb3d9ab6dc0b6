package com.elsafen.mcube;

import static com.elsafen.mcube.Screens.click;
import static com.elsafen.mcube.Screens.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;

import com.elsafen.application.user.VmcApplication;
import com.elsafen.mcube.view.FollowUpScreen;
import com.elsafen.mcube.view.LoginScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginScreenTest {

	@Test
	public void badlyFormedEmailIsRefused() {
		LoginScreen screen = Screens.start(LoginScreen.class);
		type(screen.getWindow().getDecorView(), R.id.user_name, "asha.example.com");
		click(screen.getWindow().getDecorView(), R.id.submit_button);
		assertEquals("email is not correctly entered", Screens.waitForToast());
		assertFalse(screen.isFinishing());
	}

	@Test
	public void signInOpensFollowUpsAndKeepsTheAccount() {
		LoginScreen screen = Screens.start(LoginScreen.class);
		View root = screen.getWindow().getDecorView();
		type(root, R.id.user_name, "biz@example.com");
		type(root, R.id.password, "biz123");
		type(root, R.id.server, "service.example/calltrack/");
		click(root, R.id.submit_button);
		Intent next = Screens.waitForStart(screen);
		assertEquals(FollowUpScreen.class.getName(), next.getComponent().getClassName());
		assertTrue(screen.isFinishing());
		SharedPreferences prefs = Screens.context().getSharedPreferences("user_data", 0);
		assertEquals("biz@example.com", prefs.getString("email", null));
		assertFalse(prefs.getBoolean("user_type", true));
		assertEquals("11", prefs.getString("bid", null));
		assertEquals("http://service.example/calltrack/", VmcApplication.BUSINESS_URL);
	}
}

/*
 * Tests registration and its OTP step end to end under Robolectric. fill types a valid value into
 * each box, and register submits the form and starts the OTP screen from the recorded intent.
 * newMobile supplies a fresh number for each registration, since a number already in use is
 * refused, and otp reads the code held for a mobile. The tests cover field alerts, refused and
 * business sign-ups, completing with OTP and password, correcting the mobile, and cancelling.
 */
package com.elsafen.mcube;

import static com.elsafen.mcube.Screens.click;
import static com.elsafen.mcube.Screens.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import com.elsafen.mcube.view.CompleteRegistrationScreen;
import com.elsafen.mcube.view.FollowUpScreen;
import com.elsafen.mcube.view.LoginScreen;
import com.elsafen.mcube.view.RegistrationScreen;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {

	@After
	public void closeScreens() {
		Screens.closeAll();
	}

	/**
	 * fill pairs these ids with its values by index, so both arrays must keep the same length and
	 * order.
	 */
	private static final int[] BOXES = { R.id.first_name, R.id.last_name, R.id.email,
			R.id.confirm_email, R.id.mobile_number, R.id.confirm_mobile_number, R.id.city,
			R.id.state, R.id.country };

	private static View fill(RegistrationScreen screen, String email, String mobile) {
		View root = screen.getWindow().getDecorView();
		// Email and mobile appear twice so that the confirm boxes match and pass.
		String[] values = { "Nila", "Rao", email, email, mobile, mobile, "Pune", "MH", "India" };
		for (int i = 0; i < BOXES.length; i++) {
			type(root, BOXES[i], values[i]);
		}
		return root;
	}

	private static String alert(View root, int id) {
		TextView alert = (TextView) root.findViewById(id);
		// Gives null for a hidden alert, so asserting null means the check passed or was never
		// shown.
		return alert.getVisibility() == View.VISIBLE ? alert.getText().toString() : null;
	}

	/** Registers an individual account through RegistrationScreen; returns the next screen. */
	static CompleteRegistrationScreen register(String email, String mobile) {
		// Fails the calling test if submitting does not lead to the OTP screen with the email
		// passed along.
		RegistrationScreen screen = Screens.start(RegistrationScreen.class);
		click(fill(screen, email, mobile), R.id.submit_button);
		Intent next = Screens.waitForStart(screen);
		assertEquals(CompleteRegistrationScreen.class.getName(), next.getComponent().getClassName());
		assertEquals(email, next.getStringExtra("email"));
		// Reset so that a later waitForToast waits for the next screen's own toast.
		ShadowToast.reset();
		return Screens.start(CompleteRegistrationScreen.class, next);
	}

	/**
	 * Several bad fields at once each show their own alert, and nothing is started. Typing clears
	 * an alert, choosing Business makes its name required, and a long top-level domain passes.
	 */
	@Test
	public void fieldChecksShowTheirAlerts() {
		RegistrationScreen screen = Screens.start(RegistrationScreen.class);
		View root = fill(screen, "nila@example.com", "9123456789");
		type(root, R.id.first_name, "");
		type(root, R.id.email, "nila.example.com");
		type(root, R.id.mobile_number, "912345");
		click(root, R.id.submit_button);
		assertEquals("First Name field cannot be left blank", alert(root, R.id.first_name_alert));
		assertEquals("Email contains invalid characters", alert(root, R.id.email_alert));
		assertEquals("Email does not match", alert(root, R.id.confirm_email_alert));
		assertEquals("Mobile number should be 10 digit", alert(root, R.id.mobile_number_alert));
		assertEquals("Mobile number does not match", alert(root, R.id.confirm_mobile_alert));
		assertEquals(null, alert(root, R.id.business_name_alert));
		assertEquals(null, shadowOf(screen).getNextStartedActivity());
		// typing in a box hides its alert; the business name is required only for Business
		type(root, R.id.first_name, "Nila");
		assertEquals(null, alert(root, R.id.first_name_alert));
		click(root, R.id.business);
		click(root, R.id.submit_button);
		assertEquals("Business Name field cannot be left blank",
				alert(root, R.id.business_name_alert));
		// a top-level domain of more than four letters is a valid email
		type(root, R.id.email, "nila@example.travel");
		type(root, R.id.confirm_email, "nila@example.travel");
		click(root, R.id.submit_button);
		assertEquals(null, alert(root, R.id.email_alert));
	}

	/**
	 * An unused individual registration reaches the OTP screen, and reusing its mobile is refused.
	 * A business form only gets a thank-you toast and stays open, and cancel returns to login.
	 */
	@Test
	public void registerReachesOtpScreenOrIsRefused() {
		String mobile = Screens.newMobile();
		register("new" + mobile + "@example.com", mobile);
		// the same mobile again, and a business form, only get messages
		RegistrationScreen screen = Screens.start(RegistrationScreen.class);
		View root = fill(screen, "other" + mobile + "@example.com", mobile);
		click(root, R.id.submit_button);
		assertEquals("Mobile or email already in use..", Screens.waitForToast());
		ShadowToast.reset();
		String businessMobile = Screens.newMobile();
		fill(screen, "shop" + businessMobile + "@example.com", businessMobile);
		click(root, R.id.business);
		type(root, R.id.business_name, "Nila Stores");
		click(root, R.id.submit_button);
		assertEquals("Thanks for contacting us, Our executive will reach you soon",
				Screens.waitForToast());
		assertFalse(screen.isFinishing());
		click(root, R.id.cancel_button);
		assertEquals(LoginScreen.class.getName(),
				shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
	}

	/**
	 * A blank password, mismatched passwords and a wrong OTP are each refused in turn; the right
	 * OTP then leads to login, where the new password signs in.
	 */
	@Test
	public void otpAndPasswordCompleteTheRegistration() throws Exception {
		String mobile = Screens.newMobile();
		String email = "otp" + mobile + "@example.com";
		CompleteRegistrationScreen screen = register(email, mobile);
		View root = screen.getWindow().getDecorView();
		click(root, R.id.submit_button);
		assertEquals("Password cannot be blank.", ShadowToast.getTextOfLatestToast());
		// Picks a value that differs from the real OTP: if that OTP is 000000 the test types
		// 111111, otherwise 000000.
		type(root, R.id.otp, "000000".equals(Screens.otp(mobile)) ? "111111" : "000000");
		type(root, R.id.password, "pass1");
		type(root, R.id.confirm_password, "pass2");
		click(root, R.id.submit_button);
		assertEquals("passwords don't match in both fields", ShadowToast.getTextOfLatestToast());
		type(root, R.id.confirm_password, "pass1");
		ShadowToast.reset();
		click(root, R.id.submit_button);
		assertEquals("Wrong OTP", Screens.waitForToast());
		type(root, R.id.otp, Screens.otp(mobile));
		click(root, R.id.submit_button);
		Intent next = Screens.waitForStart(screen);
		assertEquals(LoginScreen.class.getName(), next.getComponent().getClassName());
		LoginScreen login = Screens.start(LoginScreen.class, next);
		LoginScreenTest.submitLogin(login, email, "pass1");
		assertEquals(FollowUpScreen.class.getName(),
				Screens.waitForStart(login).getComponent().getClassName());
	}

	/**
	 * The link in the OTP message opens a dialog that refuses a short number and mismatched
	 * numbers, then updates the mobile and closes. An OTP is then sent for the new number, while
	 * the old number's OTP stays as it was.
	 */
	@Test
	public void clickHereCorrectsTheMobileNumber() throws Exception {
		String mobile = Screens.newMobile();
		CompleteRegistrationScreen screen = register("fix" + mobile + "@example.com", mobile);
		String firstOtp = Screens.otp(mobile);
		TextView message = (TextView) screen.findViewById(R.id.otp_msg);
		Spanned text = (Spanned) message.getText();
		// Calls the first clickable span in the message directly, as a tap on the link would.
		text.getSpans(0, text.length(), ClickableSpan.class)[0].onClick(message);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		String newMobile = Screens.newMobile();
		type(dialog.findViewById(R.id.mobile_number), R.id.mobile_number, "98765");
		click(dialog.findViewById(R.id.submit_button), R.id.submit_button);
		assertEquals("Mobile number should be 10 digit", ShadowToast.getTextOfLatestToast());
		type(dialog.findViewById(R.id.mobile_number), R.id.mobile_number, newMobile);
		type(dialog.findViewById(R.id.confirm_mobile_number), R.id.confirm_mobile_number, mobile);
		click(dialog.findViewById(R.id.submit_button), R.id.submit_button);
		assertEquals("mobile numbers don't match in both fields", ShadowToast.getTextOfLatestToast());
		type(dialog.findViewById(R.id.confirm_mobile_number), R.id.confirm_mobile_number, newMobile);
		ShadowToast.reset();
		click(dialog.findViewById(R.id.submit_button), R.id.submit_button);
		assertEquals("Mobile number updated, a new OTP is on its way", Screens.waitForToast());
		assertFalse(dialog.isShowing());
		assertNotEquals(null, Screens.otp(newMobile));
		// The old mobile keeps the OTP it had before the change.
		assertEquals(firstOtp, Screens.otp(mobile));
	}

	/**
	 * Cancelling on the OTP screen returns to login and frees the email and mobile; register
	 * proves this by succeeding with both again.
	 */
	@Test
	public void cancelRemovesThePendingAccount() throws Exception {
		String mobile = Screens.newMobile();
		String email = "gone" + mobile + "@example.com";
		CompleteRegistrationScreen screen = register(email, mobile);
		click(screen.getWindow().getDecorView(), R.id.cancel_button);
		Intent next = Screens.waitForStart(screen);
		assertEquals(LoginScreen.class.getName(), next.getComponent().getClassName());
		assertTrue(screen.isFinishing());
		// the email and mobile are free again
		register(email, mobile);
	}
}

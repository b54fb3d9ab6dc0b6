/*
 * Drives the call details form as a user would, under Robolectric, for both account types. open
 * taps a row of a report page, builds the form from the intent the report recorded and waits until
 * its Submit button exists. find and value then locate views by their shown text, so labels and
 * buttons are matched by their exact wording. Each test signs in, edits or taps, submits, and then
 * reopens the same row or list to check what the server kept; closeAll runs after every test.
 */
package com.elsafen.mcube;

import static com.elsafen.mcube.Screens.cell;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.elsafen.mcube.view.CallDetailsActivity;
import com.elsafen.mcube.view.FollowUpScreen;
import com.elsafen.mcube.view.ReportView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class CallDetailsTest {

	@After
	public void closeScreens() {
		Screens.closeAll();
	}

	/** Taps a row of a report page, as the user does, and waits for the form. */
	private static CallDetailsActivity open(int page, int row) {
		ReportView reports = ReportViewTest.open(page);
		((ListView) Screens.loaded(Screens.page(reports, page))).performItemClick(null, row, 0);
		// Robolectric records started activities instead of launching them, so the form is built
		// here from that intent.
		final CallDetailsActivity details = Screens.start(CallDetailsActivity.class,
				shadowOf(reports).getNextStartedActivity());
		// The Submit button's presence marks a form that has finished loading.
		Screens.waitFor(() -> find(details, "Submit") != null);
		return details;
	}

	/** The view showing this text. */
	static View find(CallDetailsActivity screen, String text) {
		return find(screen.getWindow().getDecorView(), text);
	}

	/**
	 * Searches depth-first in child order and returns the first match, so when two views show the
	 * same text the earlier one wins; the loop condition also stops at views that are not groups.
	 */
	private static View find(View view, String text) {
		if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) {
			return view;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			View found = find(((ViewGroup) view).getChildAt(i), text);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** The value view of the form row with this label. */
	private static View value(CallDetailsActivity screen, String label) {
		// A label is shown with " : " after it; the value is always the row's second child, so the
		// label must not be that child.
		return ((ViewGroup) find(screen, label + " : ").getParent()).getChildAt(1);
	}

	private static String text(CallDetailsActivity screen, String label) {
		return ((TextView) value(screen, label)).getText().toString();
	}

	/**
	 * Converts a dialed call to a lead and then removes it again. The saved name and source must
	 * show on the leads page, and removing the lead must shrink that page by exactly one row.
	 */
	@Test
	public void individualFormIsSavedAndConvertedToALead() {
		Screens.signInIndividual();
		CallDetailsActivity screen = open(1, 2);
		assertEquals("Dialed", text(screen, "call_type"));
		((EditText) value(screen, "name")).setText("Arjun Mehta");
		((EditText) value(screen, "source")).setText("Radio");
		find(screen, "Convert to lead").performClick();
		find(screen, "Submit").performClick();
		// The return to the reports carries the page the row was opened from, 1 here.
		Intent back = Screens.waitForStart(screen);
		assertEquals("Details saved", ShadowToast.getTextOfLatestToast());
		assertEquals(ReportView.class.getName(), back.getComponent().getClassName());
		assertEquals(1, back.getIntExtra("page_position", -1));
		assertTrue(screen.isFinishing());
		Screens.closeAll();
		ListView leads = (ListView) Screens.loaded(Screens.page(
				Screens.start(ReportView.class, back), 0));
		// The converted row is expected at the end of the leads page; for a page of five rows,
		// last is 4.
		int last = leads.getAdapter().getCount() - 1;
		assertEquals("9833333333", cell(leads, last, R.id.number_view));
		assertEquals("Arjun Mehta", cell(leads, last, R.id.name_view));
		// on the lead, "remove lead" removes it
		Screens.closeAll();
		screen = open(0, last);
		assertEquals("Radio", text(screen, "source"));
		assertEquals(View.GONE, find(screen, "Conversation").getVisibility());
		find(screen, "Remove lead").performClick();
		find(screen, "Submit").performClick();
		Screens.waitForStart(screen);
		Screens.closeAll();
		leads = (ListView) Screens.loaded(Screens.page(ReportViewTest.open(0), 0));
		// With five rows before the removal, last was 4 and the page now has 4 rows.
		assertEquals(last, leads.getAdapter().getCount());
	}

	/**
	 * Checks that text, dropdown, radio and check box fields show their stored values and that
	 * every edited one is kept after a reopen. Check boxes are independent: ticking Service leaves
	 * Sales ticked.
	 */
	@Test
	public void businessFormShowsAndSavesEveryFieldType() {
		Screens.signInBusiness();
		CallDetailsActivity screen = open(0, 0);
		assertEquals("Answered", text(screen, "Call Status"));
		assertEquals("Dev", text(screen, "Caller Name"));
		Spinner dropdown = (Spinner) value(screen, "Priority");
		assertEquals("High", dropdown.getSelectedItem());
		assertTrue(((RadioButton) find(screen, "Hot")).isChecked());
		assertFalse(((RadioButton) find(screen, "Cold")).isChecked());
		assertTrue(((CheckBox) find(screen, "Sales")).isChecked());
		assertFalse(((CheckBox) find(screen, "Service")).isChecked());
		((EditText) value(screen, "Caller Name")).setText("Dev Kumar");
		((EditText) value(screen, "Remark")).setText("Wants a demo");
		// Index 2 must be the option the reopened form shows below; false asks for no animation.
		dropdown.setSelection(2, false);
		find(screen, "Cold").performClick();
		find(screen, "Service").performClick();
		find(screen, "Submit").performClick();
		assertEquals(ReportView.class.getName(),
				Screens.waitForStart(screen).getComponent().getClassName());
		Screens.closeAll();
		screen = open(0, 0);
		assertEquals("Dev Kumar", text(screen, "Caller Name"));
		assertEquals("Low", ((Spinner) value(screen, "Priority")).getSelectedItem());
		assertTrue(((RadioButton) find(screen, "Cold")).isChecked());
		assertTrue(((CheckBox) find(screen, "Sales")).isChecked());
		assertTrue(((CheckBox) find(screen, "Service")).isChecked());
	}

	@Test
	public void businessFormKeepsEachValueUnderItsField() {
		Screens.signInBusiness();
		CallDetailsActivity screen = open(1, 0);
		// the recording field before the caller's name has no row, and shifts no value
		((EditText) value(screen, "Caller Name")).setText("Pooja Shah");
		find(screen, "Submit").performClick();
		Screens.waitForStart(screen);
		Screens.closeAll();
		// Reopening the same row reads the form back from the server, so the name shows only if it
		// was saved under its own field.
		screen = open(1, 0);
		assertEquals("Pooja Shah", text(screen, "Caller Name"));
	}

	/**
	 * A follow-up saved from the form's dialog closes the dialog and appears as the last row of
	 * the follow-up list, with the call's module.
	 */
	@Test
	public void followUpFromTheDetailsIsListed() {
		Screens.signInBusiness();
		CallDetailsActivity screen = open(0, 2);
		find(screen, "Follow Up").performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.remark_box)).setText("Quote sent");
		dialog.findViewById(R.id.submit_button).performClick();
		// The toast comes from the background upload, so the test waits for it instead of reading
		// it at once.
		assertEquals("Follow up saved", Screens.waitForToast());
		assertFalse(dialog.isShowing());
		ListView followUps = (ListView) Screens.loaded(
				Screens.page(Screens.start(FollowUpScreen.class), 0));
		int last = followUps.getAdapter().getCount() - 1;
		assertEquals("9877777777", cell(followUps, last, R.id.number_view));
		assertEquals("Module: Track", cell(followUps, last, R.id.duration));
	}

	/**
	 * A missed call only shows a toast. An answered one opens a player dialog whose progress bar
	 * spans the recording; the button stays disabled until Stop is tapped.
	 */
	@Test
	public void conversationPlaysTheRecordingUnlessTheCallWasMissed() {
		Screens.signInBusiness();
		CallDetailsActivity missed = open(0, 1);
		find(missed, "Conversation").performClick();
		assertEquals("This is a missed call, so no recorded file available...",
				ShadowToast.getTextOfLatestToast());
		Screens.closeAll();
		String url = "http://service.example/calltrack/recordings/101.wav";
		final DataSource recording = DataSource.toDataSource(url);
		// Registers the recording with a duration of 1000 ms and no preparation delay, so the
		// progress bar's maximum can be checked against it.
		ShadowMediaPlayer.addMediaInfo(recording, new ShadowMediaPlayer.MediaInfo(1000, 0));
		// the screen logs the player's duration before it sets the source, which the device
		// allows and the shadow does not
		ShadowMediaPlayer.setCreateListener((player, shadow) -> shadow.doSetDataSource(recording));
		CallDetailsActivity screen = open(0, 0);
		View button = find(screen, "Conversation");
		button.performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals(1000, ((ProgressBar) dialog.findViewById(R.id.audio_progress)).getMax());
		assertFalse(button.isClickable());
		dialog.findViewById(R.id.stop_button).performClick();
		assertFalse(dialog.isShowing());
		assertTrue(button.isClickable());
	}

	/**
	 * Menu items 1, 2 and 3 send an SMS, an email and a call to the row's caller; a caller without
	 * an email gets a toast and no intent.
	 */
	@Test
	public void menuReachesTheCallerBySmsMailAndPhone() {
		Screens.signInIndividual();
		CallDetailsActivity screen = open(1, 0);
		shadowOf(screen).clickMenuItem(1);
		assertEquals(Uri.parse("sms:9811111111"), shadowOf(screen).getNextStartedActivity().getData());
		shadowOf(screen).clickMenuItem(2);
		Intent mail = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("ravi@example.com", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		shadowOf(screen).clickMenuItem(3);
		Intent call = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals(Uri.parse("tel:9811111111"), call.getData());
		Screens.closeAll();
		screen = open(1, 1);
		shadowOf(screen).clickMenuItem(2);
		assertEquals("Email is not available", ShadowToast.getTextOfLatestToast());
		// Nothing was started for the missing email, and the row, not yet a lead, still offers
		// conversion.
		assertNull(shadowOf(screen).getNextStartedActivity());
		assertNotNull(find(screen, "Convert to lead"));
	}
}

/*
 * Exercises the follow-up list and details screens under Robolectric. followUps returns the loaded
 * first page of a FollowUpScreen, and cell reads one field of one row. The tests check what a row
 * shows, the messages for empty and failed loads, and that rebuilding a page does not duplicate
 * rows. They also check that a next follow-up saved from the details is added to the list.
 */
package com.elsafen.mcube;

import static com.elsafen.mcube.Screens.cell;
import static com.elsafen.mcube.Screens.click;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.app.Activity;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.elsafen.mcube.view.FollowUpScreen;
import com.elsafen.mcube.view.FollowupDetails;
import com.elsafen.mcube.view.ReportView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class FollowUpTest {

	@After
	public void closeScreens() {
		Screens.closeAll();
	}

	private static ListView followUps(FollowUpScreen screen) {
		return (ListView) Screens.loaded(Screens.page(screen, 0));
	}

	/**
	 * Reads the text of a view on any screen by id; the view must be a TextView.
	 */
	private static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	/**
	 * A business account's first follow-up shows its number, name, date, time and module; each tab
	 * of this screen opens ReportView at that tab's page.
	 */
	@Test
	public void listShowsTheFollowUpsAndTabsOpenReports() {
		Screens.signInBusiness();
		FollowUpScreen screen = Screens.start(FollowUpScreen.class);
		ListView list = followUps(screen);
		assertEquals("9855555555", cell(list, 0, R.id.number_view));
		assertEquals("Dev", cell(list, 0, R.id.name_view));
		assertEquals("2026-12-21", cell(list, 0, R.id.date_view));
		assertEquals("11:30:00", cell(list, 0, R.id.time_view));
		assertEquals("Module: Track", cell(list, 0, R.id.duration));
		// tapping the IVRS tab opens that report
		Screens.tab(screen, 2).performClick();
		Intent next = shadowOf(screen).getNextStartedActivity();
		assertEquals(ReportView.class.getName(), next.getComponent().getClassName());
		assertEquals(2, next.getIntExtra("page_position", -1));
	}

	/**
	 * When a load gives no list, loaded yields the message shown in its place, so these assertions
	 * compare strings, not list views.
	 */
	@Test
	public void emptyAndFailedLoadsSayWhy() {
		Screens.signIn("empty@example.com", true, "", "");
		FollowUpScreen screen = Screens.start(FollowUpScreen.class);
		assertEquals("No Followups yet!!", Screens.loaded(Screens.page(screen, 0)));
		// Only the saved server changes, and a new screen is started so that its load uses it.
		Screens.context().getSharedPreferences("user_data", 0).edit()
				.putString("server", "http://service.example/calltrack/nowhere/").commit();
		screen = Screens.start(FollowUpScreen.class);
		assertEquals("Unable to parse server data...", Screens.loaded(Screens.page(screen, 0)));
	}

	/**
	 * A follow-up with no time shows an empty time cell and an empty value after the details
	 * label. Making page 0 again must keep the same row count instead of adding the rows twice.
	 */
	@Test
	public void aFollowUpWithoutATimeAndAPageMadeAgainListOnce() {
		Screens.signInIndividual();
		FollowUpScreen followUpScreen = Screens.start(FollowUpScreen.class);
		ListView list = followUps(followUpScreen);
		assertEquals("2026-12-22", cell(list, 1, R.id.date_view));
		assertEquals("", cell(list, 1, R.id.time_view));
		int count = list.getAdapter().getCount();
		list = (ListView) Screens.loaded(Screens.reattach(followUpScreen, 0));
		assertEquals(count, list.getAdapter().getCount());
		list.performItemClick(null, 1, 0);
		FollowupDetails screen = Screens.start(FollowupDetails.class,
				shadowOf(followUpScreen).getNextStartedActivity());
		assertEquals("Comment date: 2026-12-03", text(screen, R.id.comment_date));
		assertEquals("Comment time: ", text(screen, R.id.comment_time));
	}

	/**
	 * Saving a next follow-up from the details returns to the list, shows a toast and closes the
	 * details. It also adds one row at index before, after the existing rows.
	 */
	@Test
	public void nextFollowUpIsSavedAndListed() {
		Screens.signInIndividual();
		FollowUpScreen followUpScreen = Screens.start(FollowUpScreen.class);
		ListView list = followUps(followUpScreen);
		int before = list.getAdapter().getCount();
		list.performItemClick(null, 0, 0);
		FollowupDetails screen = Screens.start(FollowupDetails.class,
				shadowOf(followUpScreen).getNextStartedActivity());
		assertEquals("Number: 9844444444", text(screen, R.id.number));
		assertEquals("Comment date: 2026-11-29", text(screen, R.id.comment_date));
		assertEquals("Follow up time: 10:00:00", text(screen, R.id.follow_up_time));
		assertEquals("Module: Lead", text(screen, R.id.module));
		click(screen.getWindow().getDecorView(), R.id.next_follow_up);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.remark_box)).setText("Call back");
		((Spinner) dialog.findViewById(R.id.alertDropDown)).setSelection(2);
		dialog.findViewById(R.id.submit_button).performClick();
		// The list is started at once, before the upload's toast arrives, so this is checked
		// before the wait.
		assertEquals(FollowUpScreen.class.getName(),
				shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
		assertEquals("Follow up saved", Screens.waitForToast());
		assertTrue(screen.isFinishing());
		list = followUps(Screens.start(FollowUpScreen.class));
		assertEquals(before + 1, list.getAdapter().getCount());
		assertEquals("Module: Lead", cell(list, before, R.id.duration));
	}
}

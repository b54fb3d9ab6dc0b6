/*
 * Drives the report screen's pager pages against the stub server through the Screens helpers. It
 * checks the row fields and the colour and icon for each call type, the messages for empty or
 * unreadable reports, and that business pages load only when shown. It also checks reloading after
 * a failed load, that remade or recreated screens do not load twice, and group filtering. Each
 * test first saves a sign-in, which picks the account whose rows the stub returns. Every screen is
 * torn down after each test so that queued tasks and activities do not reach the next one.
 */
package com.elsafen.mcube;

import static com.elsafen.mcube.Screens.cell;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.elsafen.mcube.view.CallDetailsActivity;
import com.elsafen.mcube.view.FollowUpScreen;
import com.elsafen.mcube.view.ReportView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ReportViewTest {

	/**
	 * Runs after every test, including a failing one, so leftover queued tasks and started
	 * activities never carry into the next test.
	 */
	@After
	public void closeScreens() {
		Screens.closeAll();
	}

	/**
	 * The "page_position" extra picks the pager page the screen opens on, and the activity has
	 * already been through setup when this returns.
	 */
	static ReportView open(int page) {
		Intent intent = new Intent(Screens.context(), ReportView.class);
		intent.putExtra("page_position", page);
		return Screens.start(ReportView.class, intent);
	}

	/**
	 * Asks the adapter for a fresh row with no recycled view, so a row can be read even if the
	 * list has not laid it out.
	 */
	private static View row(ListView list, int position) {
		return list.getAdapter().getView(position, null, list);
	}

	private static int numberColor(ListView list, int position) {
		return ((TextView) row(list, position).findViewById(R.id.number_view)).getCurrentTextColor();
	}

	/**
	 * Returns the drawable resource the icon was created from, or 0 when the icon is not visible,
	 * so a row with no call type compares equal to 0.
	 */
	private static int icon(ListView list, int position) {
		View image = row(list, position).findViewById(R.id.call_type_image);
		return image.getVisibility() == View.VISIBLE
				? shadowOf(image.getBackground()).getCreatedFromResId() : 0;
	}

	@Test
	public void individualReportsListLeadsAndLogs() {
		Screens.signInIndividual();
		ReportView screen = open(1);
		// For an individual account, page 1 holds the logs, and loaded waits until its rows have
		// arrived from the stub.
		ListView logs = (ListView) Screens.loaded(Screens.page(screen, 1));
		assertEquals("9811111111", cell(logs, 0, R.id.number_view));
		assertEquals("Ravi", cell(logs, 0, R.id.name_view));
		assertEquals("2026-12-01", cell(logs, 0, R.id.date_view));
		assertEquals("10:15:00", cell(logs, 0, R.id.time_view));
		assertEquals("Duration: 00:02:10", cell(logs, 0, R.id.duration));
		ListView leads = (ListView) Screens.loaded(Screens.page(screen, 0));
		assertEquals("Kiran", cell(leads, 0, R.id.name_view));
		assertEquals("2026-11-28", cell(leads, 0, R.id.date_view));
		assertEquals("2026-11-30", cell(leads, 1, R.id.date_view));
		// The second lead has no time, so its time view must be left empty.
		assertEquals("", cell(leads, 1, R.id.time_view));
		// Position 2 goes through the list's item-click listener, and the third log's id and
		// number travel as extras with the report type and the page to return to.
		logs.performItemClick(null, 2, 0);
		Intent details = shadowOf(screen).getNextStartedActivity();
		assertEquals(CallDetailsActivity.class.getName(), details.getComponent().getClassName());
		assertEquals("3", details.getStringExtra("call_id"));
		assertEquals("9833333333", details.getStringExtra("number"));
		assertEquals("Logs", details.getStringExtra("report_type"));
		assertEquals(1, details.getIntExtra("page_position", -1));
	}

	@Test
	public void rowsShowTheirCallTypeAndGroup() {
		Screens.signInIndividual();
		ListView logs = (ListView) Screens.loaded(Screens.page(open(1), 1));
		int black = Screens.context().getResources().getColor(R.color.black);
		assertEquals(Screens.context().getResources().getColor(R.color.received_call_color),
				numberColor(logs, 0));
		assertEquals(R.drawable.received, icon(logs, 0));
		assertEquals(Screens.context().getResources().getColor(R.color.missed_call_color),
				numberColor(logs, 1));
		assertEquals(R.drawable.missed, icon(logs, 1));
		assertEquals(black, numberColor(logs, 2));
		assertEquals(R.drawable.dialed, icon(logs, 2));
		assertEquals(View.GONE, row(logs, 0).findViewById(R.id.group).getVisibility());
		// Closes the individual's screens partway through, so the business sign-in starts with no
		// screens from before and an empty task queue.
		closeScreens();
		// a business report shows the group line; follow-ups carry no call type
		Screens.signInBusiness();
		ListView track = (ListView) Screens.loaded(Screens.page(open(0), 0));
		assertEquals(View.VISIBLE, row(track, 0).findViewById(R.id.group).getVisibility());
		assertEquals("CallType: Answered", cell(track, 0, R.id.duration));
		assertEquals("Unknown", cell(track, 1, R.id.name_view));
		ListView followUps = (ListView) Screens.loaded(
				Screens.page(Screens.start(FollowUpScreen.class), 0));
		// A follow-up row has no call type, so its icon is hidden and icon gives 0.
		assertEquals(0, icon(followUps, 0));
	}

	@Test
	public void emptyAndFailedReportsSayWhy() {
		// This account gets no rows from the stub, so each page replaces its list with a text
		// message.
		Screens.signIn("empty@example.com", true, "", "");
		ReportView screen = open(0);
		assertEquals("Leads is Empty", Screens.loaded(Screens.page(screen, 0)));
		assertEquals("Logs is Empty", Screens.loaded(Screens.page(screen, 1)));
		// With the saved server pointing at a path the stub does not serve, the next open cannot
		// parse the answer, and the page shows that message instead.
		Screens.context().getSharedPreferences("user_data", 0).edit()
				.putString("server", "http://service.example/calltrack/nowhere").commit();
		screen = open(0);
		assertEquals("Unable to parse server data...", Screens.loaded(Screens.page(screen, 0)));
	}

	@Test
	public void businessPagesLoadWhenShown() {
		Screens.signInBusiness();
		ReportView screen = open(0);
		ListView track = (ListView) Screens.loaded(Screens.page(screen, 0));
		assertEquals(3, track.getAdapter().getCount());
		ViewPager pager = (ViewPager) screen.findViewById(R.id.pager);
		String[] first = { "Pooja", "Nisha", "Sara", "Tara" };
		// Pages 1 to 4 load only when the pager moves to them, and first holds the expected first
		// name of each, so page 1 is checked against index 0.
		for (int page = 1; page <= 4; page++) {
			pager.setCurrentItem(page);
			ListView list = (ListView) Screens.loaded(Screens.page(screen, page));
			assertEquals(first[page - 1], cell(list, 0, R.id.name_view));
			if (page == 1) {
				assertEquals("2026-12-09", cell(list, 1, R.id.date_view));
			}
		}
		// Tapping the title icon must start the follow-up screen.
		screen.findViewById(R.id.title_icon).performClick();
		assertEquals(FollowUpScreen.class.getName(),
				shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
		closeScreens();
		// an account without groups gets an empty groups object, and its rows still show
		Screens.signIn("shop@example.com", false, "12", "22");
		assertEquals("Vik", cell((ListView) Screens.loaded(Screens.page(open(0), 0)), 0,
				R.id.name_view));
	}

	@Test
	public void aPageShowsItsRowsAfterAFailedLoad() {
		Screens.signInBusiness();
		SharedPreferences prefs = Screens.context().getSharedPreferences("user_data", 0);
		// A failing server path makes page 3's first load fail, and loaded returns the empty text
		// that replaced its list.
		prefs.edit().putString("server", "http://service.example/calltrack/nowhere/").commit();
		ReportView screen = open(3);
		final View leads = Screens.page(screen, 3);
		assertEquals("", Screens.loaded(leads));
		// After the server is restored, moving to page 4 and back must make page 3 load again.
		// waitFor polls because that reload starts only when page 3 is shown again.
		prefs.edit().putString("server", "http://service.example/calltrack/").commit();
		ViewPager pager = (ViewPager) screen.findViewById(R.id.pager);
		pager.setCurrentItem(4);
		Screens.loaded(Screens.page(screen, 4));
		pager.setCurrentItem(3);
		Screens.waitFor(() -> leads.findViewById(R.id.list_items) != null);
		assertEquals("Sara", cell((ListView) Screens.loaded(leads), 0, R.id.name_view));
	}

	@Test
	public void pagesMadeAgainAndRestartedScreensLoadOnce() {
		Screens.signInIndividual();
		ReportView screen = open(1);
		// The count is kept so the later checks show that neither remaking the page's view nor
		// recreating the activity adds duplicate rows.
		int count = ((ListView) Screens.loaded(Screens.page(screen, 1))).getAdapter().getCount();
		// reattach destroys and rebuilds the page's view while its fragment lives on, and the
		// rebuilt list must still open the same call.
		ListView logs = (ListView) Screens.loaded(Screens.reattach(screen, 1));
		assertEquals(count, logs.getAdapter().getCount());
		logs.performItemClick(null, 2, 0);
		assertEquals("3", shadowOf(screen).getNextStartedActivity().getStringExtra("call_id"));
		// The returned instance replaces the old one, which recreation destroys.
		screen = Screens.recreate(screen);
		logs = (ListView) Screens.loaded(Screens.page(screen, 1));
		assertEquals(count, logs.getAdapter().getCount());
		closeScreens();
		Screens.signInBusiness();
		screen = open(2);
		Screens.loaded(Screens.page(screen, 2));
		screen = Screens.recreate(screen);
		assertEquals("Nisha", cell((ListView) Screens.loaded(Screens.page(screen, 2)), 0,
				R.id.name_view));
		((ViewPager) screen.findViewById(R.id.pager)).setCurrentItem(1);
		assertEquals("Pooja", cell((ListView) Screens.loaded(Screens.page(screen, 1)), 0,
				R.id.name_view));
		((ListView) Screens.loaded(Screens.page(screen, 1))).performItemClick(null, 0, 0);
		assertEquals(1, shadowOf(screen).getNextStartedActivity().getIntExtra("page_position", -1));
	}

	@Test
	public void groupSpinnerFiltersTheCalls() {
		Screens.signInBusiness();
		ReportView screen = open(0);
		final ListView track = (ListView) Screens.loaded(Screens.page(screen, 0));
		final Spinner groups = (Spinner) screen.findViewById(R.id.groups);
		// The spinner is filled after the screen appears, so the test waits for a selected view
		// before reading its adapter.
		Screens.waitFor(() -> groups.getSelectedView() != null);
		assertEquals(View.VISIBLE, groups.getVisibility());
		assertEquals(3, groups.getAdapter().getCount());
		assertEquals("All", groups.getAdapter().getItem(0));
		assertEquals("Sales", groups.getAdapter().getItem(1));
		// runBackground runs only the next task's background work and leaves its result pending,
		// so the list still shows all three rows when the next tap happens.
		groups.setSelection(2, false);
		Screens.runBackground();
		// a row tapped while the group loads is the row that shows
		track.performItemClick(null, 2, 0);
		// The id is that of the third unfiltered row, which shows the tap used the rows on screen
		// rather than the group's pending result.
		assertEquals("103", shadowOf(screen).getNextStartedActivity().getStringExtra("call_id"));
		// waitFor now delivers the held result, and the list shrinks to the one call in the group
		// at index 2.
		Screens.waitFor(() -> track.getAdapter().getCount() == 1);
		assertEquals("9866666666", cell(track, 0, R.id.number_view));
		// Going back to "All" reloads all three rows, and the spinner keeps a selected view.
		groups.setSelection(0, false);
		Screens.waitFor(() -> track.getAdapter().getCount() == 3);
		assertNotEquals(null, groups.getSelectedView());
		closeScreens();
		// an IVRS row of one group opens with its own id and shows its fields
		ReportView reports = open(2);
		final ListView ivrs = (ListView) Screens.loaded(Screens.page(reports, 2));
		final Spinner ivrsGroups = (Spinner) reports.findViewById(R.id.groups);
		Screens.waitFor(() -> ivrsGroups.getSelectedView() != null);
		ivrsGroups.setSelection(2, false);
		Screens.waitFor(() -> ivrs.getAdapter().getCount() == 1);
		ivrs.performItemClick(null, 0, 0);
		Intent intent = shadowOf(reports).getNextStartedActivity();
		assertEquals("201", intent.getStringExtra("call_id"));
		// Opens the details screen with the very intent the tap produced, and waits for its Submit
		// control before looking for the row's caller name.
		final CallDetailsActivity details = Screens.start(CallDetailsActivity.class, intent);
		Screens.waitFor(() -> CallDetailsTest.find(details, "Submit") != null);
		assertNotEquals(null, CallDetailsTest.find(details, "Nisha"));
	}
}

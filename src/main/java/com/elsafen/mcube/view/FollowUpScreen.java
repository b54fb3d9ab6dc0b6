/*
 * Shows a tabbed pager of ReportFollowUpFragment pages whose titles and icons come from two
 * parallel lists, built according to the user type in SharedPreferences. Selecting or reselecting
 * any tab opens ReportView with that tab's position and finishes this activity. The options menu
 * either opens settings or logs out: it clears stored credentials and call settings, then returns
 * to LoginScreen. The background follows screen orientation.
 */
package com.elsafen.mcube.view;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;

import com.viewpagerindicator.IconPagerAdapter;
import com.viewpagerindicator.TabPageIndicator;
import com.viewpagerindicator.TabPageIndicator.OnTabReselectedListener;
import com.elsafen.mcube.R;
import com.elsafen.mcube.fragments.ReportFollowUpFragment;

import java.util.ArrayList;
import java.util.List;

public class FollowUpScreen extends FragmentActivity {

	/**
	 * Tab titles. Index i here must match index i in ICONS, because the adapter reads both by
	 * position.
	 */
	private final List<String> CONTENT= new ArrayList<String>();	    
	
	private final List<Integer> ICONS=new ArrayList<Integer>();
	
	private LinearLayout totalLayout;


	private FragmentPagerAdapter fragmentAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		// A missing "user_type" key counts as true. Both lists are built before super.onCreate and
		// before the adapter that reads them exists.
		boolean isIndividual = getSharedPreferences("user_data", MODE_PRIVATE).getBoolean("user_type", true);
		if(isIndividual)
		{
			
			CONTENT.add("Track");
			CONTENT.add("X");
			CONTENT.add("IVRS");
			CONTENT.add("Leads");
			CONTENT.add("Logs");
			ICONS.add(R.drawable.track_selector);												
			ICONS.add(R.drawable.x_selector);
			ICONS.add(R.drawable.ivrs_selector);												
			ICONS.add(R.drawable.lead_selector);
			ICONS.add(R.drawable.call_log);												

		}
		else
		{

			CONTENT.add("Track");
			CONTENT.add("X");
			CONTENT.add("IVRS");
			CONTENT.add("Leads");
			CONTENT.add("Logs");
			
			ICONS.add(R.drawable.track_selector);												
			ICONS.add(R.drawable.x_selector);
			ICONS.add(R.drawable.ivrs_selector);												
			ICONS.add(R.drawable.lead_selector);
			ICONS.add(R.drawable.call_log);
			
			
		}
			

		// Individual users keep only "Leads" and "Logs"; other users keep all five tabs.
		if(isIndividual)
		{
			CONTENT.remove("Track");
			CONTENT.remove("X");
			CONTENT.remove("IVRS");
			
			// Integer.valueOf makes remove delete by value. A plain int would call remove(int
			// index) and delete by position instead.
			ICONS.remove(Integer.valueOf(R.drawable.track_selector));												
			ICONS.remove(Integer.valueOf(R.drawable.x_selector));
			ICONS.remove(Integer.valueOf(R.drawable.ivrs_selector));												

		}
		
		super.onCreate(savedInstanceState);
		// The framework requires requestWindowFeature to come before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		LayoutInflater inflater = getLayoutInflater();
		View followUpTabLayout = inflater.inflate(R.layout.tabs_layout, null);
		setContentView(followUpTabLayout);

		totalLayout = (LinearLayout)followUpTabLayout.findViewById(R.id.totallayout);

		fragmentAdapter = new ReportFollowUpAdapter(getSupportFragmentManager());
		ViewPager pager=(ViewPager)followUpTabLayout.findViewById(R.id.pager);

		pager.setAdapter(fragmentAdapter);

		final TabPageIndicator indicator = (TabPageIndicator)followUpTabLayout.findViewById(R.id.indicator);
		indicator.setViewPager(pager);
		indicator.setCurrentItem(0);

		// Tapping the tab that is already selected also opens the report view for that position.
		indicator.setOnTabReselectedListener(new OnTabReselectedListener(){

			@Override
			public void onTabReselected(int pagePosition) {
				startReportView(pagePosition);
			}
		});

		// Page changes are received through the indicator bound to the pager above. Any page
		// selection therefore leaves this screen.
		indicator.setOnPageChangeListener(new OnPageChangeListener(){

			@Override
			public void onPageScrollStateChanged(int arg0) {

			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {

			}

			@Override
			public void onPageSelected(int pagePosition) {
				startReportView(pagePosition);
			}

		});

		int orientation = getResources().getConfiguration().orientation;
		setBackGround(orientation);

	}
	
	
	@Override
	public void onConfigurationChanged(Configuration newconfig) {
		super.onConfigurationChanged(newconfig);

		setBackGround(newconfig.orientation);
	}

	public void setBackGround(int orientation) {
		if(orientation == Configuration.ORIENTATION_PORTRAIT)
		{
			totalLayout.setBackgroundResource(R.drawable.background_port);
		}
		else
		{
			totalLayout.setBackgroundResource(R.drawable.background_land);
		}

	}


	/**
	 * The position is the index within this screen's own list, so "Logs" sends 1 for an individual
	 * user and 4 for others. finish() means Back will not return here.
	 */
	public void startReportView(int position)
	{
		Intent intent = new Intent(FollowUpScreen.this, ReportView.class);
		intent.putExtra("page_position", position);
		startActivity(intent);
		finish();
	}

	class ReportFollowUpAdapter extends FragmentPagerAdapter implements IconPagerAdapter 
	{
		public ReportFollowUpAdapter(FragmentManager fm) {
			super(fm);
		}
		@Override
		public Fragment getItem(int position) {
			// getCount equals the list size, so positions stay below it and the modulo returns the
			// position unchanged.
			return(ReportFollowUpFragment.newInstance(CONTENT.get(position % CONTENT.size())));
		}
		@Override
		public CharSequence getPageTitle(int position) {
			return(CONTENT.get(position % CONTENT.size()).toUpperCase());
		}
		
		@Override
		public int getIconResId(int index) {
			// There is no modulo here, so index must lie within ICONS. This holds as long as ICONS
			// stays the same length as CONTENT.
			return ICONS.get(index);
		}

		@Override
		public int getCount() {
			return CONTENT.size();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The item ids are Menu.FIRST and Menu.FIRST + 1, and onOptionsItemSelected matches on
		// them.
		menu.add(Menu.FIRST, Menu.FIRST, Menu.FIRST, "SETTINGS").setIcon(R.drawable.settings);
		menu.add(Menu.FIRST, Menu.FIRST + 1, Menu.FIRST + 1, "Log Out").setIcon(R.drawable.logout);
		return true;
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
		case Menu.FIRST:
			Intent intent =new Intent(this, SettingView.class);
			startActivity(intent);
			break;
		case Menu.FIRST + 1:
			// Logout removes only email and password from user_data and incoming and outgoing from
			// settings. Other keys, such as user_type and mobile, stay stored.
			SharedPreferences userPref = getSharedPreferences("user_data", MODE_PRIVATE);
			SharedPreferences.Editor edit = userPref.edit();
			edit.remove("email");
			edit.remove("password");
			edit.commit();
			
			SharedPreferences settingPref = getSharedPreferences("settings", MODE_PRIVATE);
			SharedPreferences.Editor settingEdit = settingPref.edit();
			settingEdit.remove("incoming");
			settingEdit.remove("outgoing");
			settingEdit.commit();
			
			Intent loginIntent = new Intent(this, LoginScreen.class);
			// CLEAR_TOP removes the activities above an existing LoginScreen in the task, and
			// finish() also closes this screen.
			loginIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(loginIntent);
			finish();
			break;
		default:
			// Ids not handled here go to the superclass; the handled ones return true.
			return super.onOptionsItemSelected(item);
		}
		return true;

	}
}

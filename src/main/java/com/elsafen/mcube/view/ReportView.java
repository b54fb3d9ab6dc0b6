/*
 * Shows a tabbed pager of report pages, one per name in CONTENT, and cuts the tabs down to Leads
 * and Logs for individual users as read from the "user_data" preferences. The pager adapter
 * creates or restores a fragment per page and records it in the fragments list by position, so
 * page changes and spinner selections can reach the visible fragment through currentPagePosition.
 * For business users, put stores group lists by report name and setSpinnerItem loads the visible
 * page's list into the group spinner. Picking a group calls setGroupShown on the current fragment,
 * and turning to a page starts that fragment's ReportTask. The options menu opens settings or logs
 * out by clearing stored credentials and returning to the login screen.
 */
package com.elsafen.mcube.view;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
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
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Toast;

import com.viewpagerindicator.IconPagerAdapter;
import com.viewpagerindicator.TabPageIndicator;
import com.elsafen.application.user.VmcApplication;
import com.elsafen.mcube.R;
import com.elsafen.mcube.fragments.ReportFragment;
import com.elsafen.mcube.fragments.ReportFragmentBase;
import com.elsafen.mcube.fragments.ReportFragmentBusiness;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ReportView extends FragmentActivity {

    /**
     * CONTENT and ICONS are parallel lists: index i of each describes page i, so entries must be
     * added and removed from both together.
     */
    private final List<String> CONTENT = new ArrayList<String>();
    private final List<Integer> ICONS = new ArrayList<Integer>();

    /**
     * Index of the visible page, used to look up both CONTENT and fragments; onCreate sets it from
     * the launching intent, and each page change updates it.
     */
    private int currentPagePosition = 0;
    /**
     * One slot per page, filled with nulls in onCreate so that the adapter can set(position, ...)
     * without an IndexOutOfBoundsException.
     */
    private List<ReportFragmentBase> fragments = new ArrayList<ReportFragmentBase>();
    private LinearLayout totalLayout;
    private String initialReportName;
    private Map<String, List<String>> spinnerValues = new HashMap<String, List<String>>();
    private Spinner spinner;
    /**
     * True while the next spinner selection comes from installing a new adapter rather than from
     * the user.
     */
    private boolean spinnerFirstTime = true;
    private int currentSpinnerItemPosition;
    private boolean isIndividual;
    private ReportFragmentBase currentFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        SharedPreferences prefs = getSharedPreferences("user_data", MODE_PRIVATE);
        // A missing key counts as an individual user, giving the two-tab layout.
        isIndividual = prefs.getBoolean("user_type", true);

        String trackReport = "Track";
        String XReport = "X";
        String ivrsReport = "IVRS";
        String leadReport = "Leads";
        String logReport = "Logs";


        CONTENT.add(trackReport);
        CONTENT.add(XReport);
        CONTENT.add(ivrsReport);
        CONTENT.add(leadReport);
        CONTENT.add(logReport);

        ICONS.add(R.drawable.track_selector);
        ICONS.add(R.drawable.x_selector);
        ICONS.add(R.drawable.ivrs_selector);
        ICONS.add(R.drawable.lead_selector);
        ICONS.add(R.drawable.call_log);

        // After these removals, individual users see Leads at position 0 and Logs at position 1.
        if (isIndividual) {
            CONTENT.remove(trackReport);
            CONTENT.remove(XReport);
            CONTENT.remove(ivrsReport);

            // Integer.valueOf makes List.remove match by value; passing the raw int would call
            // remove(int index) instead.
            ICONS.remove(Integer.valueOf(R.drawable.track_selector));
            ICONS.remove(Integer.valueOf(R.drawable.x_selector));
            ICONS.remove(Integer.valueOf(R.drawable.ivrs_selector));
        }

        super.onCreate(savedInstanceState);

        // Gives one null slot per page, for example two slots for an individual user.
        for (int i = 0; i < CONTENT.size(); i++) {
            fragments.add(null);
        }

        // Window features must be requested before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        LayoutInflater inflater = getLayoutInflater();

        View view = inflater.inflate(R.layout.report_view, null);
        setContentView(view);

        ImageButton iconButton = (ImageButton) view.findViewById(R.id.title_icon);

        // The title icon leaves for the follow-up screen and finishes this activity, so Back does
        // not return here.
        iconButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {

                Intent intent = new Intent(ReportView.this, FollowUpScreen.class);
                startActivity(intent);

                finish();
            }
        });

        totalLayout = (LinearLayout) view.findViewById(R.id.totallayout);

        FragmentPagerAdapter adapter = new ReportAdapter(getSupportFragmentManager());

        ViewPager pager = (ViewPager) view.findViewById(R.id.pager);
        pager.setAdapter(adapter);

        // The launching intent must carry extras, and getInt yields 0 when the key is missing; the
        // value indexes CONTENT, so for an individual user it must be 0 or 1.
        currentPagePosition = getIntent().getExtras().getInt("page_position");

        // Passed to each business fragment so that it can compare its own report with the page
        // opened first.
        initialReportName = CONTENT.get(currentPagePosition);

        TabPageIndicator indicator = (TabPageIndicator) view.findViewById(R.id.indicator);
        indicator.setViewPager(pager);
        indicator.setCurrentItem(currentPagePosition);

        spinner = (Spinner) view.findViewById(R.id.groups);

        spinner.setOnItemSelectedListener(new OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> adapter, View selectedView,
                    int position, long arg3) {

                // With no connection, the selection is put back to the last accepted position and
                // a toast is shown instead of loading the group.
                if (VmcApplication.isConnectionAvailable(ReportView.this)) {

                    if (isIndividual) {
                        currentFragment = (ReportFragment) fragments.get(currentPagePosition);
                    } else {
                        currentFragment = (ReportFragmentBusiness) fragments
                                .get(currentPagePosition);
                    }

                    // Stored before the first-time check so that a later revert restores this
                    // position.
                    currentSpinnerItemPosition = position;

                    // A selection that the spinner restored with the screen can come before it
                    // has laid out the selected view.
                    if (selectedView != null) {
                        selectedView.setBackgroundResource(R.drawable.spinner_normal);
                    }

                    // The first selection is the one made when the adapter is set
                    if (spinnerFirstTime) {
                        spinnerFirstTime = false;
                    } else {

                        // The adapter item's text is the group name that the fragment filters on.
                        setGroupView(currentSpinnerItemPosition, adapter.getItemAtPosition(
                                position).toString());
                    }
                } else {
                    spinner.setSelection(currentSpinnerItemPosition);
                    View view = spinner.getSelectedView();
                    view.setBackgroundResource(R.drawable.spinner_normal);
                    Toast.makeText(ReportView.this, "Internet connection not available",
                            Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {

            }
        });

        // Individual users never see the group spinner; for business users it keeps its layout
        // visibility until setSpinnerItem shows it.
        if (isIndividual) {
            setSpinnerVisibility(isIndividual);
        }

        indicator.setOnPageChangeListener(new OnPageChangeListener() {

            @Override
            public void onPageSelected(int pagePosition) {

                currentPagePosition = pagePosition;

                if (isIndividual) {
                    // A position equal to the list size falls back to the last page's fragment
                    // rather than reading past the end.
                    if (currentPagePosition == fragments.size()) {
                        currentFragment = (ReportFragment) fragments.get(currentPagePosition - 1);
                    }else {
                        currentFragment = (ReportFragment) fragments.get(currentPagePosition);
                    }
                } else {
                    // Business pages reload their report through a new ReportTask each time they
                    // are selected.
                    if (currentPagePosition == fragments.size()) {
                        currentFragment = (ReportFragmentBusiness) fragments.get(
                                currentPagePosition - 1);
                    }else {
                         currentFragment = (ReportFragmentBusiness) fragments
                             .get(currentPagePosition);
                    }
                    ((ReportFragmentBusiness) currentFragment).new ReportTask().execute();
                }
            }

            @Override
            public void onPageScrolled(int position, float arg1, int arg2) {

            }

            @Override
            public void onPageScrollStateChanged(int arg0) {

            }

        });

        // Applies the background for the orientation the activity starts in; later changes arrive
        // through onConfigurationChanged.
        int orientation = getResources().getConfiguration().orientation;

        setBackGround(orientation);
    }

    /**
     * Only the first spinner item passes true; for example, item 2 calls setGroupShown(2, false,
     * name). The stored currentSpinnerItemPosition is passed, which matches currentItem when this
     * is called from the spinner listener.
     */
    public void setGroupView(int currentItem, String groupName) {
        if (currentItem == 0) {
            currentFragment.setGroupShown(currentSpinnerItemPosition, true, groupName);
        }else {
            currentFragment.setGroupShown(currentSpinnerItemPosition, false, groupName);
        }
    }

    /**
     * Runs only when the activity handles configuration changes itself; the background is then
     * switched without recreating the screen.
     */
    @Override
    public void onConfigurationChanged(Configuration config) {

        super.onConfigurationChanged(config);
        int orientation = config.orientation;

        setBackGround(orientation);
    }

    public void setBackGround(int orientation) {
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            totalLayout.setBackgroundResource(R.drawable.background_port);
        }else {
            totalLayout.setBackgroundResource(R.drawable.background_land);
        }
    }

    /**
     * Page titles and tab icons come from CONTENT and ICONS at the same index, and the page count
     * is the size of CONTENT.
     */
    class ReportAdapter extends FragmentPagerAdapter implements IconPagerAdapter {

        public ReportAdapter(FragmentManager fm) {

            super(fm);
        }

        @Override
        public Fragment getItem(int position) {

            ReportFragmentBase reportFragment;

            // Because getCount equals CONTENT.size(), the modulo leaves the position unchanged;
            // for example, 1 % 2 gives 1, the Logs page for an individual user.
            if (isIndividual) {
                reportFragment = ReportFragment.newInstance(ReportView.this,
                        CONTENT.get(position % CONTENT.size()));
            } else {
                reportFragment = ReportFragmentBusiness.newInstance(ReportView.this,
                        CONTENT.get(position % CONTENT.size()), spinner, initialReportName,
                        position);
            }

            // Records the new fragment so that page and spinner listeners can reach it by
            // position.
            fragments.set(position, reportFragment);

            return reportFragment;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {

            // A page that the system restored with the screen is not made by getItem, so it is
            // kept here too.
            ReportFragmentBase fragment = (ReportFragmentBase) super.instantiateItem(container,
                    position);
            fragments.set(position, fragment);

            return fragment;
        }

        @Override
        public CharSequence getPageTitle(int position) {

            // Tab titles are the report names in upper case, for example "LEADS".
            return CONTENT.get(position % CONTENT.size()).toUpperCase();
        }

        @Override
        public int getIconResId(int index) {

            // Relies on ICONS having the same order and length as CONTENT.
            return ICONS.get(index);
        }

        @Override
        public int getCount() {

            return CONTENT.size();
        }
    }

    /**
     * Individual users get GONE, so the spinner takes no layout space.
     */
    public void setSpinnerVisibility(boolean isIndividual) {
        if (isIndividual) {
            spinner.setVisibility(View.GONE);
        }else {
            spinner.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Replaces any earlier list stored under the same report name.
     */
    public void put(String key, List<String> value) {
        spinnerValues.put(key, value);
    }

    /**
     * Acts only when the caller's page is the visible one, so a page loading off screen does not
     * replace the spinner's items.
     */
    public void setSpinnerItem(String currentPageName) {
        if (CONTENT.get(currentPagePosition).equals(currentPageName)) {
            List<String> values = spinnerValues.get(CONTENT.get(currentPagePosition));
            // Setting an adapter fires a selection, and this flag stops that selection from
            // calling setGroupView.
            spinnerFirstTime = true;
            ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this,
                    R.layout.spinner_item, values);
            dataAdapter.setDropDownViewResource(R.layout.spinner_item);

            // With no list stored for this page, the spinner keeps its current adapter and
            // visibility.
            if (values != null) {
                spinner.setAdapter(dataAdapter);
                spinner.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Item ids are Menu.FIRST for settings and Menu.FIRST + 1 for log out, matched in
        // onOptionsItemSelected.
        menu.add(Menu.FIRST, Menu.FIRST, Menu.FIRST, "SETTINGS").setIcon(R.drawable.settings);
        menu.add(Menu.FIRST, Menu.FIRST + 1, Menu.FIRST + 1, "Log Out").setIcon(
                R.drawable.logout);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            // Settings opens on top of this activity, which stays in the back stack.
            case Menu.FIRST:

                Toast.makeText(getApplicationContext(), "Loading Settings Panel...",
                        Toast.LENGTH_SHORT).show();

                Intent intent = new Intent(ReportView.this, SettingView.class);
                startActivity(intent);

                break;
            case Menu.FIRST + 1:
                

                 // Log out removes the saved email and password and the incoming and outgoing
                 // settings; commit writes each change synchronously before the login screen
                 // starts.
                 SharedPreferences dataPrefs = getSharedPreferences("user_data", Context.MODE_PRIVATE);
                    Editor edit = dataPrefs.edit();
                    edit.remove("email");
                    edit.remove("password");
                    edit.commit();
                    
                    SharedPreferences settingPrefs = getSharedPreferences("settings",
                            Context.MODE_PRIVATE);
                    Editor settingEdit = settingPrefs.edit();
                    settingEdit.remove("incoming");
                    settingEdit.remove("outgoing");
                    settingEdit.commit();
                    
                    Intent loginIntent = new Intent(ReportView.this, LoginScreen.class);
                    // CLEAR_TOP removes activities above an existing LoginScreen instance in the
                    // task.
                    loginIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(loginIntent);

                    // Finishing means Back from the login screen does not return to these reports.
                    finish();
                    
                    
                break;
            default:
                return super.onOptionsItemSelected(item);
        }

        return true;
    }
}

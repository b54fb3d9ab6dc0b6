/*
 * Shows one follow-up record passed in through Intent extras and lets the user schedule the next
 * one. onCreate reads the stored account email and user type from the user_data preferences, fills
 * the labels from the extras and wires the buttons. The next-follow-up button opens a dialog. Its
 * submit handler builds a date string, picks the endpoint and key from the user type and module,
 * starts the upload task and returns to FollowUpScreen. The background follows the current
 * orientation.
 */
package com.elsafen.mcube.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.elsafen.application.user.VmcApplication;
import com.elsafen.mcube.R;
import com.elsafen.recieverandtasks.UploadFollowupDetails;

public class FollowupDetails extends Activity {
	private LinearLayout totalLayout;
	private SharedPreferences dataPrefs;
	/**
	 * Spinner entries. The index of the chosen entry, 0 to 3 with 0 being the Select placeholder,
	 * is what gets uploaded, so reordering this array changes the values sent.
	 */
	private final String[] alertValues = { "Select", "EMAIL", "SMS", "Both" };
	private boolean isIndividualUser;
	/**
	 * Set from the module extra in onCreate and passed into the dialog, where it picks the
	 * endpoint for individual users.
	 */
	private String module;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.follow_up_details);
		totalLayout = (LinearLayout) findViewById(R.id.parent_layout);
		dataPrefs = getSharedPreferences("user_data", MODE_PRIVATE);
		final String email = dataPrefs.getString("email", "NA");
		// A missing user_type counts as an individual user; this flag steers both the endpoint and
		// the key sent on submit.
		isIndividualUser = dataPrefs.getBoolean("user_type", true);
		Intent intent = getIntent();
		// Every extra is read from getExtras without a null check, so this screen must be started
		// with an Intent that carries them.
		final String number = intent.getExtras().getString("number");
		final String name = intent.getExtras().getString("name");
		String remark = intent.getExtras().getString("remark");
		String commentDateTime = intent.getExtras().getString("comment_date");
		// The comment timestamp is split on spaces. The first part is shown as the date and the
		// second as the time, which is empty when there is no space. A missing comment_date extra
		// would throw here.
		String[] commentDateParts = commentDateTime.split(" ");
		String commentDate = commentDateParts[0];
		String commentTime = commentDateParts.length > 1 ? commentDateParts[1] : "";
		String followupDate = intent.getExtras().getString("followup_date");
		String followupTime = intent.getExtras().getString("followup_time");
		module = intent.getExtras().getString("module");
		final String callId = intent.getExtras().getString("call_id");
		
		TextView numberView = (TextView) findViewById(R.id.number);
		numberView.setText("Number: " + number);
		
		TextView nameView = (TextView) findViewById(R.id.name);
		nameView.setText("Name: " + name);
		
		TextView commentView = (TextView) findViewById(R.id.comment);
		commentView.setText("Comments: " + remark);

		TextView commentDateView = (TextView) findViewById(R.id.comment_date);
		commentDateView.setText("Comment date: " + commentDate);

		TextView commentTimeView = (TextView) findViewById(R.id.comment_time);
		commentTimeView.setText("Comment time: " + commentTime);
		
		TextView followupDateView = (TextView) findViewById(R.id.follow_up_date);
		followupDateView.setText("Follow up date: " + followupDate);

		TextView followupTimeView = (TextView) findViewById(R.id.follow_up_time);
		followupTimeView.setText("Follow up time: " + followupTime);
		
		TextView moduleView = (TextView) findViewById(R.id.module);
		moduleView.setText("Module: " + module);
				
		Button cancelButton = (Button) findViewById(R.id.cancel_button);
		cancelButton.setOnClickListener(new OnClickListener() {	
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		Button nextFollowUp = (Button) findViewById(R.id.next_follow_up);
		nextFollowUp.setOnClickListener(new OnClickListener() {	
			
			@Override
			public void onClick(View v) {
				showFollowupDialog(module, number, callId, email);
			}
		});
		
		int orientation = this.getResources().getConfiguration().orientation ;
		setBackGround(orientation);
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	    super.onConfigurationChanged(newConfig);
	    // Reapplies the matching background when the activity handles a rotation itself instead of
	    // being recreated.
	    setBackGround(newConfig.orientation);
	}
	
	/**
	 * Any orientation other than portrait, including undefined, gets the landscape background.
	 */
	public void setBackGround(int orientation){
		if (orientation == Configuration.ORIENTATION_PORTRAIT) { // for portret mode
	    	totalLayout.setBackgroundResource(R.drawable.background_port);
	    } else { // for landscape mode
	    	totalLayout.setBackgroundResource(R.drawable.background_land);    
	    }
	}
	
	public void showFollowupDialog(final String module, final String number, final String callId,
			final String email) {
		View view = LayoutInflater.from(FollowupDetails.this).inflate(R.layout.follow_up_dialog, null);
		Rect rectangle= new Rect();
		getWindow().getDecorView().getWindowVisibleDisplayFrame(rectangle);
		// The minimum size is 95% of the visible window frame, so a 1000 by 600 pixel frame gives
		// at least 950 by 570; the int cast drops fractions.
		view.setMinimumWidth((int)(rectangle.width()*0.95f));
	    view.setMinimumHeight((int)(rectangle.height()*0.95f));
	    final DatePicker datePicker = (DatePicker) view.findViewById(R.id.datePicker);
	    final TimePicker timePicker = (TimePicker) view.findViewById(R.id.timePicker);
	    final Spinner spinner = (Spinner) view.findViewById(R.id.alertDropDown);
	    ArrayAdapter<String> alertAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, alertValues);
	    alertAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	    spinner.setAdapter(alertAdapter);
	    final EditText remarkBox = (EditText) view.findViewById(R.id.remark_box);
		
	    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(FollowupDetails.this);
	    alertDialogBuilder.setTitle(getResources().getString(R.string.follow_up_title));
		alertDialogBuilder
			.setView(view)
			.setCancelable(true);
		
		// create alert dialog
		final AlertDialog alertDialog = alertDialogBuilder.create();
		// The buttons below belong to the inflated layout, not the dialog's own button bar, so
		// each handler must dismiss the dialog explicitly.
		alertDialog.show();
		
		Button cancelButton = (Button) view.findViewById(R.id.cancel_button);
		cancelButton.setOnClickListener(new OnClickListener() {	
			
			@Override
			public void onClick(View v) {
				alertDialog.dismiss();
			}
		});
		
		Button submitButton = (Button) view.findViewById(R.id.submit_button);
		submitButton.setOnClickListener(new OnClickListener() {	
			
			@Override
			public void onClick(View v) {
				if(VmcApplication.isConnectionAvailable(FollowupDetails.this)){
					int year = datePicker.getYear();
					// DatePicker months count from zero, hence the plus one. Parts are not zero
					// padded: day 5 of the third month at 9:07 becomes year-3-5 9:7.
					int month = datePicker.getMonth() + 1;
					int day = datePicker.getDayOfMonth();
					Log.e("date", year + " " + month + " " + day);
					String date = year + "-" + month + "-" + day;
					int hour = timePicker.getCurrentHour();
					int minute = timePicker.getCurrentMinute();
					String time = hour + ":" + minute;
					String followupDate = date + " " + time;
					String remark = remarkBox.getText().toString();
					String callIdOrNumber = "";
					String callIdOrNumberValue = "";
					// Endpoint paths are appended straight onto the stored server base with no
					// separator added.
					String url = dataPrefs.getString("server", "https://service.example/");
					// Individual users pick the key and endpoint by module: Call Log sends call_id
					// and Lead sends the number. Any other module leaves the key and value as
					// empty strings and the URL at the bare base. Business users always send
					// call_id.
					if (isIndividualUser) {
						if (module.equals("Call Log")) {
							callIdOrNumber = "call_id";
							url += "app/addCallLog_followup";
							callIdOrNumberValue = callId;
						} else if (module.equals("Lead")) {
							callIdOrNumber = "number";
							url += "app/addLead_followup";
							callIdOrNumberValue = number;
						}
					} else {
						callIdOrNumber = "call_id";
						url += "app1/add_followup";
						callIdOrNumberValue = callId;
					}
					
					// Arguments are positional and mix strings, a boolean and the module, so their
					// order must match what the task reads. The alert choice goes as its index in
					// text form.
					new UploadFollowupDetails(FollowupDetails.this).execute(url, 
							email, callIdOrNumber, callIdOrNumberValue, remark, 
							String.valueOf(spinner.getSelectedItemPosition()),
							followupDate, isIndividualUser, module);
					alertDialog.dismiss();
					// CLEAR_TOP removes activities above an existing FollowUpScreen rather than
					// stacking another copy, and finish closes this screen as well. Navigation
					// happens right after the task is started.
					Intent intent = new Intent(FollowupDetails.this, FollowUpScreen.class);
		            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		            startActivity(intent);
		            finish();
				} else {
					// Without a connection nothing is sent and the dialog stays open, so the
					// user's entries are kept.
					Toast.makeText(FollowupDetails.this, "Internet connection not available", Toast.LENGTH_LONG).show();
				}
			}
		});
	}
}

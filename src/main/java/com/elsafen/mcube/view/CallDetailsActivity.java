/*
 * Shows one call or lead record as an editable form and sends the edits back to a server. onCreate
 * reads the record's id, number, report type and list position from the intent, and the user's
 * email and account type from preferences. It then starts CallDetailsTask, which posts to an
 * endpoint chosen by report type and fills the activity's parallel field lists from the JSON
 * reply. On success, getTrackReportView turns each list entry into a labelled row of text, input,
 * checkbox, radio, dropdown or image views, adds follow-up, recording, lead-toggle, submit and
 * cancel controls, and becomes the content view. Submit goes to sendCallerDetails for individual
 * users or to sendDetailsBusiness for business users; each reads the values back from the views
 * and starts its own upload task. The field lists, optionCounter and isMap are state shared
 * between the fetch task and the view builder, so the form can only be built after the task has
 * filled them.
 */
package com.elsafen.mcube.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.elsafen.application.user.VmcApplication;
import com.elsafen.mcube.R;
import com.elsafen.recieverandtasks.ConvertLeadTask;
import com.elsafen.recieverandtasks.ConvertLeadTaskBusiness;
import com.elsafen.recieverandtasks.UploadFollowupDetails;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("deprecation")
public class CallDetailsActivity extends Activity {
	/**
	 * Set once in onCreate from the intent extras call_id, number and report_type; reportType
	 * chooses the fetch endpoint, the follow-up endpoint and which controls are shown.
	 */
	private String callId,number,reportType;
	private SharedPreferences dataPrefs;
	private LinearLayout mainLayout;
	/**
	 * eId and bId are read only for business users; for individual users they stay null.
	 */
	private String email,eId,bId;
	private ProgressDialog progressBar;
	private int pagePosition;
	/**
	 * Read from the user_type preference, defaulting to true; true selects the individual-user
	 * endpoints and submit path, false the business ones.
	 */
	private boolean isIndividualUser;
	/**
	 * Follow-up alert choices; the uploaded value is the spinner's position in this array (0 for
	 * Select up to 3 for Both), not the text.
	 */
	private final String[] alertValues = {"Select","EMAIL","SMS","Both"};
	/**
	 * Menu titles; the index in this array matches the offset from Menu.FIRST used as the item id
	 * in onCreateOptionsMenu and onOptionsItemSelected.
	 */
	private final String[] options = {"SMS","Email","Call"};
	/**
	 * Parallel lists with one entry per form row, in row order: field type, label text and initial
	 * value. Row i of the built form comes from index i of each list.
	 */
	private List<String> fieldTypeList =  new ArrayList<String>();
	private List<String> fieldLabelValueList =  new ArrayList<String>();
	private List<String> fieldValueList =  new ArrayList<String>();
	/**
	 * Filled for business users only: the submit name of each row (a field name or custom[id]),
	 * kept index-aligned with the three lists above.
	 */
	private List<String> fieldValues =  new ArrayList<String>();
	/**
	 * Every EditText built for a text-type row, in row order; sendCallerDetails reads the tagged
	 * ones.
	 */
	private List<EditText> boxes = new ArrayList<EditText>();
	/**
	 * Filled for business users only: one options string and one selected value per checkbox,
	 * radio or dropdown field, in the order those fields appear; the view builder walks both with
	 * optionCounter.
	 */
	private List<String> optionsValueList = new ArrayList<String>();
	private List<String> selectedList = new ArrayList<String>();
	/**
	 * Holds the recorded_file value, which gets no row of its own; the conversation button plays
	 * it.
	 */
	private Map<String,String> recordedMap = new HashMap<String,String>();
	/**
	 * Index into optionsValueList and selectedList, advanced once per checkbox, radio or dropdown
	 * row; it is never reset, so the form can be built only once per activity.
	 */
	private int optionCounter = 0;
	/**
	 * Shared by the option-field branches; each branch sets it from its own options string before
	 * reading it.
	 */
	private boolean isMap = false;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// getExtras() must not be null, so the caller has to supply these extras.
		callId =  getIntent().getExtras().getString("call_id");
		reportType =  getIntent().getExtras().getString("report_type");
		number = getIntent().getExtras().getString("number");
		pagePosition = getIntent().getExtras().getInt("page_position");
		dataPrefs = getSharedPreferences("user_data",MODE_PRIVATE);
		email = dataPrefs.getString("email", "NA");
		isIndividualUser = dataPrefs.getBoolean("user_type", true);
		if(!isIndividualUser){
			bId = dataPrefs.getString("bid", "NA");
			eId = dataPrefs.getString("eid", "NA");
		}
		// The dialog stays up until CallDetailsTask.onPostExecute dismisses it, on success or on
		// failure.
		progressBar = new ProgressDialog(this);
		progressBar.setMessage("Fetching data from server...");
		progressBar.show();
		new CallDetailsTask().execute();
	}

	/**
	 * method to build call details view
	 * @return			view show the details of the call 
	 */
	public View getTrackReportView(String callId){

		// Kept in a field so setBackGround can swap its background later when the orientation
		// changes.
		mainLayout = new LinearLayout(this);
		mainLayout.setBackgroundResource(R.drawable.background_port);
		mainLayout.setOrientation(LinearLayout.VERTICAL);
		// Sizes below are given in dp and multiplied by density to get pixels; for example, 60dp
		// at density 2.0 makes a 120px top bar.
		float density = getResources().getDisplayMetrics().density;

		LinearLayout topBarLayout = new LinearLayout(this);
		topBarLayout.setBackgroundColor(getResources().getColor(R.color.top_bar_color));
		LayoutParams topBarLayoutLayoutParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, (int) (60 * density));
		topBarLayout.setGravity(Gravity.CENTER_VERTICAL);
		topBarLayout.setLayoutParams(topBarLayoutLayoutParams);

		/**title icon of the top bar*/
		ImageView topBarIcon = new ImageView(this);
		// A weight of 17 lets the icon take the width left after the back button, since it is the
		// only weighted child of the bar.
		LayoutParams topBarIconParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT,17.0f);
		topBarIconParams.rightMargin = (int) (25 * density);
		topBarIcon.setImageResource(R.drawable.title_icon);
		topBarIcon.setLayoutParams(topBarIconParams);

		Button backButton = new Button(this);
		backButton.setBackgroundResource(R.drawable.back_button_selector);
		backButton.setTextColor(getResources().getColor(R.color.white));
		backButton.setGravity(Gravity.CENTER);
		backButton.setTypeface(Typeface.DEFAULT_BOLD);
		backButton.setText(getResources().getString(R.string.back));
		backButton.setTextSize(17);
		int leftBackPadding = (int) (12 * density);
		int topBackPadding = (int) (5*density);
		int rightBackPadding = (int) (10 * density);
		int bottomBackPadding = (int) (5 * density);
		backButton.setPadding(leftBackPadding, topBackPadding, rightBackPadding, bottomBackPadding);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		topBarLayout.addView(backButton);
		topBarLayout.addView(topBarIcon);
		mainLayout.addView(topBarLayout);

		//scrollview
		ScrollView scrollView = new ScrollView(this);
		/**Main Child linearLayout to of All those Text View to be arranged Vertically*/
		final LinearLayout childLayout = new LinearLayout(this);
		childLayout.setOrientation(LinearLayout.VERTICAL);
		LayoutParams mainChildLayoutParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		childLayout.setLayoutParams(mainChildLayoutParams);
		// Rows go into childLayout, not mainLayout, so they scroll below the fixed top bar;
		// sendDetailsBusiness later reads them back from childLayout by index.
		scrollView.addView(childLayout);
		mainLayout.addView(scrollView);

		final CheckBox convertLead = new CheckBox(this);
		// The label offers conversion to a lead for Logs and Track and removal for Leads; other
		// report types hide the box, and its unchecked state is still passed on submit.
		if(reportType.equals("Logs") || reportType.equals("Track")){
			convertLead.setText(getResources().getString(R.string.conver_to_lead));
		}else if(reportType.equals("Leads")){
			convertLead.setText(getResources().getString(R.string.remove_lead));
		}else{
			convertLead.setVisibility(View.GONE);
		}

		convertLead.setTextColor(getResources().getColor(R.color.black));
		
		Button followUpButton = new Button(this);
		followUpButton.setText("Follow Up");
		// The visible display frame is measured once, when the view is built, and reused to size
		// every follow-up dialog to 95% of it, for example 950px of a 1000px-wide frame.
		final Rect rectangle = new Rect();
		Window window = getWindow();
		window.getDecorView().getWindowVisibleDisplayFrame(rectangle);
		followUpButton.setOnClickListener(new View.OnClickListener() {
			
			@SuppressWarnings("deprecation")
			@Override
			public void onClick(View v) {
				View view = LayoutInflater.from(CallDetailsActivity.this).inflate(R.layout.follow_up_dialog, null);
				view.setMinimumWidth((int)(rectangle.width() * .95f));
			    view.setMinimumHeight((int)(rectangle.height() * .95f));
				final DatePicker datePicker = (DatePicker)view.findViewById(R.id.datePicker);
				final TimePicker timePicker = (TimePicker)view.findViewById(R.id.timePicker);
				final Spinner spinner = (Spinner)view.findViewById(R.id.alertDropDown);
				ArrayAdapter<String> adapter = new ArrayAdapter<String>(CallDetailsActivity.this, android.R.layout.simple_spinner_item, alertValues);
				adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				spinner.setAdapter(adapter);
				final EditText remarkBox = (EditText)view.findViewById(R.id.remark_box);
				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(CallDetailsActivity.this);
				alertDialogBuilder.setTitle(getResources().getString(R.string.follow_up_title));
				alertDialogBuilder.setView(view);
				alertDialogBuilder.setCancelable(true);
				final AlertDialog alertDialog = alertDialogBuilder.create();
				// The cancel and submit buttons are looked up in the inflated layout and wired
				// after show(); they belong to the layout, not to the dialog builder.
				alertDialog.show();
				
				Button cancelButton = (Button)view.findViewById(R.id.cancel_button);
				cancelButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						alertDialog.dismiss();
					}
				});
				
				Button submitButton = (Button)view.findViewById(R.id.submit_button);
				submitButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Connectivity is checked at submit time; without it the dialog stays open
						// so the user can retry.
						if(VmcApplication.isConnectionAvailable(CallDetailsActivity.this)){
							int year = datePicker.getYear();
							// DatePicker months start at 0, so 1 is added. No zero padding is
							// applied, so the date and time go out as bare numbers, e.g. hour 9
							// and minute 7 give 9:7.
							int month = datePicker.getMonth() + 1;
							int day = datePicker.getDayOfMonth();
							Log.e("date", year+" "+month+" "+day);
							String dateValue = year+"-"+month+"-"+day;
							int hour = timePicker.getCurrentHour();
							int minute = timePicker.getCurrentMinute();
							String timeValue = hour+":"+minute;
							String followupDate = dateValue+" "+timeValue;
							String remark = remarkBox.getText().toString();
							String callIdOrNumber="";
							String callIdOrNumberValue = "";
							// The server base URL comes from preferences, with a placeholder
							// default; the endpoint path and the id key are appended below.
							String url = dataPrefs.getString("server", "https://server.example/");
							// Individual Logs records are keyed by call id and Leads records by
							// phone number; business records always use the call id.
							if(isIndividualUser){
								if(reportType.equals("Logs")){
									callIdOrNumber = "call_id";
									url += "app/addCallLog_followup";
									callIdOrNumberValue = callId;
								}else if(reportType.equals("Leads")){
									callIdOrNumber = "number";
									url += "app/addLead_followup";
									callIdOrNumberValue = number;
								}	
							}else{
								callIdOrNumber = "call_id";
								url += "app1/add_followup";
								callIdOrNumberValue = callId;
							}
							// The alert choice is sent as its spinner index in string form, e.g.
							// "2" for SMS.
							new UploadFollowupDetails(CallDetailsActivity.this).execute(url,email,callIdOrNumber,callIdOrNumberValue,remark,
									String.valueOf(spinner.getSelectedItemPosition()),followupDate,isIndividualUser,reportType);
							alertDialog.dismiss();
						}else{
							Toast.makeText(CallDetailsActivity.this, "Internet connection not available",Toast.LENGTH_LONG).show();
						}
						
					}
				});
			}
		});
		
		
		final Button recordedButton = new Button(this);
		LayoutParams recordedButtonParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		recordedButton.setText(getResources().getString(R.string.conversation));
		recordedButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(VmcApplication.isConnectionAvailable(CallDetailsActivity.this)){
					// The first row's value is taken as the call status, and only the exact text
					// Missed blocks playback; the field list must therefore have at least one
					// entry.
					if(fieldValueList.get(0).equals("Missed")){
						Toast.makeText(CallDetailsActivity.this, "This is a missed call, so no recorded file available...", Toast.LENGTH_LONG).show();
					}else{
						
						
						// The button is disabled during playback so a second player cannot be
						// started; both the stop button and completion enable it again.
						recordedButton.setClickable(false);
						final MediaPlayer player = new MediaPlayer();
						View view = LayoutInflater.from(CallDetailsActivity.this).inflate(R.layout.audio_playing_view, null);
						AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(CallDetailsActivity.this);
						alertDialogBuilder.setTitle("Playing conversation...");
						alertDialogBuilder.setView(view);
						alertDialogBuilder.setCancelable(true);
						final AlertDialog alertDialog = alertDialogBuilder.create();
						alertDialog.show();
						final ProgressBar progressBar = (ProgressBar)view.findViewById(R.id.audio_progress);
						progressBar.setProgress(0);
						// A timer thread polls the player every 250 ms to move the progress bar;
						// the bar's maximum is set to the duration once the player is prepared.
						final Timer timer = new Timer();
						TimerTask timerTask = new TimerTask() {	
							@Override
							public void run() {
								progressBar.setProgress(player.getCurrentPosition());
								
							}
						};
						timer.schedule(timerTask, 0,250);
						Button stopButton = (Button)view.findViewById(R.id.stop_button);
						stopButton.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								// The timer is cancelled first so it stops polling the player that
								// is released below.
								timer.cancel();
								alertDialog.cancel();
								player.stop();
								player.release();
								recordedButton.setClickable(true);
							}
						});
						try {
							player.setAudioStreamType(AudioManager.STREAM_MUSIC );
							Log.e("recorded url: ", "u: "+recordedMap.get("recorded_file")+" d: "+player.getDuration());
							player.setDataSource(recordedMap.get("recorded_file"));
							// prepare() is the synchronous form, so it returns only when the
							// recorded source is ready; start and getDuration rely on that.
							player.prepare();
							player.start();
							progressBar.setMax(player.getDuration());
							player.setOnCompletionListener(new OnCompletionListener() {
								
								@Override
								public void onCompletion(MediaPlayer mp) {
									timer.cancel();
									alertDialog.cancel();
									player.stop();
									player.release();
									recordedButton.setClickable(true);
								}
							});
						} catch (Exception e) {
							e.printStackTrace();
						}
						
					}
					
				}else{
					Toast.makeText(CallDetailsActivity.this, "Internet connection not available", Toast.LENGTH_LONG).show();
				}
			}
		});


		// Builds one row per fieldTypeList entry: a label from fieldLabelValueList plus a value
		// view chosen by field type; an unknown type gives a row with only the label.
		for(int i=0;i<fieldTypeList.size();i++){
			/**outer child linearlayout*/
			LinearLayout rowLayout = new LinearLayout(this);
			rowLayout.setOrientation(LinearLayout.HORIZONTAL);
			LayoutParams childLayoutParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			childLayoutParams.setMargins(0,(int)(5*density), 0, (int)(5*density));
			rowLayout.setLayoutParams(childLayoutParams);
			rowLayout.setGravity(Gravity.CENTER_VERTICAL);
			rowLayout.setWeightSum(1f);

			/**left label textView dynamically*/
			LayoutParams leftLabelParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			leftLabelParams.leftMargin = 5;
			TextView leftLabel = new TextView(this);
			String labelValue = fieldLabelValueList.get(i)+" : ";
			leftLabel.setTextAppearance(getApplicationContext(),R.style.LeftLabelStyle);
			leftLabel.setText(labelValue);
			leftLabel.setGravity(Gravity.RIGHT);
			leftLabel.setTextColor(getResources().getColor(R.color.black));
			leftLabel.setLayoutParams(leftLabelParams);
			/**Right value view dynamically*/
			LayoutParams rightViewParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			rightViewParams.rightMargin = 5;
			View valueView = null;
			String fieldType = fieldTypeList.get(i);
			// The type checks are separate ifs rather than else-ifs, but each type string matches
			// only one of them.
			if(fieldType.equals("label")){
				valueView = new TextView(this);
				((TextView) valueView).setText(fieldValueList.get(i));
				((TextView)valueView).setTextColor(getResources().getColor(R.color.black));
				valueView.setLayoutParams(rightViewParams);
			}
			if(fieldType.equals("text")){
				valueView = new EditText(this);
				((EditText)valueView).setTextColor(getResources().getColor(R.color.black));
				((EditText) valueView).setText(fieldValueList.get(i));
				valueView.setBackgroundResource(R.drawable.edit_text_background);
				valueView.setLayoutParams(rightViewParams);
				// Tags 1, 2 and 3 mark the name, email and source boxes by their label text;
				// sendCallerDetails finds them by these tags, and boxes with other labels stay
				// untagged.
				if(fieldLabelValueList.get(i).equals("name")){
					valueView.setTag(1);
				}else if(fieldLabelValueList.get(i).equals("email")){
					valueView.setTag(2);
				}else if(fieldLabelValueList.get(i).equals("source")){
					valueView.setTag(3);
				}
				boxes.add((EditText)valueView);
			
			}
			// Text areas get no initial value and are not added to boxes; each is laid out with 5
			// lines in a 60dp-high box.
			if(fieldType.equals("textarea")){
				rightViewParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, (int)(60*density));
				rightViewParams.rightMargin = 5;
				valueView = new EditText(this);
				((EditText)valueView).setLines(5);
				((EditText)valueView).setSingleLine(false);
				((EditText)valueView).setTextColor(getResources().getColor(R.color.black));
				valueView.setBackgroundResource(R.drawable.edit_text_background);
				valueView.setLayoutParams(rightViewParams);
				
			}
			/**
			 * Builds a row of checkboxes for a checkbox field;
			 * options holding "|" are read as key|value pairs
			 */
			if(fieldType.equals("checkbox")){
				// Reads this field's selected value and options at optionCounter; both lists must
				// hold an entry for every option-type row built so far, and only the business
				// fetch fills them.
				String selectedText = selectedList.get(optionCounter);
				Map<String,String> optionsMap = new HashMap<String,String>();
				List<String> optionsList = new ArrayList<String>();
				String optionString = optionsValueList.get(optionCounter);
				// Options are separated by newlines. If any contains |, each line is split into
				// key and value and only the key becomes a label, e.g. "r|Red" labels the box r.
				// Keys go into a HashMap, so duplicate keys collapse into one box and box order
				// follows the map, not the options string.
				if(optionString.contains("|")){
					String[] checkLines = optionString.split("\n");
					for(String str:checkLines){
						String[] optionKeyValues = str.split("\\|");
						if(optionKeyValues.length == 1){
							optionsMap.put(optionKeyValues[0],"");
						}else{
							optionsMap.put(optionKeyValues[0],optionKeyValues[1]);
						}
					}
					isMap = true;
				}else{
					String[] checkOptions = optionString.split("\n");
					for(String str:checkOptions){
						optionsList.add(str);
					}
					isMap = false;
				}
				optionCounter += 1;
				LayoutParams checkBoxParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, (int) (30*density));
				valueView = new LinearLayout(this);
				valueView.setLayoutParams(rightViewParams);
				Set<String> set  = new HashSet<String>();
				int numberOfCheckbox = 0;
				// In map mode the key set's iterator supplies the labels; otherwise the list is
				// read by index.
				if(isMap){
					set = optionsMap.keySet();
					numberOfCheckbox = optionsMap.size();
				}else{
					numberOfCheckbox = optionsList.size();
				}
				Iterator<String> iterator = set.iterator();
				for(int j=0;j<numberOfCheckbox;j++){
					CheckBox checkBox = new CheckBox(this);
					String checkBoxText = null;
					if(isMap){
						checkBoxText = iterator.next();
					}else{
						checkBoxText = optionsList.get(j);
					}
					checkBox.setText(checkBoxText);
					// The stored value lists the checked options between commas: "Red,Blue" checks
					// the "Red" and the "Blue" box, and not a "Re" box.
					checkBox.setChecked(Arrays.asList(selectedText.split(",")).contains(checkBoxText));
					checkBox.setTextColor(getResources().getColor(R.color.black));
					checkBox.setLayoutParams(checkBoxParams);
					((LinearLayout)valueView).addView(checkBox);
					// The listener only logs newly checked boxes; sendDetailsBusiness reads the
					// checked state directly from the views.
					checkBox.setOnCheckedChangeListener(new OnCheckedChangeListener() {
						@Override
						public void onCheckedChanged(CompoundButton selectedCheckBox,boolean isChecked) {
							if(isChecked){
								Log.e("values", "C: "+selectedCheckBox.getText().toString());
							}
						}
					});
				}
			}
			/**
			 * Builds a radio group for a radio field;
			 * options holding "|" are read as key|value pairs
			 */
			if(fieldType.equals("radio")){
				// Uses the same option parsing as the checkbox branch, with one radio button per
				// option inside a horizontal RadioGroup.
				String selectedText = selectedList.get(optionCounter);
				Map<String,String> optionsMap = new HashMap<String,String>();
				List<String> optionsList = new ArrayList<String>();
				String optionString = optionsValueList.get(optionCounter);
				if(optionString.contains("|")){
					String[] radioOptions = optionString.split("\n");
					for(String str:radioOptions){
						String[] optionKeyValues = str.split("\\|");
						if(optionKeyValues.length == 1){
							optionsMap.put(optionKeyValues[0],"");
						}else{
							optionsMap.put(optionKeyValues[0],optionKeyValues[1]);
						}
					}
					isMap = true;
				}else{
					String[] radioLines = optionString.split("\n");
					for(String str:radioLines){
						optionsList.add(str);
					}
					isMap = false;
				}
				optionCounter += 1;
				// The RadioGroup is wrapped in a LinearLayout; sendDetailsBusiness looks for the
				// group one level inside that wrapper.
				valueView = new LinearLayout(this);
				valueView.setLayoutParams(rightViewParams);
				RadioGroup rg = new RadioGroup(this);
				rg.setOrientation(RadioGroup.HORIZONTAL);
				Set<String> set  = new HashSet<String>();
				int numberOfRadioButton = 0;
				if(isMap){
					set = optionsMap.keySet();
					numberOfRadioButton = optionsMap.size();
				}else{
					numberOfRadioButton = optionsList.size();
				}
				// The buttons are also kept in rbs so the default can be set once all of them are
				// in the group.
				RadioButton[] rbs = new RadioButton[numberOfRadioButton];
				Iterator<String> iterator = set.iterator();
				for(int j=0;j<numberOfRadioButton;j++){
					String radioButtonText = null;
					if(isMap){
						radioButtonText = iterator.next();
					}else{
						radioButtonText = optionsList.get(j);
					}
					RadioButton rb = new RadioButton(this);
					rb.setText(radioButtonText);
					rb.setTextColor(getResources().getColor(R.color.black));
					rg.addView(rb);
					rbs[j] = rb;
					rb.setOnCheckedChangeListener(new OnCheckedChangeListener() {
						@Override
						public void onCheckedChanged(CompoundButton selectedCheckBox,boolean isChecked) {
							if(isChecked){
								Log.e("values", "C: "+selectedCheckBox.getText().toString());
							}
						}
					});
				}
				/**to set the default selected radiobuttons*/
				for(int k=0;k<rbs.length;k++){
					String radioButtonText = rbs[k].getText().toString();
					// A button is checked only when its text equals the selected value exactly;
					// with no match, none is checked.
					rbs[k].setChecked(selectedText.equals(radioButtonText));
				}
				((LinearLayout)valueView).addView(rg);
			}



			/**
			 * Builds a spinner for a dropdown field;
			 * options holding "|" are read as key|value pairs
			 */
			if(fieldType.equals("dropdown")){
				// Position 0 is the fallback when no option matches the selected value.
				int selectedPosition = 0;
				String selectedText = selectedList.get(optionCounter);
				Map<String,String> optionsMap = new HashMap<String,String>();
				String [] values = null;
				String optionString = optionsValueList.get(optionCounter);
				if(optionString.contains("|")){
					String[] dropdownLines = optionString.split("\n");
					for(String str:dropdownLines){
						String[] optionKeyValues = str.split("\\|");
						if(optionKeyValues.length == 1){
							optionsMap.put(optionKeyValues[0],"");
						}else{
							optionsMap.put(optionKeyValues[0],optionKeyValues[1]);
						}
					}
					isMap = true;
				}else{
					// Without |, options keep their order and their duplicates.
					values = optionString.split("\n");
					isMap = false;
				}
				optionCounter += 1;
				Set<String> set  = new HashSet<String>();
				if(isMap){
					set = optionsMap.keySet();
				}
				Iterator<String> iterator = set.iterator();
				// Builds the spinner's array and records where the selected value lands; a later
				// match overwrites an earlier one, so the last match wins. For example, options A,
				// B, C with B selected give position 1.
				if(isMap){
					values = new String[optionsMap.size()];
					int k = 0;
					for(;iterator.hasNext();){
						String str = iterator.next();
						if(str.equals(selectedText)){
							selectedPosition = k;
						}
						values[k++] = str;
					}
				}else{
					for(int k=0;k<values.length;k++){
						if(values[k].equals(selectedText)){
							selectedPosition = k;
						}
					}
				}
				// Spinner is not a LinearLayout, so sendDetailsBusiness reaches it through its own
				// branch.
				valueView = new Spinner(this);
				valueView.setBackgroundColor(Color.TRANSPARENT);
				valueView.setLayoutParams(rightViewParams);
				valueView.setPadding(1, 1, 1, 1);
				ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<String>(this, R.layout.form_dropdown_item,values);
				spinnerAdapter.setDropDownViewResource(R.layout.form_dropdown_item);
				((Spinner)valueView).setAdapter(spinnerAdapter);
				((Spinner)valueView).setSelection(selectedPosition);
				((Spinner)valueView).setOnItemSelectedListener(new OnItemSelectedListener() {
					@Override
					public void onItemSelected(AdapterView<?> adapter, View selectedView,int position, long id) {
						// On each selection, the chosen item view gets the normal drop-down
						// background.
						selectedView.setBackgroundResource(R.drawable.drop_down_back_normal);
					}
					@Override
					public void onNothingSelected(AdapterView<?> adapter) {
					}
				});
			}
			// Image rows show a fixed drawable and carry no value on submit.
			if(fieldType.equals("imageview")){
				LayoutParams imageViewParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				valueView = new ImageView(this);
				valueView.setBackgroundResource(R.drawable.alerts);
				valueView.setLayoutParams(imageViewParams);
			}
			
			rowLayout.addView(leftLabel);
			// Rows without a value view still get their label, which keeps row indexes aligned
			// with the field lists.
			if(valueView!=null)
				rowLayout.addView(valueView);
			childLayout.addView(rowLayout);
		}

		/**Button's Horizontal Layout to contains Submit and cancel Button*/
		LinearLayout buttonLayout = new LinearLayout(this);
		LayoutParams buttonLayoutParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		buttonLayoutParams.setMargins(0, 15, 0, 10);
		buttonLayout.setLayoutParams(buttonLayoutParams);
		buttonLayout.setGravity(Gravity.CENTER_HORIZONTAL);

		//submit buttton
		Button submitButton = new Button(this);
		submitButton.setText(getResources().getString(R.string.submit));
		submitButton.setTextSize(17);
		submitButton.setTextColor(getResources().getColor(R.color.white));
		submitButton.setTypeface(Typeface.DEFAULT_BOLD);
		submitButton.setBackgroundResource(R.drawable.button_selector);
		int padding = (int) (8*density);
		int rightPadding = (int) (12*density);
		submitButton.setPadding(padding, padding, rightPadding, padding);
		submitButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Chooses the submit path by account type; both paths read the edited values from
				// the views at click time.
				if(VmcApplication.isConnectionAvailable(CallDetailsActivity.this)){
					if(isIndividualUser){
						sendCallerDetails(childLayout,convertLead.isChecked());
					}else{
						sendDetailsBusiness(childLayout, convertLead.isChecked());
					}

				}else{
					Toast.makeText(CallDetailsActivity.this, "Internet connection not available",Toast.LENGTH_LONG).show();
				}
			}
		});


		//cancel button
		Button cancelButton = new Button(this);
		cancelButton.setText(getResources().getString(R.string.cancel));
		cancelButton.setTextSize(17);
		cancelButton.setTextColor(getResources().getColor(R.color.white));
		cancelButton.setTypeface(Typeface.DEFAULT_BOLD);
		cancelButton.setBackgroundResource(R.drawable.button_selector);
		cancelButton.setPadding(padding, padding, padding, padding);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		// This row and the ones after it are added after all field rows, so the first
		// fieldTypeList.size() children of childLayout are the field rows.
		LinearLayout followUpAndRecordingLayout = new LinearLayout(CallDetailsActivity.this);
		// No recording is offered for Leads, X and IVRS records.
		if(reportType.equals("Leads") || reportType.equals("X") || reportType.equals("IVRS")){
			recordedButton.setVisibility(View.GONE);
		}
		
		
		followUpAndRecordingLayout.addView(followUpButton,recordedButtonParams);
		followUpAndRecordingLayout.addView(recordedButton,recordedButtonParams);
		childLayout.addView(followUpAndRecordingLayout);
		
		childLayout.addView(convertLead);
		buttonLayout.addView(submitButton);
		buttonLayout.addView(cancelButton);
		childLayout.addView(buttonLayout);
		// The background is set here to match the current orientation; onConfigurationChanged
		// keeps it in step afterwards.
		int orientation = getResources().getConfiguration().orientation;
		setBackGround(orientation);
		return mainLayout;
	}


	
	/**
	 * Picks name, email and source from the tagged text boxes and starts ConvertLeadTask with
	 * them, the record's number, the report type, the checkbox as 1 or 0, and the list position.
	 * Name and caller email stay null and source stays empty when no box carries the tag; with
	 * repeated tags, the last box wins.
	 */
	public void sendCallerDetails(LinearLayout childLayout,boolean checked){
		String name = null,source = "",callerEmail = null;
		for(int i=0;i<boxes.size();i++){
			int tagValue;
			// Untagged boxes map to 0 and fall through to the default case.
			if(boxes.get(i).getTag() != null){
				tagValue = (Integer) boxes.get(i).getTag();
			}else{
				tagValue = 0;
			}
			switch(tagValue){
			case 1:
				name = boxes.get(i).getText().toString();
				break;
			case 2:
				callerEmail = boxes.get(i).getText().toString();
				break;
			case 3:
				source = boxes.get(i).getText().toString();
				break;
			default:
				break;
			}
		}
		new ConvertLeadTask(this).execute(email,name,callerEmail,number,source,reportType,checked?1:0,pagePosition);
	}

	/**
	 * Collects the edited form values and sends them to the server for the current record
	 * @param layout			layout holding one row per form field
	 * @param updateReport		whether the convert/remove lead box is checked
	 */
	public void sendDetailsBusiness(LinearLayout layout,boolean updateReport){

		// eid and callid are put in first, so a field whose submit name is eid or callid would
		// overwrite them.
		Map<String,String> businessValuesMap = new HashMap<String,String>();
		businessValuesMap.put("eid",eId);
		businessValuesMap.put("callid", callId);
		int fieldCounter = 0;
		// Row i of the layout is paired with fieldValues entry i, and fieldCounter equals i on
		// every pass. This holds because the field rows are childLayout's first children and
		// fieldValues has one name per row.
		for(int i=0;i<fieldValues.size();i++){
			View rowView = layout.getChildAt(i);//getting the forms each row
			for(int j=1;j<((LinearLayout)rowView).getChildCount();j++){//child 0 is the label, the rest are the value views
				String value,key;
				View childView = ((LinearLayout)rowView).getChildAt(j);
				// Text and textarea boxes send their text under the plain field name; label rows
				// are plain TextViews and send nothing.
				if(childView instanceof EditText){//check if the field is text type
					if(((EditText)childView).getText().toString().equals("")){//the value of the editable field
						value = "" ;
					}else{
						value = ((EditText)childView).getText().toString();	
					}
					key = fieldValues.get(fieldCounter);
					businessValuesMap.put(key,value);
				}else if(childView instanceof LinearLayout){//a radio group or a row of checkboxes
					for(int m=0;m<((LinearLayout)childView).getChildCount();m++){//traversing the children to find the checked values
						View innerElement  = ((LinearLayout)childView).getChildAt(m);
						if(innerElement instanceof RadioGroup){
							// Each checked option is sent under the field name plus its index,
							// e.g. a checked third option Blue of custom[7] is sent as
							// custom[7][2]=Blue.
							for(int k=0;k<((RadioGroup)innerElement).getChildCount();k++){
								if(((RadioButton)((RadioGroup)innerElement).getChildAt(k)).isChecked()){
									value = ((RadioButton)((RadioGroup)innerElement).getChildAt(k)).getText().toString();
									if(fieldValues.get(fieldCounter).contains("custom")){
										key = fieldValues.get(fieldCounter)+"["+k+"]";
									}else{
										key = fieldValues.get(fieldCounter)+"["+k+"]";
									}
									businessValuesMap.put(key,value);
								}
							}
						}else if(innerElement instanceof CheckBox){
							// Every checked box adds its own indexed key, so several checked boxes
							// in one field give several entries.
							if(((CheckBox)innerElement).isChecked()){
								value = ((CheckBox)innerElement).getText().toString();
								if(fieldValues.get(fieldCounter).contains("custom")){
									key = fieldValues.get(fieldCounter)+"["+m+"]";
								}else{
									key = fieldValues.get(fieldCounter)+"["+m+"]";
								}
								businessValuesMap.put(key,value);
							}
						}
					}
				}else if(childView instanceof Spinner){
					// The dropdown sends its selected text under the name plus the selected
					// position, e.g. status[1] for the second item.
					value = ((Spinner)childView).getSelectedItem().toString();
					if(fieldValues.get(fieldCounter).contains("custom")){
						key = fieldValues.get(fieldCounter)+"["+(((Spinner)childView).getSelectedItemPosition())+"]";
					}else{
						key = fieldValues.get(fieldCounter)+"["+(((Spinner)childView).getSelectedItemPosition())+"]";
					}
					businessValuesMap.put(key,value);
				}
			}
			fieldCounter++;
		}
		// The map and the ids go to ConvertLeadTaskBusiness together with the list position and
		// the checkbox as 1 or 0.
		new ConvertLeadTaskBusiness(this).execute(businessValuesMap,eId,bId,callId,pagePosition,updateReport?1:0,reportType);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Item ids Menu.FIRST to Menu.FIRST+2 are the ones matched in onOptionsItemSelected.
		menu.add(Menu.FIRST, Menu.FIRST, Menu.FIRST, options[0]).setIcon(R.drawable.option_menu_sms);
		menu.add(Menu.FIRST, Menu.FIRST+1, Menu.FIRST+1, options[1]).setIcon(R.drawable.option_menu_mail);
		menu.add(Menu.FIRST, Menu.FIRST+2, Menu.FIRST+2, options[2]).setIcon(R.drawable.option_menu_call);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()){
		case Menu.FIRST:
			Toast.makeText(getApplicationContext(), "Loading SMS Panel...", Toast.LENGTH_SHORT).show();
			// Opens the messaging app addressed to the record's number.
			Intent smsIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("sms:"+number));
			startActivity(smsIntent);
			break;
		case Menu.FIRST+1:
			// The address comes from the row whose label is exactly email; without such a row, or
			// when its value is N/A, no mail app is opened. The local email variable shadows the
			// user's email field.
			int index  = fieldLabelValueList.indexOf("email");
			String email = index >= 0 ? fieldValueList.get(index) : "N/A";
			if(!email.equals("N/A")){
				Toast.makeText(getApplicationContext(), "Loading Email Panel...", Toast.LENGTH_SHORT).show();
				Intent mailIntent = new Intent(Intent.ACTION_SEND);
				String[] recipients = {email};
				mailIntent.putExtra(Intent.EXTRA_EMAIL,recipients);
				// The message/rfc822 type asks for apps that handle email messages.
				mailIntent.setType("message/rfc822");
				startActivity(mailIntent);
			}else{
				Toast.makeText(CallDetailsActivity.this , "Email is not available", Toast.LENGTH_SHORT).show();
			}
			break;
		case Menu.FIRST+2:
			Toast.makeText(getApplicationContext(), "Loading Dialer Panel...", Toast.LENGTH_SHORT).show();
			// ACTION_CALL places the call directly instead of only opening the dialer, which
			// Android allows only with the call permission.
			Intent callIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:"+number));
			startActivity(callIntent);
			break;
		default:
			// Unknown ids are left to the default handling.
			return super.onOptionsItemSelected(item);
		}
		return true;
	}
	
	//make changes on configuration (orientation) changed
		@Override
		public void onConfigurationChanged(Configuration newConfig) {
			super.onConfigurationChanged(newConfig);
			// This runs only when the activity is kept across the change, so only the background
			// is updated and the built form and its edits stay in place.
			setBackGround(newConfig.orientation);
		}
		
		/**
		 * method to set background image according to orientation
		 * @param orientation
		 */
		public void setBackGround(int orientation){
			// Any orientation other than portrait, including undefined, uses the landscape image.
			if(orientation == Configuration.ORIENTATION_PORTRAIT){
				mainLayout.setBackgroundResource(R.drawable.background_port);
			}else{
				mainLayout.setBackgroundResource(R.drawable.background_land);
			}
		}

	/**
	 * Fetches the record and its form definition on a background thread and fills the activity's
	 * field lists; onPostExecute then builds the form on the UI thread. The lists are written in
	 * doInBackground and read only after it finishes.
	 */
	class CallDetailsTask extends AsyncTask<String, String, String> {
		private JSONObject callJsonObject;
		/**
		 * Stays null unless the fieldset was parsed, so onPostExecute uses it as the success flag.
		 */
		private JSONArray formJsonArray;

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// A failed fetch leaves no form to show or submit: the user is told and the screen
			// closes.
			if(formJsonArray == null){
				progressBar.dismiss();
				Toast.makeText(CallDetailsActivity.this, "Unable to fetch data from server...", Toast.LENGTH_LONG).show();
				finish();
				return;
			}
			// Building the form only here means the field lists are complete before any row is
			// made.
			View view = getTrackReportView(callId);
			setContentView(view);
			progressBar.dismiss();
		}


		@Override
		protected String doInBackground(String... values) {
			String url = dataPrefs.getString("server","https://server.example/");
			publishProgress("Fetching data from server...");
			HttpClient httpclient = new DefaultHttpClient();
			try{
				String actionUrl = null;
				List<NameValuePair> nameValuePair = new ArrayList<NameValuePair>();
				Log.e("report type",reportType);
				// Endpoint and id key depend on report type: Logs uses call_id for individual
				// users and id for business users; Leads uses the number for individual users and
				// the id for business users; Track, IVRS and X use app1 paths with id.
				if(reportType.equals("Logs")){
					if(isIndividualUser){
						actionUrl = url + "app/edit_call_log";
					}else{
						actionUrl = url + "app1/edit_call_log";
					}
					nameValuePair.add(new BasicNameValuePair(isIndividualUser?"call_id":"id", callId));
				}else if(reportType.equals("Leads")){
					if(isIndividualUser){
						actionUrl = url + "app/edit_lead";
						nameValuePair.add(new BasicNameValuePair("number", number));
					}else{
						actionUrl = url + "app1/edit_lead";
						nameValuePair.add(new BasicNameValuePair("id", callId));
					}
				}else if(reportType.equals("Track")){
					actionUrl = url + "app1/edit_call";
					nameValuePair.add(new BasicNameValuePair("id",callId));
				}else if(reportType.equals("IVRS")){
					actionUrl = url + "app1/edit_ivrs";
					nameValuePair.add(new BasicNameValuePair("id",callId));
				}else if(reportType.equals("X")){
					actionUrl = url + "app1/edit_pbx";
					nameValuePair.add(new BasicNameValuePair("id",callId));
				}


				// Business requests also carry bid and eid, and every request carries the user's
				// email.
				if(!isIndividualUser){
					nameValuePair.add(new BasicNameValuePair("bid", bId));
					nameValuePair.add(new BasicNameValuePair("eid", eId));
				}
				Log.e("url: ",actionUrl);
				HttpPost httppost = new HttpPost(actionUrl);
				nameValuePair.add(new BasicNameValuePair("email", email));
				httppost.setEntity(new UrlEncodedFormEntity(nameValuePair));
				HttpResponse response = httpclient.execute(httppost);
				HttpEntity  entity = response.getEntity();
				BufferedReader in = new BufferedReader(new InputStreamReader(entity.getContent()));
				StringBuffer sb = new StringBuffer("");
				String line = "";
				// Lines are joined again with the platform separator, which the JSON parser treats
				// as whitespace.
				String NL = System.getProperty("line.separator");
				while ((line = in.readLine()) != null) {
					sb.append(line + NL);
				}
				String page = sb.toString();
				Log.e("page", page);
				JSONObject json = new JSONObject(page);
				Log.e("json", json.toString());

				// Individual replies hold the record under call_log; each form field takes its
				// value from the record by field name, and its label is the raw field name.
				if(isIndividualUser){
					callJsonObject  = json.getJSONObject("call_log");
					final JSONObject jsonObject = json.getJSONObject("fieldset");
					formJsonArray = jsonObject.getJSONArray("form_fields");
					if(formJsonArray.length() != 0){
						for(int i=0;i<formJsonArray.length();i++){
							JSONObject fieldObject = formJsonArray.getJSONObject(i);
							String fieldName = fieldObject.optString("fieldname");
							String fieldType = fieldObject.optString("fieldtype");
							String fieldValue = callJsonObject.optString(fieldName);

							// recorded_file is kept aside for playback instead of becoming a row.
							if(!fieldName.equals("recorded_file")){
								fieldTypeList.add(fieldType);
								fieldValueList.add(fieldValue);
								fieldLabelValueList.add(fieldName);
							}else{
								recordedMap.put(fieldName, fieldValue);
							}
						}
					}
				}else{
					if(!isIndividualUser){
						// Business replies hold the record under itemDetail, and labels come from
						// customlabel.
						callJsonObject = json.getJSONObject("itemDetail");
						final JSONObject jsonObject = json.getJSONObject("fieldset");
						formJsonArray = jsonObject.getJSONArray("form_fields");
						for(int i=0;i<formJsonArray.length();i++){
							JSONObject fieldObject = formJsonArray.getJSONObject(i);
							String fieldValue = "";
							String fieldName = "";
							String customLabel = "";
							String fieldType = fieldObject.optString("fieldtype");
							// For option fields, type s reads the record by fieldname and type c
							// by custom[fieldid]; in both cases an empty record value falls back
							// to defaultvalue. For example, fieldid 12 reads custom[12].
							if(fieldType.equals("radio") || fieldType.equals("dropdown") || fieldType.equals("checkbox")){
								String type = fieldObject.optString("type");
								if(type.equals("s")){
									fieldName = fieldObject.optString("fieldname");
									String selectedValue;
									if(callJsonObject.optString(fieldName).isEmpty()){
										selectedValue = fieldObject.optString("defaultvalue");
									}else{
										selectedValue = callJsonObject.optString(fieldName);
									}
									selectedList.add(selectedValue);
									String optionString = fieldObject.optString("options");
									optionsValueList.add(optionString);
									customLabel = fieldObject.optString("customlabel");
								}else if(type.equals("c")){
									String fieldId = fieldObject.optString("fieldid");
									String selectedValue;
									if(callJsonObject.optString("custom["+fieldId+"]").isEmpty()){
										selectedValue = fieldObject.optString("defaultvalue");
									}else{
										selectedValue = callJsonObject.optString("custom["+fieldId+"]");
									}
									
									selectedList.add(selectedValue);
									String optionString = fieldObject.optString("options");
									optionsValueList.add(optionString);
									customLabel = fieldObject.optString("customlabel");
									fieldName = "custom["+fieldId+"]";
								}
							}else if(fieldType.equals("text") || fieldType.equals("textarea") || fieldType.equals("label")){
								String type = fieldObject.optString("type");
								fieldName = fieldObject.optString("fieldname");
								fieldValue = callJsonObject.optString(fieldName);
								customLabel = fieldObject.optString("customlabel");
								if(type.equals("c")){
									String fieldId = fieldObject.optString("fieldid");
									fieldName = "custom["+fieldId+"]";
									if(callJsonObject.optString(fieldName).isEmpty()){
										fieldValue = fieldObject.optString("defaultvalue");
									}else{
										fieldValue = callJsonObject.optString(fieldName);
									}
								}
							}
							
							// fieldValues gets a name for each row, and none for the recorded_file
							// field, which has no row, so sendDetailsBusiness reads row i under name i.
							if(!fieldName.equals("recorded_file")){
								fieldTypeList.add(fieldType);
								fieldValueList.add(fieldValue);
								fieldLabelValueList.add(customLabel);
								fieldValues.add(fieldName);
							}else{
								recordedMap.put(fieldName, fieldValue);
							}
						}
					}
				}
			}catch (ClientProtocolException e) {
				e.printStackTrace();
			}catch(UnsupportedEncodingException e) {
				e.printStackTrace();
			}catch (IOException e) {
				e.printStackTrace();
			}catch (JSONException e) {
				e.printStackTrace();
			}catch(Exception e){
				e.printStackTrace();
			}finally{
				// The client's connections are shut down whether or not the request succeeded.
				httpclient.getConnectionManager().shutdown();
			}
			// The result is unused; success is judged by formJsonArray.
			return null;
		}


		@Override
		protected void onProgressUpdate(String... values) {
			// The message published in doInBackground is not shown; the dialog keeps the text set
			// in onCreate.
			super.onProgressUpdate(values);
		}
	}
}

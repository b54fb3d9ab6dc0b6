/*
 * Signs a user in, or skips past sign-in when the user_data preferences already hold an email and
 * password. For a stored login it copies the saved server into VmcApplication.URL or BUSINESS_URL,
 * chosen by user type, and opens FollowUpScreen. Otherwise the submit button checks connectivity
 * and the email pattern, normalises the server text and hands the credentials to the login upload
 * task. The register link opens RegistrationScreen.
 */
package com.elsafen.mcube.view;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.elsafen.application.user.VmcApplication;
import com.elsafen.mcube.R;
import com.elsafen.recieverandtasks.UploadOtpLoginDetails;

import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LoginScreen extends Activity {
	private LinearLayout totalLayout;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SharedPreferences dataPrefs = getSharedPreferences("user_data", MODE_PRIVATE);
		// Both keys must be present. A missing user_type counts as an individual account, which
		// decides which static URL receives the saved server.
		if (dataPrefs.contains("email") && dataPrefs.contains("password")) {
			boolean isIndividual = dataPrefs.getBoolean("user_type", true);
			if(isIndividual) {
				VmcApplication.URL = dataPrefs.getString("server", "http://service.example/calltrack/");
			} else {
				VmcApplication.BUSINESS_URL = dataPrefs.getString("server", "http://qa.service.example/");
			}
			Intent loginIntent = new Intent(LoginScreen.this, FollowUpScreen.class);
			// page_position 0 is passed for FollowUpScreen to read.
			loginIntent.putExtra("page_position", 0);
	        startActivity(loginIntent);   
	        finish();
		}
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.login_screen);
		totalLayout = (LinearLayout) findViewById(R.id.parent_layout);
		final EditText userName = (EditText) findViewById(R.id.user_name);
		final EditText password = (EditText) findViewById(R.id.password);
		final EditText server = (EditText) findViewById(R.id.server);
		
		Button cancelButton = (Button) findViewById(R.id.cancel_button);
		cancelButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {	
				finish();
			}
		});
		
		Button submitButton = (Button) findViewById(R.id.submit_button);
		submitButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (VmcApplication.isConnectionAvailable(LoginScreen.this)) {
					if (isEmailValid(userName.getText().toString())) {
						String serverText;
						if (!server.getText().toString().contains("http")) {
							serverText = "https://" + server.getText().toString();
						} else {
							serverText = server.getText().toString();
						}
						// The argument order matters to the task: a flag, the username, an empty
						// string, the password, then the server. The username is sent untrimmed
						// even though the email check trims it.
						new UploadOtpLoginDetails(LoginScreen.this).execute(true, userName.getText()
								.toString(), "", password.getText().toString(), serverText);
					} else {
						Toast.makeText(LoginScreen.this, "email is not correctly entered",
								Toast.LENGTH_SHORT).show();
					}
				} else {
					Toast.makeText(LoginScreen.this, "Internet connection not available",
							Toast.LENGTH_LONG).show();
				}
			}
		});
		
		final TextView registerText = (TextView) findViewById(R.id.register);
		registerText.setText(Html.fromHtml("<u> Register</u>"));
		
		registerText.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The link flashes black, and a timer resets it to the link colour after 400 ms.
				// The timer thread cannot touch views, so the reset is posted back through
				// runOnUiThread.
				registerText.setTextColor(getResources().getColor(R.color.black));
				Timer m_timer = new Timer();
				TimerTask m_timerTask = new TimerTask() {
					
					@Override
					public void run() {
						runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								registerText.setTextColor(getResources().
										getColor(R.color.link_color));
							}
						});
						
					}
				};
				m_timer.schedule(m_timerTask, 400);
				Intent intent = new Intent(LoginScreen.this, RegistrationScreen.class);
				startActivity(intent);
				// Login closes itself here, so Back from registration does not return to it; the
				// registration cancel button starts LoginScreen again instead.
				finish();
			}
		});
		
		int orientation = this.getResources().getConfiguration().orientation ;
		setBackGround(orientation);
	}
	
	public boolean isEmailValid(String email) {
		// Trimmed input must be one or more word characters, dots or hyphens, then an @, then one
		// or more labels each ending in a dot, then at least two letters in any case. Input with
		// one letter after the last dot, or with no dot after the @, fails.
		String expression = "^[\\w\\.-]+@([\\w\\-]+\\.)+[A-Z]{2,}$";
		CharSequence inputStr = email.trim();
		Pattern pattern = Pattern.compile(expression, Pattern.CASE_INSENSITIVE);
		Matcher matcher = pattern.matcher(inputStr);
		
		boolean isValid; 
		if (matcher.matches()) {
			isValid = true;
		} else {
			isValid = false;
		}
		
		return isValid;
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	    super.onConfigurationChanged(newConfig);
	    setBackGround(newConfig.orientation);
	}
	
	public void setBackGround(int orientation) {
		if (orientation == Configuration.ORIENTATION_PORTRAIT) { // for portret mode
	    	totalLayout.setBackgroundResource(R.drawable.background_port);
	    } else { // for landscape mode
	    	totalLayout.setBackgroundResource(R.drawable.background_land);    
	    }
	}
}

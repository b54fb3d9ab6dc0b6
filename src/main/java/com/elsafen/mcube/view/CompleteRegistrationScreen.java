/*
 * Lets a user who has received an OTP finish registration by entering it with a new password,
 * correct the mobile number the OTP went to, or cancel the account. The email arrives as an intent
 * extra, and every handler uses it. The submit button validates the form and hands the email, OTP
 * and password to UploadOtpLoginDetails. The bold link in the OTP message opens a dialog whose
 * number goes to SharedPreferences and to UploadCorrectMobileNumber. The cancel button runs
 * CancelAccount, which posts the email and, on a 200 code, returns to LoginScreen; the layout
 * background follows screen orientation.
 */
package com.elsafen.mcube.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.elsafen.application.user.VmcApplication;
import com.elsafen.mcube.R;
import com.elsafen.recieverandtasks.UploadCorrectMobileNumber;
import com.elsafen.recieverandtasks.UploadOtpLoginDetails;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.json.JSONException;
import org.json.JSONObject;

public class CompleteRegistrationScreen extends Activity {

	/**
	 * Fields that must not be blank on submit. onCreate fills it with the OTP and password boxes
	 * only, so the confirm-password box is checked only by the match test.
	 */
	private List<EditText> boxes = new ArrayList<EditText>();
	public static final int NUMBER_OF_BOX = 3;
	private LinearLayout totalLayout;
	/**
	 * Part of the otp_msg string resource that is made bold and tappable. Its position is found
	 * with indexOf, so it must appear in that text exactly as written.
	 */
	public static final String clickText = "click here";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.complete_registration);

		totalLayout = (LinearLayout)findViewById(R.id.parent_layout);

		// The launching intent is expected to carry an "email" extra. The value is final because
		// the click handlers and CancelAccount read it later.
		final String email = getIntent().getExtras().getString("email");
		final EditText otpBox = (EditText)findViewById(R.id.otp);
		final EditText password = (EditText)findViewById(R.id.password);
		final EditText confirmPassword = (EditText)findViewById(R.id.confirm_password);

		boxes.add(otpBox);
		boxes.add(password);

		TextView otpView = (TextView)findViewById(R.id.otp_msg);
		String otpMsg = getResources().getString(R.string.otp_msg);
		int startIndex = otpMsg.indexOf(clickText); 
		int endIndex = startIndex + clickText.length();        
		// LinkMovementMethod routes taps on the text to the ClickableSpan added below; without it
		// the link would not respond.
		otpView.setMovementMethod(LinkMovementMethod.getInstance());                
		SpannableString spannablecontent=new SpannableString(otpMsg);    
		spannablecontent.setSpan(new StyleSpan(Typeface.BOLD),startIndex,endIndex,Spannable.SPAN_EXCLUSIVE_EXCLUSIVE );

		// Setting the text as SPANNABLE makes getText return a Spannable. The cast on the next
		// line depends on this, so that the click span is attached to the text actually shown.
		otpView.setText(spannablecontent,TextView.BufferType.SPANNABLE);
		Spannable mySpannable = (Spannable)otpView.getText();        
		ClickableSpan myClickableSpan = new ClickableSpan(){    
			@Override
			public void onClick(View widget) {

				final AlertDialog.Builder  alertDialogBuilder = new AlertDialog.Builder(CompleteRegistrationScreen.this);
				LayoutInflater layoutInflater = LayoutInflater.from(getApplicationContext());
				// The view is inflated on every tap of the link, so the dialog always opens with
				// empty fields.
				final View mobileDialogView = layoutInflater.inflate(R.layout.mobile_details_dialog, null);
				TextView correctMobileText = (TextView)mobileDialogView.findViewById(R.id.correct_mobile);
				correctMobileText.setVisibility(View.VISIBLE);

				final EditText mobileNumber = (EditText)mobileDialogView.findViewById(R.id.mobile_number);
				// Both number fields share the length filter defined at the end of the class.
				mobileNumber.setFilters(new InputFilter[]{filter});
				final EditText confirmMobileNumber = (EditText)mobileDialogView.findViewById(R.id.confirm_mobile_number);
				confirmMobileNumber.setFilters(new InputFilter[]{filter});

				alertDialogBuilder.setCancelable(true);
				final AlertDialog alertDialog = alertDialogBuilder.create();
				alertDialog.setView(mobileDialogView, 0, 0, 0, 0);

				Button cancelButton = (Button)mobileDialogView.findViewById(R.id.cancel_button);
				cancelButton.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						alertDialog.cancel();
					}
				});

				Button submitButton = (Button)mobileDialogView.findViewById(R.id.submit_button);
				submitButton.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// Checks run in order: connectivity, at least ten characters, then both
						// fields equal. Each failure only shows a toast and leaves the dialog
						// open.
						if(VmcApplication.isConnectionAvailable(CompleteRegistrationScreen.this))
						{	
							if(mobileNumber.getText().toString().length()<10){
								Toast.makeText(getApplicationContext(), "Mobile number should be 10 digit", Toast.LENGTH_SHORT).show();
							}else{
								if(!mobileNumberSame(mobileNumber.getText().toString(), confirmMobileNumber.getText().toString()))
								{
									Toast.makeText(CompleteRegistrationScreen.this, "mobile numbers don't match in both fields", Toast.LENGTH_LONG).show();
								}
								else{
									// The new number is committed under "mobile" in user_data
									// before the upload starts, so it is stored locally whatever
									// the upload does.
									SharedPreferences userData = getSharedPreferences("user_data", MODE_PRIVATE);
									SharedPreferences.Editor editor = userData.edit();
									editor.putString("mobile", mobileNumber.getText().toString());
									editor.commit();
									new UploadCorrectMobileNumber(CompleteRegistrationScreen.this).execute(email, mobileNumber.getText().toString());
									alertDialog.cancel();
								}
							}
						}
						else
						{
							Toast.makeText(CompleteRegistrationScreen.this, "Internet connection not available", Toast.LENGTH_LONG).show();
						}
					}
				});

				alertDialog.show();

			}
		};

		mySpannable.setSpan(myClickableSpan, startIndex, endIndex+1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);


		Button cancelButton = (Button)findViewById(R.id.cancel_button);
		cancelButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Runs the request off the UI thread; CancelAccount.onPostExecute handles the
				// outcome.
				new CancelAccount().execute(email);
			}
		});

		Button submitButton = (Button)findViewById(R.id.submit_button);
		submitButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// ValidFields shows its own toasts, so a failed check needs no message here.
				if(ValidFields(boxes))
				{
					if(VmcApplication.isConnectionAvailable(CompleteRegistrationScreen.this))
					{
						if(!passwordSame(password.getText().toString(), confirmPassword.getText().toString()))
						{
							Toast.makeText(CompleteRegistrationScreen.this, "passwords don't match in both fields", Toast.LENGTH_LONG).show();
						}

						else
						{
							// Reached only when both boxes are filled, the network is up and both
							// password fields match.
							new UploadOtpLoginDetails(CompleteRegistrationScreen.this).execute(false, email, otpBox.getText().toString(), password.getText().toString(), ""); 
						}										
					}
					else
					{
						Toast.makeText(CompleteRegistrationScreen.this, "Internet connection not available", Toast.LENGTH_LONG).show();
					}
				}
			}
		});

		// Sets the background once at start; later changes come through onConfigurationChanged.
		int orientation = getResources().getConfiguration().orientation;
		setBackGround(orientation);
	}
	
	/**
	 * Called instead of a restart when the activity handles the configuration change itself; only
	 * the background is refreshed.
	 */
	@Override
	public void onConfigurationChanged(Configuration newconfig) {
		super.onConfigurationChanged(newconfig);

		setBackGround(newconfig.orientation);
	}

	/**
	 * Any orientation other than portrait, including landscape, gets the landscape background.
	 */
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
	 * Returns false if any box is empty and shows one toast per empty box rather than stopping at
	 * the first. The message is the box hint with its last two characters cut off, so a hint of
	 * "OTP :" would give "OTP cannot be blank.".
	 */
	private boolean ValidFields(List<EditText> boxes)
	{
		boolean isValid=true;
		for(int i=0;i<boxes.size();i++)
		{
			//CHECK that whether user has filled all text boxes or not

			if(boxes.get(i).getText().toString().isEmpty())
			{
				isValid=false;
				CharSequence message=boxes.get(i).getHint();
				Toast.makeText(getApplicationContext(),message.subSequence(0, message.length()-2)+" cannot be blank.", Toast.LENGTH_SHORT).show();
			}	
		}
		return isValid;
	}

	/**
	 * Exact, case-sensitive comparison; two empty strings count as equal.
	 */
	public boolean passwordSame(String pass1,String pass2)

	{ if(pass1.equals(pass2))
		return true;
	else
		return false;
	}

	/**
	 * Same exact comparison as passwordSame, used by the mobile-number dialog.
	 */
	public boolean mobileNumberSame(String mobile, String confirmMobile) 
	{
		if(mobile.equals(confirmMobile))
			return true;
		else
			return false;
	}

	/**
	 * Posts the email as a form field and reads the "code" value of the JSON reply into a field.
	 * onPostExecute then reads that field on the UI thread.
	 */
	public class CancelAccount extends AsyncTask<String, Void, Void>{
		/**
		 * Stays 0 when the request or the JSON parsing fails, and onPostExecute treats 0 as a
		 * failure.
		 */
		private int code;
		@Override
		protected Void doInBackground(String... params) {
			HttpClient httpClient = new DefaultHttpClient();
			try {
				String email = params[0];
				HttpContext httpContext = new BasicHttpContext(); 
				HttpPost httpPost = new HttpPost("http://service.example/calltrack/app/cancel_account"); 
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();    	    	
				nameValuePairs.add(new BasicNameValuePair("email", email));
				httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
				HttpResponse response = httpClient.execute(httpPost, httpContext); 
				HttpEntity httpEntity = response.getEntity();
				InputStream ins = httpEntity.getContent();

				// Reads the whole body. Lines are joined without separators, which JSON parsing
				// does not need.
				BufferedReader br = new BufferedReader(new InputStreamReader(ins));
				StringBuilder sb = new StringBuilder();
				while (true) {  
					String line = br.readLine();  
					if (line == null) {  
						break;  
					}  
					sb.append(line);  
				}  
				Log.e("response", sb.toString()); 
				try {
					JSONObject result = new JSONObject(sb.toString());
					// The code arrives as a string and is parsed to an int, so "200" becomes 200.
					code = Integer.parseInt(result.getString("code"));

				} 
				catch (JSONException e) {
					e.printStackTrace();
				}
			}
			catch (ClientProtocolException e1) { 
				e1.printStackTrace(); 
			} 
			catch (UnsupportedEncodingException ue) { 
				ue.printStackTrace(); 
			} 
			catch (IOException ioe1) { 
				ioe1.printStackTrace(); 
			} 
			finally {
				// Shutting down the connection manager releases the client's connections on every
				// path, including after a caught exception.
				httpClient.getConnectionManager().shutdown();
			}

			return null;
		}
		@Override
		public void onPostExecute(Void v){
			// Only exactly 200 counts as cancelled. Any other value, including the default 0,
			// keeps the user on this screen to retry.
			if(code == 200){
				Toast.makeText(CompleteRegistrationScreen.this, "your account has been cancelled", Toast.LENGTH_SHORT).show();
				Intent intent = new Intent(CompleteRegistrationScreen.this, LoginScreen.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
				finish();
			}
			else {
				Toast.makeText(CompleteRegistrationScreen.this, "Account could not be cancelled, please try again", Toast.LENGTH_SHORT).show();
			}
		}
	}
    
	/**
	 * Rejects an edit that would make the text longer than ten characters when the inserted text
	 * starts with a digit; it does this by returning an empty string, while returning null keeps
	 * the edit unchanged. Example: with nine characters present and "12" typed at the end, the new
	 * length is 9 - 0 + 2 = 11, so the input is dropped and a toast is shown.
	 */
	InputFilter filter = new InputFilter() {
	    @Override
	    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
	        if(dest.length() - (dend - dstart) + (end - start) > 10 && source.length() > 0 && Character.isDigit(source.charAt(0))) {
	              Toast.makeText(CompleteRegistrationScreen.this, "Mobile number can be max. 10 digit long", Toast.LENGTH_SHORT).show();
	            return "";
	        }
	        return null;
	    }
	};
}

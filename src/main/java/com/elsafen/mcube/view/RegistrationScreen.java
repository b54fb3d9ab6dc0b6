/*
 * Collects registration details in ten text fields, each paired by list index with an alert label
 * that shows its validation error. Typing in a field hides its alert through TextBoxWatcher. The
 * radio group makes the business name required only for business accounts, and an input filter
 * caps digit entry in the mobile fields at ten. Submit checks connectivity, runs validateFields
 * over all fields, saves the values into the user_data preferences and then passes them to the
 * registration upload task.
 */
package com.elsafen.mcube.view;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.elsafen.application.user.VmcApplication;
import com.elsafen.mcube.R;
import com.elsafen.recieverandtasks.UploadRegistrationDetails;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RegistrationScreen extends Activity {
	/**
	 * The order here sets the indexes validateFields checks: 0 business name, 3 email, 4 confirm
	 * email, 5 mobile, 6 confirm mobile. alertViewList must keep the same order.
	 */
	private List<EditText> textBoxList = new ArrayList<EditText>();
	private List<TextView> alertViewList = new ArrayList<TextView>();
	/**
	 * Loop bound for both lists. It must equal the number of fields added, or get(i) throws or
	 * fields are skipped.
	 */
	public static final int TEXTBOX_NUMBER = 10;
	private RadioButton businnessButton;
	private EditText businessName;
	private EditText firstName;
	private EditText lastName;
	private EditText email;
	private EditText confirmEmail;
	private EditText mobileNumber;
	private EditText confirmMobile;
	private EditText cityName;
	private EditText stateName;
	private EditText countryName;
	private TextView businessNameAlert;
	private TextView firstNameAlert;
	private TextView lastNameAlert;
	private TextView emailAlert;
	private TextView confirmEmailAlert;
	private TextView mobileAlert;
	private TextView confirmMobileAlert;
	private TextView cityAlert;
	private TextView stateAlert;
	private TextView countryAlert;
	private LinearLayout totalLayout;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.registration);
        totalLayout = (LinearLayout) findViewById(R.id.parent_layout);
        businnessButton = (RadioButton) findViewById(R.id.business);
        businessName = (EditText) findViewById(R.id.business_name);
        firstName = (EditText) findViewById(R.id.first_name);
        lastName = (EditText) findViewById(R.id.last_name);
        email = (EditText) findViewById(R.id.email);
        confirmEmail = (EditText) findViewById(R.id.confirm_email);
        mobileNumber = (EditText) findViewById(R.id.mobile_number);
        // Both mobile fields share this one filter instance, which holds no state of its own.
        mobileNumber.setFilters(new InputFilter[]{filter});
        confirmMobile = (EditText) findViewById(R.id.confirm_mobile_number);
        confirmMobile.setFilters(new InputFilter[]{filter});
        cityName = (EditText) findViewById(R.id.city);
        stateName = (EditText) findViewById(R.id.state);
        countryName = (EditText) findViewById(R.id.country);
        textBoxList.add(businessName);
		textBoxList.add(firstName);
		textBoxList.add(lastName);
		textBoxList.add(email);
		textBoxList.add(confirmEmail);
		textBoxList.add(mobileNumber);
		textBoxList.add(confirmMobile);
		textBoxList.add(cityName);
		textBoxList.add(stateName);
		textBoxList.add(countryName);
		/*
		 * for addition of listener
		 * */
		for (int i = 0; i < TEXTBOX_NUMBER; i++) {
			// Each watcher keeps its index so it can find the matching alert. alertViewList is
			// filled only further down, which works because watchers fire on later edits, not
			// here.
			textBoxList.get(i).addTextChangedListener(new TextBoxWatcher(i));
		}
		
        businessNameAlert = (TextView) findViewById(R.id.business_name_alert);
        firstNameAlert = (TextView) findViewById(R.id.first_name_alert);
        lastNameAlert = (TextView) findViewById(R.id.last_name_alert);
        emailAlert = (TextView) findViewById(R.id.email_alert);
        confirmEmailAlert = (TextView) findViewById(R.id.confirm_email_alert);
        mobileAlert = (TextView) findViewById(R.id.mobile_number_alert);
        confirmMobileAlert = (TextView) findViewById(R.id.confirm_mobile_alert);
        cityAlert = (TextView) findViewById(R.id.city_alert);
        stateAlert = (TextView) findViewById(R.id.state_alert);
        countryAlert = (TextView) findViewById(R.id.country_alert);
        alertViewList.add(businessNameAlert);
        alertViewList.add(firstNameAlert);
        alertViewList.add(lastNameAlert);
        alertViewList.add(emailAlert);
        alertViewList.add(confirmEmailAlert);
        alertViewList.add(mobileAlert);
        alertViewList.add(confirmMobileAlert);
        alertViewList.add(cityAlert);
        alertViewList.add(stateAlert);
        alertViewList.add(countryAlert);
        // Applies the required hint for the initial radio state, because the change listener fires
        // only on later changes.
        if (businnessButton.isChecked()) {
        	businessName.setHint(getResources().getString(R.string.business_label_text_required));
        }
        
        RadioGroup rg = (RadioGroup)findViewById(R.id.acType);
        rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(RadioGroup rg, int checkedId) {
				// Switching to a personal account hides any business name error, since
				// validateFields then skips that field.
				if (checkedId == R.id.business) {
					businessName.setHint(getResources().getString(R.string.business_label_text_required));
				} else {
					businessNameAlert.setVisibility(View.GONE);
					businessName.setHint(getResources().getString(R.string.business_label_text));
				}
				
			}
		});
        
        Button cancelButton = (Button) findViewById(R.id.cancel_button);
		cancelButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {	
				// Cancel starts LoginScreen anew, because the login screen finished itself when it
				// opened this one.
				Intent intent = new Intent(RegistrationScreen.this, LoginScreen.class);
				startActivity(intent);
				finish();
			}
		});
		
		Button submitButton = (Button) findViewById(R.id.submit_button);
		submitButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (VmcApplication.isConnectionAvailable(RegistrationScreen.this)) {
					if (validateFields(textBoxList)) {
						// The account type sent is always 1; business versus personal travels as
						// the separate boolean.
						String accountType = "1";
						String businessNameValue = businessName.getText().toString();
						// Values are stored with commit, which writes synchronously before the
						// upload task is started. Of each confirm pair, only the email and mobile
						// themselves are saved.
						SharedPreferences dataPrefs = getSharedPreferences("user_data", MODE_PRIVATE);
				    	Editor editor = dataPrefs.edit();
				    	editor.putBoolean("is_business", businnessButton.isChecked());
				    	editor.putString("first_name", firstName.getText().toString());
				    	editor.putString("last_name", lastName.getText().toString());
				    	editor.putString("business_name", businessNameValue);
				    	editor.putString("city", cityName.getText().toString());
				    	editor.putString("state", stateName.getText().toString());
				    	editor.putString("country", countryName.getText().toString());
				    	editor.putString("mobile", mobileNumber.getText().toString());
				    	editor.putString("email", email.getText().toString());
				    	editor.commit();
						// Positional arguments: business flag, account type, business name, first
						// name, last name, email, mobile, city, state, country. The task must read
						// them in this order.
						new UploadRegistrationDetails(RegistrationScreen.this).execute(businnessButton.isChecked(), accountType, 
								businessNameValue, firstName.getText().toString(), lastName.getText().toString(), 
								email.getText().toString(), mobileNumber.getText().toString(), cityName.getText().toString(),
								stateName.getText().toString(), countryName.getText().toString());
					}
				} else {
					Toast.makeText(RegistrationScreen.this, "Internet connection not available",
							Toast.LENGTH_LONG).show();
				}
			}
		});
		
		int orientation = this.getResources().getConfiguration().orientation ;
		setBackGround(orientation);
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	    super.onConfigurationChanged(newConfig);
	    setBackGround(newConfig.orientation);
	}
	
	public void setBackGround(int orientation){
		if (orientation == Configuration.ORIENTATION_PORTRAIT) { // for portret mode
	    	totalLayout.setBackgroundResource(R.drawable.background_port);
	    } else { // for landscape mode
	    	totalLayout.setBackgroundResource(R.drawable.background_land);    
	    }
	}
	
	InputFilter filter = new InputFilter() {
        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            // The resulting length is the current length minus the replaced span plus the inserted
            // text. With 10 digits present, typing one more gives 10 - 0 + 1 = 11, so the toast
            // shows and returning an empty string drops the input. Returning null keeps the edit
            // as typed. Only input whose first character is a digit is checked.
            if(dest.length() - (dend - dstart) + (end - start) > 10 && source.length() > 0 && Character.isDigit(source.charAt(0))) {   
                Toast.makeText(RegistrationScreen.this, "Mobile number can be max. 10 digit long", Toast.LENGTH_SHORT).show();
                return "";
            }
            return null;
        }
    };
    
    /*
	 * for validation of fields
	 * */
	public boolean validateFields(List<EditText> textBoxList){
		// Checking does not stop at the first error, so every problem shows at once. Each failure
		// both clears the result and reveals that field's alert.
		boolean isValid = true; 
		for (int counter = 0; counter < TEXTBOX_NUMBER; counter++) {
			// Index 0, the business name, is checked only for business accounts.
			if (counter != 0 || businnessButton.isChecked()) {
				if (textBoxList.get(counter).getText().toString().equals("")) {
					isValid = false;
					CharSequence hint = textBoxList.get(counter).getHint();
					// The message reuses the hint minus its last two characters, so every hint
					// must be non-null and at least two characters long.
					alertViewList.get(counter).setText(hint.subSequence(0, hint.length() - 2) + 
							" " + "field cannot be left blank");
					alertViewList.get(counter).setVisibility(View.VISIBLE);
				}
				
				// Format and match checks run only on non-empty text, so they never overwrite the
				// blank-field message.
				if (!textBoxList.get(counter).getText().toString().equals("") && counter == 3) {
					if (!isEmailValid(textBoxList.get(counter).getText().toString())) {
						isValid = false;
						alertViewList.get(counter).setText("Email contains invalid characters");
						alertViewList.get(counter).setVisibility(View.VISIBLE);
					}
				}
				
				// Confirm email must equal the email at index 3 exactly, with case and spaces
				// counted.
				if (!textBoxList.get(counter).getText().toString().equals("") && counter == 4) {
					if (!textBoxList.get(counter).getText().toString().
							equals(textBoxList.get(counter - 1).getText().toString())) {
						isValid = false;
						alertViewList.get(counter).setText("Email does not match");
						alertViewList.get(counter).setVisibility(View.VISIBLE);
					}
				}
				
				if (!textBoxList.get(counter).getText().toString().equals("") && counter == 5) {
					// Only a minimum is enforced here. The input filter already limits digit entry
					// to ten, so passing input that starts with digits has exactly ten characters.
					if(textBoxList.get(counter).getText().length() < 10) {
						isValid = false;
						alertViewList.get(counter).setText("Mobile number should be 10 digit");
						alertViewList.get(counter).setVisibility(View.VISIBLE);
					}
				}
				
				// Confirm mobile must equal the mobile at index 5 character for character.
				if (!textBoxList.get(counter).getText().toString().equals("") && counter == 6) {
					if (!textBoxList.get(counter).getText().toString().
							equals(textBoxList.get(counter - 1).getText().toString())) {
						isValid = false;
						alertViewList.get(counter).setText("Mobile number does not match");
						alertViewList.get(counter).setVisibility(View.VISIBLE);
					}
				}
				
				if (counter == 0 && !businnessButton.isChecked()) {
					alertViewList.get(counter).setVisibility(View.GONE);
				}
			}
		}
		
		return isValid;
	}
	
	/*
	 * for validation of email
	 * */
	public boolean isEmailValid(String email) {
		// Same pattern as on the login screen, applied to the trimmed input: word characters, dots
		// or hyphens, an @, labels each ending in a dot, then at least two letters in any case.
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
	
	/*
	 * for any text change in the text box
	 * */
	class TextBoxWatcher implements TextWatcher{
		/**
		 * Index shared by textBoxList and alertViewList.
		 */
		private int position;
		
		public TextBoxWatcher(int position) {
			super();
			this.position = position;
		}

		@Override
		public void afterTextChanged(Editable s) {}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			if (s.length() > 0 && alertViewList.get(position).getVisibility() == View.VISIBLE) {
				alertViewList.get(position).setVisibility(View.GONE);
			}
		}
	}
}

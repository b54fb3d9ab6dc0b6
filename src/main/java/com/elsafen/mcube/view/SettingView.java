/*
 * Builds a vertical list of two check boxes in code, each bound to one boolean in the private
 * "settings" preferences; onCreate adds the boxes and settingBox both reads the stored value and
 * writes every change back.
 */
package com.elsafen.mcube.view;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.LinearLayout;

/**
 * Turns "incoming" and "outgoing" on and off in the "settings" preferences, which log out clears.
 */
public class SettingView extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.addView(settingBox("incoming", "Incoming calls"));
		layout.addView(settingBox("outgoing", "Outgoing calls"));
		setContentView(layout);
	}

	private CheckBox settingBox(final String key, String label) {
		final SharedPreferences settings = getSharedPreferences("settings", MODE_PRIVATE);
		CheckBox box = new CheckBox(this);
		box.setText(label);
		// An unset key reads as false, so both boxes start unchecked on a fresh install or after
		// the preferences are cleared.
		box.setChecked(settings.getBoolean(key, false));
		box.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton button, boolean isChecked) {
				// Each change is written at once with commit, so the value is stored before the
				// listener returns.
				settings.edit().putBoolean(key, isChecked).commit();
			}
		});
		return box;
	}
}

package de.solvovia.main;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * Shows the preferences from settings_layout. Their values go to the default SharedPreferences,
 * which SolvoviaActivity reads again once this screen returns.
 */
public class SolvoviaSettings extends PreferenceActivity {

  static final String SETTINGS_FINISHED = "SETTINGS_FINISHED";

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.layout.settings_layout);
	}
}

/*
 * Builds its screen from the preferences XML resource; each ticked option is saved by its key in
 * the app's default shared preferences.
 */
package uk.me.dreamgenie;

import android.os.Bundle;
import android.preference.PreferenceActivity;

// The notification options that both services read from the default preferences.
public class Settings extends PreferenceActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
	}
}

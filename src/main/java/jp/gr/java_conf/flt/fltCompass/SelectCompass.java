/*
 * Builds a settings screen from R.xml.list_compass, whose list writes the chosen design under
 * "list_compass", the key the compass activity reads. Returning true stores the new value, and
 * finishing the screen at once sends control back to the caller, which then reloads the
 * preference.
 */
package jp.gr.java_conf.flt.fltCompass;

import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;

public class SelectCompass extends PreferenceActivity implements Preference.OnPreferenceChangeListener {

	ListPreference list1 ;
	Preference.OnPreferenceClickListener onPreferenceClickListener ;

	@Override
	@SuppressWarnings("deprecation")
	public void onCreate(Bundle savedInstanceState){

		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.list_compass);

		list1 = (ListPreference)findPreference("list_compass");
		list1.setOnPreferenceChangeListener(this);

	}

	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {

		boolean result  = false;

		if(preference.getKey().equals("list_compass"))
		{
			result = true;
			finish();
		}

		return result;
	}


}

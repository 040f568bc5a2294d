/*
 * Preference screen whose only work is to inflate its preference hierarchy from one XML resource
 * when the support library asks for it.
 */
package com.mivorio.dev894708.app1061107;

import android.os.Bundle;
import android.support.v7.preference.PreferenceFragmentCompat;

public class MivorioPreferencesFragment extends PreferenceFragmentCompat {
	@Override
	public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
		// Add the preference from the resource
		addPreferencesFromResource(R.xml.one_signal_preferences);
	}
}

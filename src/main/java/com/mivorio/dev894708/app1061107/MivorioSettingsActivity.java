/*
 * Shows the notification preference fragment in place of the content, under an Up arrow that
 * simply closes the screen.
 */
package com.mivorio.dev894708.app1061107;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

/**
 * Settings screen: hosts MivorioPreferencesFragment, the notification switches.
 */
public class MivorioSettingsActivity
	extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		// On recreation the fragment manager restores the fragment by itself; adding it again
		// would stack a second copy.
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction().replace(android.R.id.content, new MivorioPreferencesFragment()).commit();
		}
	}

	@Override
	public boolean onSupportNavigateUp() {
		finish();
		return true;
	}
}

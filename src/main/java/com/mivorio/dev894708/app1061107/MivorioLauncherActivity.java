package com.mivorio.dev894708.app1061107;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The start screen: lists the screens of R.array.activity_000_classes by their
 * <Name>_activity_title strings and opens the chosen one.
 */
public class MivorioLauncherActivity
	extends MivorioActivity {

	@Override
	protected void setContentView() {
		setContentView(R.layout.launcher_layout);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		final String[] names = getResources().getStringArray(R.array.activity_000_classes);
		String[] titles = new String[names.length];
		for (int i = 0; i < names.length; i++) {
			titles[i] = getString(getResources().getIdentifier(names[i] + "_activity_title", "string", getPackageName()));
		}

		ListView screenList = (ListView)findViewById(R.id.screen_list);
		screenList.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
		// The names are simple class names in the app's package.
		screenList.setOnItemClickListener((parent, view, position, id) ->
			startActivity(new Intent().setClassName(this, getPackageName() + "." + names[position])));
	}
}

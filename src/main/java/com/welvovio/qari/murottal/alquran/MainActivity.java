/*
 * Shows a list of screen titles and starts the activity whose simple class name sits at the same
 * index as the tapped title.
 */
package com.welvovio.qari.murottal.alquran;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The launcher: lists the app's screens under their titles and opens the one tapped.
 */
public class MainActivity extends AndromoActivity {

	@Override
	protected void setContentView() {
		setContentView(R.layout.launcher_main);
		// launcher_screens and launcher_titles are parallel, row N's title opening screen N, so
		// both must keep the same order and launcher_screens needs at least as many entries.
		final String[] screens = getResources().getStringArray(R.array.launcher_screens);
		ListView list = findViewById(R.id.screen_list);
		list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1,
				getResources().getStringArray(R.array.launcher_titles)));
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// setClassName doesn't check the class; a name the app doesn't declare makes
				// startActivity throw ActivityNotFoundException.
				startActivity(new Intent().setClassName(MainActivity.this,
						MainActivity.class.getPackage().getName() + "." + screens[position]));
			}
		});
	}
}

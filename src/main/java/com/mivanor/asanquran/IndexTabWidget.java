package com.mivanor.asanquran;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TabHost;

public class IndexTabWidget extends TabActivity {
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Set the layout before getTabHost, which finds the TabHost in this content view.
		setContentView(R.layout.tabs);

		TabHost tabHost = getTabHost(); // The activity TabHost

		TabHost.TabSpec spec; // Reusable TabSpec for each tab

		Intent intent; // Reusable Intent for each tab

		// Create an Intent to launch an Activity for the tab (to be reused)
		intent = new Intent().setClass(this, SurahList.class);

		// Initialize a TabSpec for each tab and add it to the TabHost
		spec = tabHost.newTabSpec("artists").setIndicator("Surah List").setContent(intent);
		tabHost.addTab(spec);

		// Do the same for the other tabs
		intent = new Intent().setClass(this, ParahList.class);
		// Tags like "albums" only identify tabs and are not shown; users see the indicator text.
		spec = tabHost.newTabSpec("albums").setIndicator("Parah List").setContent(intent);
		tabHost.addTab(spec);

		intent = new Intent().setClass(this, PageNumberList.class);
		spec = tabHost.newTabSpec("pageNumbers").setIndicator("Page Numbers").setContent(intent);
		tabHost.addTab(spec);

		// Indexes follow addTab order, so 0 opens the surah list.
		tabHost.setCurrentTab(0);
	}
}

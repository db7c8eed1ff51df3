/*
 * Shows the surah_names resource as a list. A tap passes the page at the same position in
 * surah_pages to the reader's static answer; for example, "18. Al-Kahf" at position 17 gives 293.
 * The two arrays must keep equal length and order, or a tap picks a wrong page or runs past the
 * end of pages.
 */
package com.mivanor.asanquran;

import android.app.ListActivity;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

public class SurahList extends ListActivity {
	int[] pages;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		pages = getResources().getIntArray(R.array.surah_pages);
		setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1,
				getResources().getStringArray(R.array.surah_names)));
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		AwesomePagerActivity.index_activity_response = pages[position];
		// inside IndexTabWidget this closes the whole index
		finish();
	}
}

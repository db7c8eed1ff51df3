/*
 * Shows one "Parah n" entry per value of the parah_pages resource. A tap hands the page number
 * stored at that position to the reader's static answer and closes the list; for example, Parah 30
 * gives page 582.
 */
package com.mivanor.asanquran;

import android.app.ListActivity;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

public class ParahList extends ListActivity {
	int[] pages;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		pages = getResources().getIntArray(R.array.parah_pages);
		String[] parahs = new String[pages.length];
		for (int i = 0; i < pages.length; i++) {
			parahs[i] = "Parah " + (i + 1);
		}
		setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, parahs));
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// The position indexes pages directly, because the labels were built one per value in the
		// same order.
		AwesomePagerActivity.index_activity_response = pages[position];
		finish();
	}
}

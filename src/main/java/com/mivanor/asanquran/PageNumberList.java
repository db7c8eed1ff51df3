/*
 * Lists pages 1 to AwesomePagerActivity.pageCount as "Page n". A tap stores that 1-based number,
 * for example 17 for position 16, in the reader's static answer and closes the list, so the
 * reader's onResume jumps there.
 */
package com.mivanor.asanquran;

import android.app.ListActivity;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

public class PageNumberList extends ListActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String[] pageNumbers = new String[AwesomePagerActivity.pageCount];
		for (int i = 0; i < pageNumbers.length; i++) {
			pageNumbers[i] = "Page " + (i + 1);
		}
		setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, pageNumbers));
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		AwesomePagerActivity.index_activity_response = position + 1;
		finish();
	}
}

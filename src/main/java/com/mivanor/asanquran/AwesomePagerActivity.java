/*
 * Shows the 604 book pages as a swipeable ViewPager of PNG files from the app's data folder on
 * external storage. It takes orders from the activities it opens through the static
 * index_activity_response. A fresh start launches DownloadAsync, and that screen and the index
 * lists set the answer and then finish. onResume reads the answer once: -1111 finishes the reader,
 * a positive page number rebuilds the adapter and jumps there, and 0 changes nothing.
 */
package com.mivanor.asanquran;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.io.File;

public class AwesomePagerActivity extends Activity {
	static final int pageCount = 604;
	static File SDCardRoot;
	/* answer of the activity started last: 1 = data in place, -1111 = leave, else a page to open */
	static int index_activity_response = 0;
	ViewPager pager;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SDCardRoot = Environment.getExternalStorageDirectory();
		pager = new ViewPager(this);
		pager.setAdapter(new PageAdapter());
		setContentView(pager);
		// A restored instance skips this, so a re-created reader never opens a second download
		// screen.
		if (savedInstanceState == null) {
			// finishes at once when all data files are in place
			startActivity(new Intent(this, DownloadAsync.class));
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (index_activity_response == -1111) {
			finish();
		}
		else if (index_activity_response > 0) {
			// a new adapter also shows pages that have arrived meanwhile
			pager.setAdapter(new PageAdapter());
			// Answers are 1-based and pager items 0-based, so answer 3 selects item 2; the answer
			// 1, left once the download is done, shows page 1.
			pager.setCurrentItem(index_activity_response - 1, false);
		}
		// Resetting makes each answer act once, so a later resume, for example after the menu
		// closes, neither jumps again nor exits.
		index_activity_response = 0;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add("Index");
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Every menu item opens the index, since onCreateOptionsMenu adds only one.
		startActivity(new Intent(this, IndexTabWidget.class));
		return true;
	}

	class PageAdapter extends PagerAdapter {
		@Override
		public int getCount() {
			return pageCount;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// Position 0 reads 1.png and position 603 reads 604.png; for a missing file
			// BitmapFactory returns null and the page stays empty.
			File page = new File(SDCardRoot, DownloadAsync.localAppDir + File.separator + (position + 1) + ".png");
			ImageView view = new ImageView(AwesomePagerActivity.this);
			view.setImageBitmap(BitmapFactory.decodeFile(page.getPath()));
			container.addView(view);
			return view;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}
	}
}

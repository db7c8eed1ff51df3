/*
 * Checks the index's three tabs, tagged artists, albums and pageNumbers, against the lists they
 * host. Each tab's intent must name SurahList, ParahList or PageNumberList, and the list must show
 * the expected entry at a given position. A tap must store the expected page number in the
 * reader's static answer and finish the list, and the surah tab is the one open first.
 */
package com.mivanor.asanquran;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ListActivity;
import android.content.Intent;
import android.widget.TabHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class IndexTest {
	@Test
	public void tabsOfferTheListsAndATapOpensItsPage() {
		TabHost tabs = Robolectric.buildActivity(IndexTabWidget.class).setup().get().getTabHost();
		assertEquals("artists", tabs.getCurrentTabTag());
		assertTap(tabs, "artists", SurahList.class, 17, "18. Al-Kahf", 293);
		assertTap(tabs, "albums", ParahList.class, 29, "Parah 30", 582);
		assertTap(tabs, "pageNumbers", PageNumberList.class, 16, "Page 17", 17);
	}

	private void assertTap(TabHost tabs, String tag, Class<? extends ListActivity> list,
			int position, String entry, int page) {
		Intent intent = shadowOf(shadowOf(tabs).getSpecByTag(tag)).getContentAsIntent();
		assertEquals(list.getName(), intent.getComponent().getClassName());
		// Robolectric's TabHost starts no tab activity: start it as the TabActivity would
		ListActivity activity = Robolectric.buildActivity(list, intent).setup().get();
		assertEquals(entry, activity.getListAdapter().getItem(position));
		// A click with a null view still reaches onListItemClick with that position; for example,
		// position 16 in the page list stores 17.
		activity.getListView().performItemClick(null, position, position);
		assertEquals(page, AwesomePagerActivity.index_activity_response);
		assertTrue(activity.isFinishing());
	}
}

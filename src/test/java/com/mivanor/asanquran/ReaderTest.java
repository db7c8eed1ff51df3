/*
 * Writes three pages into the data folder and walks the reader through its onResume answers. The
 * test checks that page 1 is shown, that the answer 3 moves the pager to item 2 and is reset to 0,
 * that the menu opens the index, and that -1111 closes the reader. The DownloadAsync that the
 * reader starts is checked only by its intent.
 */
package com.mivanor.asanquran;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.widget.ImageView;

import java.io.File;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ReaderTest {
	@Test
	public void showsPagesMovesToAnsweredPageAndOpensIndex() throws Exception {
		File qdata = new File(Environment.getExternalStorageDirectory(), DownloadAsync.localAppDir);
		qdata.mkdirs();
		for (int page = 1; page <= 3; page++) {
			ImageIO.write(DataSet.page(page), "png", new File(qdata, page + ".png"));
		}
		AwesomePagerActivity.index_activity_response = 0; // statics live on from other tests
		ActivityController<AwesomePagerActivity> controller =
				Robolectric.buildActivity(AwesomePagerActivity.class).setup();
		AwesomePagerActivity reader = controller.get();
		assertEquals(DownloadAsync.class.getName(),
				shadowOf(reader).getNextStartedActivity().getComponent().getClassName());
		ImageView first = (ImageView) reader.pager.getChildAt(0);
		// Width 30 is the width of DataSet's pages, so the bitmap came from 1.png.
		assertEquals(30, ((BitmapDrawable) first.getDrawable()).getBitmap().getWidth());

		AwesomePagerActivity.index_activity_response = 3;
		// Pausing and resuming runs onResume again, the only place the answer is read.
		controller.pause().resume();
		assertEquals(2, reader.pager.getCurrentItem());
		assertEquals(0, AwesomePagerActivity.index_activity_response);

		shadowOf(reader).clickMenuItem(0);
		Intent index = shadowOf(reader).getNextStartedActivity();
		assertEquals(IndexTabWidget.class.getName(), index.getComponent().getClassName());

		AwesomePagerActivity.index_activity_response = -1111;
		controller.pause().resume();
		assertTrue(reader.isFinishing());
	}
}

/*
 * Replays the launch and the requested presses one step at a time. After each step it prints what
 * the flow shows: an error-report email, the reader's page or its closing, the open dialog, or
 * else the progress text.
 */
package com.mivanor.asanquran;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.text.TextUtils;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowStatFs;

/*
 * The start: launches the app as the launcher does, under Robolectric (the
 * host), with the stand-ins of stubs/ in place, and prints what the screen
 * shows. The stub internet answers from the folder -Dinternet (by default
 * target/stub-internet), laid out as StubInternet.standard when missing.
 * -Dpress="Yes, Do it!" (words separated by ';') presses those buttons in
 * turn, each time waiting for the download screen to answer.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
	@Test
	public void start() throws Exception {
		File internet = new File(System.getProperty("internet", "target/stub-internet")).getAbsoluteFile();
		// An existing folder is used as it is, so edited answers survive between runs; only a
		// missing one gets the standard layout.
		StubInternet net = internet.exists() ? new StubInternet(internet) : StubInternet.standard(internet);
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000);
		Context context = RuntimeEnvironment.getApplication();
		// The activity class comes from the manifest's launch intent rather than a fixed name, so
		// this follows whichever activity the app launches.
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		ActivityController<? extends Activity> app = Robolectric.buildActivity(
				Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup();
		// Robolectric starts no activity that another starts: start it as the host would
		Intent next = shadowOf(app.get()).getNextStartedActivity();
		Activity download = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
				.asSubclass(Activity.class), next).setup().get();
		// Pausing the launcher as it goes behind the download screen lets show resume it later so
		// its onResume acts on the answer.
		app.pause();
		show(download, app);
		// Empty words, from a missing property or doubled ';', are skipped, and once the download
		// screen has finished the remaining words are ignored.
		for (String word : System.getProperty("press", "").split(";")) {
			if (word.length() > 0 && !download.isFinishing()) {
				System.out.println("[" + word + "]");
				DownloadTest.pressAndWait(download, word);
				show(download, app);
			}
		}
		net.stop();
	}

	static void show(Activity download, ActivityController<? extends Activity> app) {
		AlertDialog dialog = DownloadTest.dialog();
		// getNextStartedActivity takes the intent off Robolectric's queue, so each started chooser
		// is reported once.
		Intent chooser = shadowOf(download).getNextStartedActivity();
		if (chooser != null) {
			Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
			System.out.println("Email chooser opened with the report:\n" + email.getStringExtra(Intent.EXTRA_TEXT));
		}
		if (download.isFinishing()) {
			// Resuming lets the reader act on the answer: it closes on -1111 or moves to the
			// answered page.
			app.resume();
			System.out.println(app.get().isFinishing() ? "The app has closed." : "The reader shows page "
					+ (((AwesomePagerActivity) app.get()).pager.getCurrentItem() + 1));
		}
		else if (dialog.isShowing()) {
			CharSequence title = shadowOf(dialog).getTitle();
			System.out.println((TextUtils.isEmpty(title) ? "" : title + "\n") + DownloadTest.message());
		}
		else {
			// Neither finished nor waiting on a dialog means the download is running, so its
			// progress text is printed.
			System.out.println(DownloadAsync.progressText.getText());
		}
	}
}

/*
 * Drives the first-run download flow under Robolectric. The reader starts DownloadAsync, the test
 * answers its dialogs by pressing buttons, and StubInternet serves the mirror list, the mirrors
 * and the connectivity check through the JVM proxy. Each test ends in assertLeft, where the
 * download screen left -1111 and the reader closes on resume, or in assertDone, where all 604 PNGs
 * are unpacked, no zip remains and the reader shows page 1. Background work is polled with
 * waitUntil while the main looper is idled, and tearDown drains the AsyncTask serial executor so
 * one test's task can't act in the next.
 */
package com.mivanor.asanquran;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowStatFs;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	StubInternet net;
	ActivityController<AwesomePagerActivity> reader;
	ActivityController<DownloadAsync> download;
	/**
	 * The app's data folder on Robolectric's external storage, where the parts are saved and the
	 * pages unpacked.
	 */
	File qdata;

	@Before
	public void setUp() throws IOException {
		net = StubInternet.standard(folder.getRoot());
		// Reports ample total, free and available blocks so the space check passes; noFreeSpace
		// registers zero free blocks instead.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000);
		qdata = new File(Environment.getExternalStorageDirectory(), DownloadAsync.localAppDir);
		// statics live on from other tests; the mirror order is kept for the whole process
		AwesomePagerActivity.index_activity_response = 0;
		DownloadAsync.RotationAwareTask.serverURLs = null;
	}

	@After
	public void tearDown() throws Exception {
		// an aborted task runs on until it sees the abort: let it end before the next test
		CountDownLatch tasksEnded = new CountDownLatch(1);
		// SERIAL_EXECUTOR runs its tasks one at a time in order, so this countdown runs only after
		// every task queued before it has ended; the wait is capped at 60 seconds.
		AsyncTask.SERIAL_EXECUTOR.execute(tasksEnded::countDown);
		assertTrue(tasksEnded.await(60, TimeUnit.SECONDS));
		net.stop();
	}

	/* the app's start: the launcher activity, then the DownloadAsync that it starts */
	DownloadAsync start() {
		reader = Robolectric.buildActivity(AwesomePagerActivity.class).setup();
		// Robolectric doesn't launch an activity that another starts, so the intent the reader
		// recorded is built by hand; the reader is paused first, and assertLeft and assertDone
		// resume it so its onResume reads the answer.
		Intent next = shadowOf(reader.get()).getNextStartedActivity();
		reader.pause();
		download = Robolectric.buildActivity(DownloadAsync.class, next).setup();
		return download.get();
	}

	static AlertDialog dialog() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	static String message() {
		return shadowOf(dialog()).getMessage().toString();
	}

	static void press(String word) {
		// Only the positive and negative buttons are searched, so a neutral button can't be
		// pressed by its word.
		for (int which : new int[] {AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE}) {
			Button button = dialog().getButton(which);
			if (button != null && word.equals(button.getText().toString())) {
				button.performClick();
				// Idling runs the work the click posted, such as dismissing the dialog and showing
				// the next one or finishing, before the caller asserts.
				shadowOf(Looper.getMainLooper()).idle();
				return;
			}
		}
		throw new AssertionError("no button " + word + " on " + message());
	}

	static void waitUntil(BooleanSupplier done) throws InterruptedException {
		// Polls at most 3000 times at 20 ms, about 60 seconds, and idles the main looper each
		// round so results that the background task posts to the main thread are delivered.
		for (int i = 0; !done.getAsBoolean(); i++) {
			assertTrue("timed out", i < 3000);
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/* presses a dialog's button and waits for the answer: another dialog, or the screen closing */
	static void pressAndWait(Activity activity, String word) throws InterruptedException {
		AlertDialog asked = dialog();
		press(word);
		// Dialogs are compared by identity, so a newly shown dialog counts as the answer even with
		// the same text; if the old one stays and the screen stays open, waitUntil times out.
		waitUntil(() -> activity.isFinishing() || dialog() != asked);
	}

	/* asserts that the download screen closed with the answer to leave, and the reader with it */
	void assertLeft(DownloadAsync activity) {
		assertTrue(activity.isFinishing());
		// Resuming the paused reader makes its onResume see -1111 and call finish.
		assertEquals(-1111, AwesomePagerActivity.index_activity_response);
		reader.resume();
		assertTrue(reader.get().isFinishing());
	}

	/* asserts that all pages are in place and the reader shows page 1 */
	void assertDone(DownloadAsync activity) {
		// The latest dialog's message and errorMsg make up the failure text, so a run that ended
		// on an error shows why.
		assertTrue(message() + DownloadAsync.RotationAwareTask.errorMsg, activity.isFinishing());
		// All 604 pages were unpacked and no part file is left in qdata.
		assertEquals(604, qdata.list((dir, name) -> name.endsWith(".png")).length);
		assertEquals(0, qdata.list((dir, name) -> name.endsWith(".zip")).length);
		reader.resume();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(reader.get().isFinishing());
		// Page 1 is the pager's first child; width 30 is the width of DataSet's page images, so a
		// decoded bitmap is shown, not an empty view.
		assertEquals(0, reader.get().pager.getCurrentItem());
		ImageView page = (ImageView) reader.get().pager.getChildAt(0);
		assertEquals(30, ((BitmapDrawable) page.getDrawable()).getBitmap().getWidth());
	}

	@Test
	public void firstRunDownloadsExtractsAndShowsPageOne() throws Exception {
		DownloadAsync activity = start();
		assertEquals("Data files not found!", shadowOf(dialog()).getTitle());
		// On a first run all 3 parts are missing.
		assertTrue(message().startsWith("Shall I one time download 3 data files (~20 MB each)"));
		pressAndWait(activity, "Yes, Do it!");
		// After the run the progress text still holds its last step, unpacking part 3 of 3.
		assertEquals("Exctracting file 3/3 ...", DownloadAsync.progressText.getText().toString());
		assertDone(activity);
	}

	@Test
	public void runCutShortResumesWithTheMissingParts() throws Exception {
		// The mirror's AsanQuran folder is replaced by one holding only part 1, so parts 2 and 3
		// answer 404; the second start asks for only 2 files, which shows that part 1 was kept.
		File parts = net.file("http://mirror-a.example/files/AsanQuran");
		parts.delete();
		parts.mkdirs();
		File part1 = new File(DataSet.folder(), "AsanQuran_part1.zip");
		Files.createSymbolicLink(new File(parts, part1.getName()).toPath(), part1.toPath());
		DownloadAsync activity = start();
		pressAndWait(activity, "Yes, Do it!");
		assertTrue(message().startsWith("An error encountered during file download!"));
		press("Cancel");
		assertLeft(activity);

		new File(parts, part1.getName()).delete();
		parts.delete();
		// Puts the full mirror back for the second run.
		net.mirror("http://mirror-a.example/files/");
		Thread.sleep(1100); // a start less than a second after the last saved state aborts
		activity = start();
		assertTrue(message().startsWith("Shall I one time download 2 data files"));
		pressAndWait(activity, "Yes, Do it!");
		assertDone(activity);
	}

	@Test
	public void noExitLeaves() {
		DownloadAsync activity = start();
		press("No, Exit!");
		assertLeft(activity);
	}

	@Test
	public void abortButtonLeaves() {
		DownloadAsync activity = start();
		// Holding the stub's answers keeps the task waiting on its first request, so the abort
		// lands while the task runs; the release then lets the aborted task end.
		net.held = new CountDownLatch(1);
		press("Yes, Do it!");
		activity.findViewById(R.id.abortbutton).performClick();
		net.held.countDown();
		assertLeft(activity);
	}

	@Test
	public void backThenNoAbortLeaves() throws Exception {
		DownloadAsync activity = start();
		net.held = new CountDownLatch(1);
		press("Yes, Do it!");
		activity.onBackPressed();
		assertEquals("Are you leaving?", shadowOf(dialog()).getTitle());
		press("No, Abort!");
		net.held.countDown();
		// Finishing can follow the press later here, so the test polls for it before asserting.
		waitUntil(activity::isFinishing);
		assertLeft(activity);
	}

	@Test
	public void backgroundKeepsTheDownloadGoing() throws Exception {
		DownloadAsync activity = start();
		// After Yes, the fourth child of the abort button's parent is clicked; it is found by
		// position, so a layout change moves it, and the assert below shows that it sends the task
		// to the back.
		press("Yes, Do it!");
		((android.view.ViewGroup) DownloadAsync.abortButton.getParent()).getChildAt(3).performClick();
		assertTrue(shadowOf(activity).isTaskMovedToBack());
		activity.onBackPressed();
		// Ok, download lets the run go on, and the answer 1 means the data is in place, which the
		// reader turns into page 1.
		pressAndWait(activity, "Ok, download");
		assertEquals(1, AwesomePagerActivity.index_activity_response);
		assertDone(activity);
	}

	@Test
	public void noFreeSpace() {
		// Zero free and available blocks make the space check fail before any download is offered.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 0, 0);
		DownloadAsync activity = start();
		assertTrue(message().startsWith("It seems SD card on this device doesn't have enough space."));
		press("Exit");
		assertLeft(activity);
	}

	@Test
	public void noConnectivity() throws Exception {
		// Without this host's folder the stub answers 404 to the connectivity check.
		net.file("http://www.google.com/").delete();
		DownloadAsync activity = start();
		pressAndWait(activity, "Yes, Do it!");
		assertTrue(message().startsWith("There is no internet connectivity"));
		press("Exit");
		assertLeft(activity);
	}

	@Test
	public void mirrorListUnreachable() throws Exception {
		// With the mirror-list file gone its host answers 404, which gives the could-not-connect
		// message.
		net.file(StubInternet.mirrorList).delete();
		DownloadAsync activity = start();
		pressAndWait(activity, "Yes, Do it!");
		assertTrue(message().startsWith("Could not connect to server for data download!"));
		press("Ok");
		assertLeft(activity);
	}

	@Test
	public void mirrorListWithoutThisAppOffersTheErrorReport() throws Exception {
		// The list has a section only for another app, so no mirror for AsanQuran/Qdata is found;
		// after Ok the screen leaves and opens an email chooser whose text carries the error
		// report.
		net.write(StubInternet.mirrorList, "<OtherApp/data>\n1 # http://mirror-a.example/files/\n</OtherApp/data>\n");
		DownloadAsync activity = start();
		pressAndWait(activity, "Yes, Do it!");
		assertTrue(message().startsWith("An error encountered during file download!"));
		press("Ok");
		assertLeft(activity);
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertTrue(email.getStringExtra(Intent.EXTRA_TEXT).contains("There is no entry for download servers"));
	}

	@Test
	public void lostHost() throws Exception {
		net.write(StubInternet.mirrorList, "<all>\n1 # http://lost.example/files/\n</all>\n");
		// A host in http.nonProxyHosts bypasses the stub proxy and can't be resolved, which gives
		// the lost-connection message; the next StubInternet constructor clears the property
		// again.
		System.setProperty("http.nonProxyHosts", "lost.example");
		DownloadAsync activity = start();
		pressAndWait(activity, "Yes, Do it!");
		assertTrue(message().startsWith("Internet connection lost during the file download!"));
		press("Ok");
		assertLeft(activity);
	}

	@Test
	public void partOfWrongLengthIsFetchedFromTheNextMirror() throws Exception {
		// mirrors of equal weight are tried in the listed order
		net.write(StubInternet.mirrorList, "<AsanQuran/Qdata>\n1 # http://short.example/\n"
				+ "1 # http://mirror-a.example/files/\n</AsanQuran/Qdata>\n");
		// The first mirror serves a few bytes for part 1, which fails the length check; errorMsg
		// records file 1 from server 0, the part comes from mirror-a instead, and the run still
		// completes.
		net.write("http://short.example/AsanQuran/AsanQuran_part1.zip", "too short");
		DownloadAsync activity = start();
		pressAndWait(activity, "Yes, Do it!");
		assertTrue(DownloadAsync.RotationAwareTask.errorMsg.contains("downloadVerificationFailed(fileIndex:1 serverIndex:0)"));
		assertDone(activity);
	}

	@Test
	public void partOfWrongLengthOnEveryMirrorIsAnError() throws Exception {
		net.write(StubInternet.mirrorList, "<AsanQuran/Qdata>\n1 # http://short.example/\n</AsanQuran/Qdata>\n");
		File part1 = net.file("http://short.example/AsanQuran/AsanQuran_part1.zip");
		part1.getParentFile().mkdirs();
		// A small valid zip of the wrong length on the only mirror leaves no other source, so the
		// run ends on the error dialog.
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(part1))) {
			zip.putNextEntry(new ZipEntry("1.png"));
		}
		DownloadAsync activity = start();
		pressAndWait(activity, "Yes, Do it!");
		assertTrue(message().startsWith("An error encountered during file download!"));
	}

	@Test
	public void partThatIsNoZipIsFetchedAgain() throws Exception {
		net.write(StubInternet.mirrorList, "<AsanQuran/Qdata>\n1 # http://broken.example/\n</AsanQuran/Qdata>\n");
		File part1 = net.file("http://broken.example/AsanQuran/AsanQuran_part1.zip");
		part1.getParentFile().mkdirs();
		// Zeros of exactly the expected length pass the length check but are no zip; after the
		// failed run the next start still counts 3 missing parts, so the broken part was not kept.
		try (RandomAccessFile zeros = new RandomAccessFile(part1, "rw")) {
			zeros.setLength(DownloadAsync.fileLength[0]);
		}
		DownloadAsync activity = start();
		pressAndWait(activity, "Yes, Do it!");
		assertTrue(message().startsWith("An error encountered during file download!"));
		press("Cancel");
		assertLeft(activity);
		Thread.sleep(1100);
		start();
		assertTrue(message().startsWith("Shall I one time download 3 data files"));
	}

	@Test
	public void zipEntryOutsideQdataIsRefused() throws Exception {
		DownloadAsync activity = start();
		qdata.mkdirs();
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(qdata, "AsanQuran_part1.zip")))) {
			zip.putNextEntry(new ZipEntry("../1.png"));
			zip.write(1);
		}
		// unzip is called directly on a hand-made part 1 whose single entry, ../1.png, would land
		// in qdata's parent.
		new DownloadAsync.RotationAwareTask(activity, 1, 1).unzip(1);
		assertFalse(new File(qdata.getParentFile(), "1.png").exists());
		assertTrue(DownloadAsync.RotationAwareTask.errorMsg.contains("Zip entry outside target directory"));
	}

	@Test
	public void rotationKeepsTheRunningTask() throws Exception {
		start();
		AlertDialog asked = dialog();
		net.held = new CountDownLatch(1);
		press("Yes, Do it!");
		// recreate destroys and rebuilds the activity as a rotation does; the new instance must
		// show the running task's progress and finish, and no new dialog appears, since the latest
		// is still the Yes one.
		DownloadAsync rotated = download.recreate().get();
		net.held.countDown();
		ProgressBar progress = rotated.findViewById(R.id.ProgressBar01);
		waitUntil(() -> progress.getProgress() > 0);
		waitUntil(rotated::isFinishing);
		assertSame(asked, dialog());
		assertDone(rotated);
	}

	@Test
	public void mirrorListOrdersEachListedMirrorOnce() throws Exception {
		// Only the AsanQuran/Qdata section counts; lines before it, after it and in other sections
		// are ignored, and each of its three mirrors appears exactly once whatever its weight,
		// including 0 and a non-number.
		net.write(StubInternet.mirrorList, "% mirrors\n<OtherApp/data>\n5 # http://other.example/\n</OtherApp/data>\n\n"
				+ "<AsanQuran/Qdata>\n3 # http://a.example/\n0 # http://b.example/\nx # http://c.example/\n"
				+ "</AsanQuran/Qdata>\n1 # http://after.example/\n");
		DownloadAsync activity = start();
		// doInBackground runs on the test thread here, and the static serverURLs it leaves is
		// checked as a set, with the length ruling out repeats.
		new DownloadAsync.RotationAwareTask(activity, 4, 4).doInBackground();
		assertEquals(new HashSet<>(Arrays.asList("http://a.example/", "http://b.example/", "http://c.example/")),
				new HashSet<>(Arrays.asList(DownloadAsync.RotationAwareTask.serverURLs)));
		assertEquals(3, DownloadAsync.RotationAwareTask.serverURLs.length);
	}
}

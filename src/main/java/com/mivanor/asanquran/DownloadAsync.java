/*
 * Downloads three numbered zip data archives once and extracts them into a folder on external
 * storage, with an activity that asks the user, shows progress and reports errors. The activity
 * builds a retained RotationAwareTask whose background loop alternates between downloading archive
 * n and extracting it. After every step it saves both 1-based counters to private preferences, so
 * a later launch resumes where the previous one stopped. Mirror addresses come from a text list
 * fetched from a fixed set of hosts and are put in weighted random order; a size mismatch moves on
 * to the next mirror. The task reports to whichever activity is attached, and every run ends in
 * markAsDone, which either finishes the activity or opens the dialog matching the task's static
 * errorType.
 */
package com.mivanor.asanquran;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.StatFs;
import android.os.SystemClock;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

/**
 * Holds the UI and the resume counters; the task survives a rotation through the non-configuration
 * instance, while the progress views are static fields reassigned on each onCreate.
 */
public class DownloadAsync extends Activity {
	/**
	 * Archives are numbered 1 to this value; the counters run from 1 and reach this value plus one
	 * once every archive is handled.
	 */
	static final int fileToBeDownloaded = 3;
	/**
	 * One zip per downloaded file, so extraction ends at the same index as downloading.
	 */
	static final int zipFilesToBeExtracted = fileToBeDownloaded;
	
	/**
	 * Static, so each onCreate replaces them with the views of the newest activity instance.
	 */
	static ProgressBar progressBar;
	static TextView progressText;
	static Button abortButton;
	AlertDialog fileDownloadAlertDialog;
	/**
	 * Next archive index to download or extract, loaded from preferences in onCreate; the task
	 * receives it and keeps its own copies.
	 */
	int downloadedFiles;
	int extractedFiles;
	private RotationAwareTask task = null;
	boolean taskIsDone=false;
	/**
	 * Set by the back-press dialog's abort button; markAsDone checks it first, so a user abort
	 * ends the activity instead of showing an error dialog.
	 */
	boolean abortRequested=false;
	/**
	 * Shared editor for this activity's private preferences; saveState and abortDownload both
	 * commit through it.
	 */
	static SharedPreferences.Editor preferenceEditor; 
	/* the content of these 2 vars has to be in sync with the files in download server */
	static int[] fileLength = {20090275, 18385734, 18247844};
	/**
	 * Appended to the chosen mirror base together with the index and .zip, e.g. index 2 gives base
	 * + AsanQuran/AsanQuran_part2.zip.
	 */
	static String serverURLsubPath = "AsanQuran/AsanQuran_part";
	/**
	 * Folder under AwesomePagerActivity.SDCardRoot that receives both the archives and their
	 * extracted contents; it also names this app's section in the mirror list.
	 */
	static String localAppDir = "AsanQuran/Qdata";
	static String localZipFilePrefix = "AsanQuran_part";

	public static boolean isOnline; 
	/**
	 * These ids serve both as showDialog ids and as errorType values, which markAsDone maps back
	 * to a dialog.
	 */
	private static final int BACK_BUTTON_PRESSED_DIALOG = 0;
	private static final int DOWNLOAD_FILE_DIALOG = 1;
	private static final int ERROR_ENCOUNTERED_DIALOG = 2;
	private static final int ERROR_ENCOUNTERED_DIALOG_UNKNOWN_HOST = 3;
	private static final int ERROR_ENCOUNTERED_DIALOG_NO_SPACE = 4;
	private static final int ERROR_ENCOUNTERED_DIALOG_ZIP_FILE_CORRUPTED = 5;
	private static final int ERROR_ENCOUNTERED_DIALOG_NO_CONNECTIVITY = 7;
	/**
	 * Has no branch of its own in markAsDone, so it falls through to the generic error dialog,
	 * which onCreateDialog also builds for this id.
	 */
	private static final int ERROR_ENCOUNTERED_URLS_TEXT_FAILED = 6;
	private static final int ERROR_ENCOUNTERED_URLS_TEXT_ACCESS_FAILED = 8;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.file_download_ui);
		preferenceEditor = getPreferences(MODE_PRIVATE).edit();
        progressBar = findViewById(R.id.ProgressBar01);
        progressText = findViewById(R.id.ProgressText);
        abortButton = findViewById(R.id.abortbutton);
        // The default 1 means nothing has been done yet; after a full run both counters are 4.
        downloadedFiles = getPreferences(MODE_PRIVATE).getInt("downloadedFiles", 1);
        extractedFiles = getPreferences(MODE_PRIVATE).getInt("extractedFiles", 1);
        
        // prevent the screen from locking while task is in progress.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        
        // abort if the state was saved less than a second ago
        long start_time = getPreferences(MODE_PRIVATE).getLong("System.currentTimeMillis()", -1 );
        // The timestamp is written both by saveState after every step and by abortDownload; the
        // default -1, meaning never saved, skips this check.
        if( start_time > 0 && System.currentTimeMillis() < start_time + 1000 ) {
        	abortDownload(null);
        }
        
		// Non-null only after a configuration change, when onRetainNonConfigurationInstance has
		// handed over the running task.
		task = (RotationAwareTask) getLastNonConfigurationInstance();
		if (task == null) {
			task = new RotationAwareTask(this,downloadedFiles,extractedFiles);
			// Both counters past 3 means an earlier run finished, so the activity finishes at once
			// and the new task is never executed.
			if( downloadedFiles > fileToBeDownloaded
			    && extractedFiles > fileToBeDownloaded ) {
				markAsDone(false);
			}
			else {
				if( checkFreeSpace() ) {
					showDialog(DOWNLOAD_FILE_DIALOG);
				}
				else {
					// errorType is static on the task class, so this sets the value that
					// markAsDone reads.
					task.errorType = ERROR_ENCOUNTERED_DIALOG_NO_SPACE;
					markAsDone(true);
				}
			}
		}
		else {
			// Rebinds the retained task and repaints its last progress, because the new views
			// start empty.
			task.attach(this);
			updateProgress(task.getProgress(), task.getProgressMsg() );
			// A task that finished while detached skipped the callbacks in onPostExecute, so its
			// completion is handled here.
			if( task.allTasksFinishedGracefully ) {
				markAsDone(false);
			}
		}
	}

	/**
	 * Needs an active, connected network and then an HTTP 200 from a fixed probe address, with 30
	 * s each for connect and read; any IOException or other status counts as offline. It does
	 * network I/O on the calling thread, which is the task's background thread through
	 * populateDownloadUrls.
	 */
	public boolean isOnline() {
	    ConnectivityManager connMgr = (ConnectivityManager) 
	        getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
	    if (networkInfo != null && networkInfo.isConnected()) {
	    	try {
				URL url = new URL("http://www.google.com");
				HttpURLConnection urlc = (HttpURLConnection) url.openConnection();
				urlc.setRequestProperty("User-Agent", "Android Application");
				urlc.setRequestProperty("Connection", "close");
				urlc.setConnectTimeout(30000); 
				urlc.setReadTimeout(30000);
				urlc.connect();
				int responseCode = urlc.getResponseCode();
				urlc.disconnect();
				if(responseCode == HttpURLConnection.HTTP_OK) {
					return true;
				}
				else {
					return false;
				}
			} catch (IOException e) {
				return false;
			}
			
	    }
	    else {
	    	return false;
	    }
	}
	
	/**
	 * Detaches first so the task stops calling into the activity being destroyed; the next
	 * onCreate reattaches it.
	 */
	@Override
	public Object onRetainNonConfigurationInstance() {
		task.detach();
		return task;
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	/**
	 * Runs on the UI thread, from onProgressUpdate and from onCreate after a rotation.
	 */
	void updateProgress(int progress, String progressMsg) {
		progressBar.setProgress(progress);
		progressText.setText(progressMsg);
	}

	/**
	 * errorEncountered comes from the task. Error types without a dialog of their own, including 0
	 * and ERROR_ENCOUNTERED_URLS_TEXT_FAILED, get the generic dialog that offers an email report.
	 */
	void markAsDone( boolean errorEncountered ) {
		if( abortRequested ) {
			abortDownload(null);
		}
		else if(!errorEncountered){ 
			AwesomePagerActivity.index_activity_response=1;
			finish();
		}
		else {
			if( task.errorType == ERROR_ENCOUNTERED_DIALOG_UNKNOWN_HOST ) {
				showDialog(ERROR_ENCOUNTERED_DIALOG_UNKNOWN_HOST);
			}
			else if( task.errorType == ERROR_ENCOUNTERED_DIALOG_NO_SPACE ) {
				showDialog(ERROR_ENCOUNTERED_DIALOG_NO_SPACE);
			}
			else if( task.errorType == ERROR_ENCOUNTERED_DIALOG_ZIP_FILE_CORRUPTED ) {
				showDialog(ERROR_ENCOUNTERED_DIALOG_ZIP_FILE_CORRUPTED);
			}
			else if( task.errorType == ERROR_ENCOUNTERED_DIALOG_NO_CONNECTIVITY ) {
				showDialog(ERROR_ENCOUNTERED_DIALOG_NO_CONNECTIVITY);
			}
			else if( task.errorType == ERROR_ENCOUNTERED_URLS_TEXT_ACCESS_FAILED ) {
				showDialog(ERROR_ENCOUNTERED_URLS_TEXT_ACCESS_FAILED);
			}
			else {
				showDialog(ERROR_ENCOUNTERED_DIALOG);
			}
		}
	}

	/**
	 * Click handler bound in the layout; it leaves the task running while the app goes to the
	 * background.
	 */
	public void sendToBackground(View v) {
		moveTaskToBack(true);
	}
	
	/**
	 * Called from the task's background thread after every loop step, so the counters survive
	 * process death; commit writes synchronously.
	 */
	private void saveState(int downloadedFiles, int extractedFiles) {
		preferenceEditor.putInt("downloadedFiles", downloadedFiles);
		preferenceEditor.putInt("extractedFiles", extractedFiles);
		preferenceEditor.putLong("System.currentTimeMillis()", System.currentTimeMillis());
		preferenceEditor.commit();
	}
	
	/**
	 * Serves as both a layout click handler and a programmatic exit. It sets the abort flag so the
	 * background loop stops at its next check, detaches the task, and records the timestamp that
	 * makes a relaunch within one second abort as well.
	 */
	public void abortDownload(View v) {
		if (task != null){ 
			task.abortTask(); 
			task.detach();
		}
		preferenceEditor.putLong("System.currentTimeMillis()", System.currentTimeMillis());
		preferenceEditor.commit();
		AwesomePagerActivity.index_activity_response = -1111;
		finish();
	}
	
	@Override
	public void onBackPressed() {
		showDialog(BACK_BUTTON_PRESSED_DIALOG);		
	}

	/**
	 * Opens a chooser for a mail-send intent whose body is the accumulated errorMsg; when no app
	 * handles it, a toast is shown instead.
	 */
	public void sendMail(String errorMsg) {
		String[] TO = {"info@appmaker.example"};
	    Intent emailIntent = new Intent(Intent.ACTION_SEND);
	    emailIntent.setType("message/rfc822");
	    emailIntent.putExtra(Intent.EXTRA_EMAIL, TO);
	    String subject = "Error Report - "+localAppDir+" v2.3.0";
	    emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
	    emailIntent.putExtra(Intent.EXTRA_TEXT, errorMsg);
	    emailIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

	    try {
	       startActivity(Intent.createChooser(emailIntent, "Report error..."));
	    }
	    catch (ActivityNotFoundException ex) {
	       Toast.makeText(this, "There are no email clients installed.", 
	    		   				Toast.LENGTH_SHORT).show();
	    }
	}
	
	/**
	 * Activity-managed dialogs are built once per id and then reused, so texts computed here, such
	 * as the file count, reflect the state at the first show.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
	    AlertDialog alert = null;

	    if (id == BACK_BUTTON_PRESSED_DIALOG) {
		    alert = new AlertDialog.Builder(this).create(); 
		    alert.setTitle("Are you leaving?");
		    alert.setMessage("May I continue running in background?");
		    alert.setIcon(R.drawable.ic_menu_help);
		    alert.setButton(AlertDialog.BUTTON_POSITIVE,"Ok, download",					
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							moveTaskToBack(true);
						}
					});
		    alert.setButton(AlertDialog.BUTTON_NEGATIVE,"No, Abort!",					
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// Stops the loop; the resulting onPostExecute then sees abortRequested
							// and exits through abortDownload.
							abortRequested=true;
							task.abortTask();
						}
					});
		}
	    else if (id == DOWNLOAD_FILE_DIALOG) {
		    fileDownloadAlertDialog = new AlertDialog.Builder(this).create(); 
		    fileDownloadAlertDialog.setCancelable(false);
		    fileDownloadAlertDialog.setTitle("Data files not found!");
		    // E.g. downloadedFiles 2 gives 3 - 2 + 1 = 2 files, each shown as (int)(20090275/1e6)
		    // = 20 MB. When every file is downloaded but some are still unextracted, only
		    // extraction is offered.
		    if( fileToBeDownloaded >= downloadedFiles ) {
		    	fileDownloadAlertDialog.setMessage("Shall I one time download "+
		    			(fileToBeDownloaded - downloadedFiles+1)+" data files (~"+
		    			(int)(fileLength[0]/1e6)+" MB each) to run this software offline?");
		    }
		    else {
		    	fileDownloadAlertDialog.setMessage("Shall I extract downloaded data files?");
		    }
		    fileDownloadAlertDialog.setIcon(R.drawable.ic_menu_help);
		    fileDownloadAlertDialog.setButton(AlertDialog.BUTTON_POSITIVE,"Yes, Do it!",					
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// An AsyncTask can be executed only once; the dialog cannot be
							// cancelled, so this button is the single start path.
							task.execute();
						}
					});
		    fileDownloadAlertDialog.setButton(AlertDialog.BUTTON_NEGATIVE,"No, Exit!",					
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							abortDownload(null);
						}
					});
			alert = fileDownloadAlertDialog;
	    }
	    else if (id == ERROR_ENCOUNTERED_DIALOG ||
	    		id == ERROR_ENCOUNTERED_URLS_TEXT_FAILED) {
	        AlertDialog.Builder builder = new AlertDialog.Builder(this);
	        builder.setMessage("An error encountered during file download!\nPress OK to open email dialog for error reporting.")
	               .setCancelable(false)
	               .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
	                   public void onClick(DialogInterface dialog, int id) {
	                	   // abortDownload finishes the activity first; the mail chooser is
	                	   // started with FLAG_ACTIVITY_NEW_TASK, so it still opens afterwards.
	                	   abortDownload(null);
	                	   sendMail(task.errorMsg);
	                   }
	               })
	              .setNegativeButton("Cancel",  new DialogInterface.OnClickListener() {
	                   public void onClick(DialogInterface dialog, int id) {
	                	   abortDownload(null);
	                   }
	               });
	        alert = builder.create();
	    }
	    else if (id == ERROR_ENCOUNTERED_URLS_TEXT_ACCESS_FAILED) {
	        AlertDialog.Builder builder = new AlertDialog.Builder(this);
	        builder.setMessage("Could not connect to server for data download! This could be because of some firewall on the way. Please try again after connecting through another network.")
	               .setCancelable(false)
	               .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
	                   public void onClick(DialogInterface dialog, int id) {
	                	   abortDownload(null);
	                   }
	               });
	        alert = builder.create();
	    }
	    else if (id == ERROR_ENCOUNTERED_DIALOG_UNKNOWN_HOST) {
	        AlertDialog.Builder builder = new AlertDialog.Builder(this);
	        builder.setMessage("Internet connection lost during the file download!\n" +
	        					" Ensure the internet connectivity and try running the app again.")
	               .setCancelable(false)
	               .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
	                   public void onClick(DialogInterface dialog, int id) {
	                	   abortDownload(null);
	                   }
	               });
	        alert = builder.create();
	    }
	    else if (id == ERROR_ENCOUNTERED_DIALOG_NO_CONNECTIVITY) {
	        AlertDialog.Builder builder = new AlertDialog.Builder(this);
	        builder.setMessage("There is no internet connectivity or the connection is too slow to download the data files." +
					" Please try again later.")
	               .setCancelable(false)
	               .setPositiveButton("Exit", new DialogInterface.OnClickListener() {
	                   public void onClick(DialogInterface dialog, int id) {
	                	   abortDownload(null);
	                   }
	               });
	        alert = builder.create();
	    }
	    else if (id == ERROR_ENCOUNTERED_DIALOG_NO_SPACE) {
	        AlertDialog.Builder builder = new AlertDialog.Builder(this);
	        // requiredSpace was filled by the checkFreeSpace call that led to this dialog.
	        builder.setMessage("It seems SD card on this device doesn't have enough space."+
	        		"The app needs approx. "+
	        		(int)Math.ceil(requiredSpace/1e6)+" MBytes.\n"+
	        		"Make the space available and try running the app again.")
	               .setCancelable(false)
	               .setPositiveButton("Exit", new DialogInterface.OnClickListener() {
	                   public void onClick(DialogInterface dialog, int id) {
	                	   abortDownload(null);
	                   }
	               });
	        alert = builder.create();
	    }
	    else if (id == ERROR_ENCOUNTERED_DIALOG_ZIP_FILE_CORRUPTED) {
	        AlertDialog.Builder builder = new AlertDialog.Builder(this);
	        builder.setMessage("The data file was corrupted during download. "+
	        		"Please run the app again to retry data file download.")
	               .setCancelable(false)
	               .setPositiveButton("Exit", new DialogInterface.OnClickListener() {
	                   public void onClick(DialogInterface dialog, int id) {
	                	   abortDownload(null);
	                   }
	               });
	        alert = builder.create();
	    }
	    return alert;
	}

	private long requiredSpace;
	/**
	 * Free bytes are available blocks times block size on the volume of SDCardRoot. The total
	 * starts at the first file's length and then adds all three lengths: 20090275 + 56723853 =
	 * 76814128 bytes, which the dialog shows as 77 MB. Free space must strictly exceed that total.
	 */
	public boolean checkFreeSpace() {
		requiredSpace = fileLength[0];
		
		StatFs stats = new StatFs(AwesomePagerActivity.SDCardRoot.getPath());
		
		long availableBlocks = stats.getAvailableBlocks();
		long blockSizeInBytes = stats.getBlockSize();
		long freeSpaceInBytes = availableBlocks * blockSizeInBytes;

		for (int i = 0; i < fileLength.length; i++) {
			requiredSpace += fileLength[i];
		}
		
		return freeSpaceInBytes > requiredSpace;
	}
	
	/**
	 * Static nested class, so a retained instance keeps no implicit reference to a destroyed
	 * activity; it reaches the UI only through the activity field set by attach.
	 */
	static class RotationAwareTask extends AsyncTask<Void, Void, Void> {
		/**
		 * Static and cumulative: it starts with the device model, maker, product, OS release, API
		 * level and locale, then gathers stack traces from every failure, and becomes the body of
		 * the error email.
		 */
		static String errorMsg = ""; 
		/**
		 * Static, so the activity reads it as task.errorType; 0 means no specific error.
		 */
		static int errorType;
		static String[] serverUrlInfo = {
			"http://mirror1.example/download/AndroidApps/urls.txt",
			"http://mirror2.example/download/AndroidApps/urls.txt",
			"http://appmaker.example/download/AndroidApps/urls.txt",
			"http://www.university.example/download/AndroidApps/urls.txt",
			"http://mirror3.example/download/AndroidApps/urls.txt"
		};
		/**
		 * Index into serverURLs of the mirror in use; because it is static, it carries over
		 * between files, so later files start at the last mirror that worked.
		 */
		static int serverIndex=0;
		private final int fileToBeDownloaded = DownloadAsync.fileToBeDownloaded;
		private final int zipFilesToBeExtracted = DownloadAsync.zipFilesToBeExtracted;
		private DownloadAsync activity = null;
		private String progressMsg = "Please wait ...";
		private int progress = 0;
		/**
		 * Polled by the copy loops and by doInBackground; set from the UI thread through
		 * abortTask.
		 */
		private boolean abortThisTask = false;
		private boolean errorEncountered = false;
		private boolean allTasksFinishedGracefully = false;
		private int downloadedFiles;
		private int extractedFiles;
		/**
		 * Static, so once filled it survives new task instances in the same process, and
		 * doInBackground skips the list lookup.
		 */
		static String[] serverURLs = null;

		/**
		 * Resets the static errorMsg, serverIndex and errorType for a fresh run, but keeps
		 * serverURLs.
		 */
		RotationAwareTask(DownloadAsync activity, int downloadedFiles, int extractedFiles) {
			this.downloadedFiles = downloadedFiles;
			this.extractedFiles = extractedFiles;
			abortThisTask = false;
			errorMsg = "<m>"+Build.MODEL+" <M>"+Build.MANUFACTURER+" <p>"+Build.PRODUCT+" <v>"+
					Build.VERSION.RELEASE+" <api>"+Build.VERSION.SDK_INT+" <lc>"+
					Locale.getDefault().getISO3Country()+"/"+Locale.getDefault().getISO3Language()+"\n";
			serverIndex=0;
			errorType=0;
			attach(activity);
		}

		/**
		 * Returns false with errorType set when the device is offline, when no mirror list could
		 * be read, or when the list has no usable section; on success it fills serverURLs.
		 */
		private boolean populateDownloadUrls() {
			if( !activity.isOnline() ) {
	        	this.errorType = ERROR_ENCOUNTERED_DIALOG_NO_CONNECTIVITY;
	        	this.errorEncountered = true;
	        	return false;
	        }
			String urls=readUrlFile();
			if(urls.length()==0) {
	        	this.errorType = ERROR_ENCOUNTERED_URLS_TEXT_ACCESS_FAILED;
	        	this.errorEncountered = true;
	        	return false;
			}
			// Inside a section each line reads weight#url, e.g. '3 # base' gives weight 3. Blank
			// lines and lines starting with % are skipped, and entry lines before any section
			// header are ignored.
			String[] lines = urls.split("\n");

			/* following 2 parallel arrays will contain URLs and corresponding weights: */
			LinkedList<String> downlinkUrls = new LinkedList<String>();
			LinkedList<Integer> tmpWeights = new LinkedList<Integer>();
			
			/* true once the section for this app (or for all apps) has started */
			boolean inAppSection = false;
			for( int i=0; i<lines.length; i++) {
				if( lines[i].length() == 0 ) {
					continue;
				}
				else if( lines[i].startsWith("%") ) {
					continue;
				}
				else if( lines[i].startsWith("<"+localAppDir)
						|| lines[i].startsWith("<all>") ) {
					inAppSection = true;
				}
				else if( lines[i].startsWith("</"+localAppDir)
						|| lines[i].startsWith("</all") ) {
					break;
				}
				else if( inAppSection ) {
					String[] tokens = lines[i].split("#");
					downlinkUrls.add(tokens[1].trim());
					int weight;
					try {
						weight = Integer.parseInt(tokens[0].trim());
						// Zero, negative or non-numeric weights become 1, so every listed URL
						// stays eligible.
						if( weight <= 0 ) {
							weight = 1;
						}
					}catch (NumberFormatException e) {
						// ignored: weight defaults to 1
						weight = 1;
					}
					tmpWeights.add(weight);
				}
			}

			/* did not get field in server info instructions for this app or that */
			if( downlinkUrls.size() == 0 ) {
				// A section header with no entries is treated like a missing section.
				inAppSection = false;
			}

			/* if entry not found, return empty handed */
			if ( !inAppSection ) {
				this.errorEncountered = true;
				this.errorType = ERROR_ENCOUNTERED_URLS_TEXT_FAILED;
				errorMsg += "There is no entry for download servers\n";
				errorMsg += urls;
				return false;
			}

			/* choose servers randomly, weighted */
			SecureRandom rndGen = new SecureRandom();
			serverURLs = new String[downlinkUrls.size()];
			int cntChosenServers = 0;
			// Each round draws one remaining URL and removes it, so serverURLs ends up as a
			// complete ordering of all URLs in which heavier ones tend to come first.
			while( downlinkUrls.size() > 0 ) {
				int[] weights = new int[tmpWeights.size()];
				int weightSum = 0, actualIndex = 0;
				// get weight sum:
				for( int i=0; i<tmpWeights.size(); i++) {
					weights[i] = tmpWeights.get(i);
					weightSum += weights[i];
				}
				// The sorted copy is used only to pick a weight value; that value is then mapped
				// back to a position in the unsorted list.
				Arrays.sort(weights);
				// rndNum lies in 1..weightSum, since the remainder lies strictly between
				// -weightSum and weightSum.
				int rndNum = Math.abs(rndGen.nextInt()%weightSum)+1;
				// Walks the cumulative sums of the sorted weights. E.g. weights 3 and 1 sort to
				// [1,3] with sum 4: rndNum 1 picks weight 1, while rndNum 2 to 4 leave the loop
				// with the default last index, weight 3, a chance of 3/4.
				int weightIndex = weights.length-1, sum = weights[0];
				for( int i=0; i<weights.length-1; i++ ) {
					if( rndNum <= sum ) {
						weightIndex = i;
						break;
					}
					sum += weights[i+1];
				}
				// Takes the first remaining URL whose weight equals the picked value, so among
				// equal weights the earlier list entry is drawn first.
				for( int i=0; i<weights.length; i++ ) {
					if( tmpWeights.get(i)==weights[weightIndex] ) {
						actualIndex = i;
						break;
					}
				}
				// now pick from our main arrays using this actual index:
				tmpWeights.remove(actualIndex);
				serverURLs[cntChosenServers] = downlinkUrls.remove(actualIndex);
				cntChosenServers++;
			}
			return true;
		}

		/**
		 * Tries the list hosts in order and returns the text of the first one read without an
		 * exception, with every line ending in a newline; when all fail it returns an empty
		 * string.
		 */
		private static String readUrlFile() {
			String stringText = "";
			for ( int i=0; i<serverUrlInfo.length; i++) {
				boolean error=false;
				stringText = "";
		        try {	        			 
	        		URL textUrl = new URL(serverUrlInfo[i]);
	        		try {
						// A failed name lookup is only logged; openStream below still runs, and
						// its IOException moves on to the next host.
						InetAddress.getByName(textUrl.getHost());
					} catch (UnknownHostException e) {
						StringWriter sw = new StringWriter();
						e.printStackTrace(new PrintWriter(sw));
						errorMsg += "\n\nreadUrlFile()\nUnknownHostException:"+"("+serverUrlInfo[i]+")\n"+sw.toString()+"\n";
					}
	        		// open a stream on the URL for reading
	        		BufferedReader bufferReader = new BufferedReader(new InputStreamReader(textUrl.openStream()));
	        		String line;
	        		while ((line = bufferReader.readLine()) != null){
	        			stringText += line + "\n";
	        		} 
	        		bufferReader.close();
	        	} catch (MalformedURLException e) {
					error = true;
					StringWriter sw = new StringWriter();
					e.printStackTrace(new PrintWriter(sw));
					errorMsg += "\n\nreadUrlFile()\nIOException:"+"(serverIndex:"+i+")\n"+sw.toString()+"\n";
					
				}
				catch (IOException e) { 
					error = true;
					StringWriter sw = new StringWriter();
					e.printStackTrace(new PrintWriter(sw));
					errorMsg += "\n\nreadUrlFile()\nIOException:"+"(serverIndex:"+i+")\n"+sw.toString()+"\n";
				} 
	        	if( error ) {
	        		stringText = "";
	        		continue;
	        	}
		        // Stops at the first host that was read, even if its text is empty.
		        break;
	        }
	        return stringText;
		}
		
		@Override
		protected Void doInBackground(Void... unused) {
			if ( serverURLs == null ) {
				if( !populateDownloadUrls() ) {
					return null;
				}
			}
			// The counters name the next archive, and a download runs while downloadedFiles is not
			// ahead of extractedFiles. Starting from 1,1 the order is download 1, extract 1,
			// download 2 and so on, ending at 4,4.
			while( downloadedFiles<=this.fileToBeDownloaded
					|| extractedFiles<=this.zipFilesToBeExtracted ) {
				if( downloadedFiles<=extractedFiles ) {
					progressMsg = "Downloading file "+downloadedFiles+
							"/"+fileToBeDownloaded+" ...";
					progress = 0;
					downloadFile(downloadedFiles);
					// A failed or aborted download leaves downloadedFiles unchanged, so the same
					// archive is fetched again on the next run.
					if( errorEncountered || abortThisTask ) {
						break;
					}
					downloadedFiles++;
				}
				else if( downloadedFiles>extractedFiles ) {
					progressMsg = "Exctracting file "+extractedFiles+
						"/"+zipFilesToBeExtracted+" ...";
					progress = 0;
					unzip(extractedFiles);
					if( !errorEncountered && !abortThisTask ) {
						extractedFiles++;
					}
					else {
						if( errorEncountered ) { 
							// A failed extraction steps downloadedFiles back to the extraction
							// index, so the next run downloads that archive again before
							// extracting it; e.g. 3,2 becomes 2,2. The lower bound keeps both
							// counters at 1 or more.
							downloadedFiles--;
							if( downloadedFiles<1 ) {
								downloadedFiles = 1;
								extractedFiles = 1;
							}
							break;
						}
						else if( abortThisTask ) {
							break;
						}
					}
				}
				// Saved after every step unless the task is detached during a rotation.
				if (activity != null){
					activity.saveState(downloadedFiles,extractedFiles);
				}
			}
			if( downloadedFiles > this.fileToBeDownloaded
					&& extractedFiles > this.zipFilesToBeExtracted ) {
				// Read by onCreate after a reattach, for the case where completion happened while
				// no activity was attached.
				allTasksFinishedGracefully = true;
			}
			return(null);
		}

		/**
		 * Simulates a transfer: 20 steps of 100 ms each add 5, so progress reaches 100 after about
		 * 2 s, or stops early on abort.
		 */
		void fake_downloadFile(int ind) {
			for (int i=0; i<20; ++i){ 
				SystemClock.sleep(100);
				progress += 5;
				publishProgress();
				if( abortThisTask ) break;
			}
		}

		void fake_unzip(int ind) {
			for (int i=0; i<20; ++i){ 
				SystemClock.sleep(100);
				progress += 5;
				publishProgress();
				if( abortThisTask ) break;
			}
		}

		@Override
		protected void onProgressUpdate(Void... unused) {
			if (activity != null){ activity.updateProgress(progress, progressMsg); }
		}

		@Override
		protected void onPostExecute(Void unused) {
			// Both calls are skipped while detached; onCreate then relies on
			// allTasksFinishedGracefully.
			if (activity != null){
				activity.saveState(downloadedFiles,extractedFiles);
				activity.markAsDone(errorEncountered);
			}
		}

		void detach() { activity = null; }

		void attach(DownloadAsync activity) { this.activity = activity; }

		int getProgress() { return(progress); }

		void abortTask() { abortThisTask = true; }
		
		String getProgressMsg() { return(progressMsg); }
		
		/**
		 * Compares the saved archive's size with fileLength[fileIndex-1]; a match clears
		 * errorEncountered even if downloadFile had set it. A mismatch logs, advances serverIndex
		 * and downloads again from the next mirror, recursing through downloadFile until a size
		 * matches or the mirrors run out.
		 */
		public boolean verifyDownloadedFile(int fileIndex, File zipFile) {
			boolean writeSeemsOk = false;
			File downloadedFile = new File(AwesomePagerActivity.SDCardRoot, localAppDir+
					File.separator+localZipFilePrefix+fileIndex+".zip");
			if( downloadedFile.exists()
				&& downloadedFile.length() == fileLength[fileIndex-1] ) {
				writeSeemsOk = true;
				errorEncountered = false;
			}
			else {
				errorMsg += "\n\ndownloadVerificationFailed(fileIndex:"+fileIndex+" serverIndex:"+serverIndex+")\n\n";
				if( ++serverIndex < serverURLs.length ) {
					writeSeemsOk = downloadFile(fileIndex);
				}
				else {
					errorEncountered = true;
				}
			}
			return writeSeemsOk;
		}

		/**
		 * Streams the archive from the mirror at serverIndex into localAppDir, replacing any
		 * earlier copy, then verifies it. Exceptions only set errorEncountered and add a log
		 * entry, so verification still decides the result and may retry the next mirror.
		 */
		public boolean downloadFile(int fileIndex) {
			File zipFile = null;
			try {
				URL url = new URL(serverURLs[serverIndex]+serverURLsubPath+fileIndex+".zip");
				URLConnection connection = url.openConnection();
				connection.connect();
			    int lengthOfFile = connection.getContentLength();
				InputStream input = new BufferedInputStream(connection.getInputStream());
				File dir = new File(AwesomePagerActivity.SDCardRoot, localAppDir);
				if (!dir.mkdirs()) {
					errorMsg += "\nfailed to create dir (mkdirs):"+dir.getPath()+"\n";
					// Fallback that creates each parent of the given file path one level at a
					// time.
					mkdirs(new File(dir,"tmp.txt"));
					if (!dir.exists()) {
						errorMsg += "\nfailed to create dir (custom mkdirs):"+dir.getPath()+"\n";
					}
				}
				zipFile = new File(dir, localZipFilePrefix+fileIndex+".zip");
				// Removes a partial file left by an earlier attempt, so the new stream starts
				// empty.
				zipFile.delete();
				OutputStream output = new FileOutputStream(zipFile); 
				byte data[] = new byte[1024];
				long total = 0;
				int count;
				while ((count = input.read(data)) != -1) {
					total += count;
					// Percent from the Content-Length header, e.g. 5,000,000 of 20,090,275 bytes
					// gives 24; an unknown length of -1 keeps progress at 0.
					progress = lengthOfFile > 0 ? (int)((total*100)/lengthOfFile) : 0;
					publishProgress();
					output.write(data, 0, count);
					// Checked after the write, so an abort leaves a partial file behind.
					if( abortThisTask ) break;
				}
				output.flush();
				output.close();
				input.close();
			} catch (UnknownHostException e) {
				this.errorEncountered = true;
				this.errorType = ERROR_ENCOUNTERED_DIALOG_UNKNOWN_HOST;
			} catch (MalformedURLException e) {
				this.errorEncountered = true;
				StringWriter sw = new StringWriter();
				e.printStackTrace(new PrintWriter(sw));
				errorMsg += "\n\nMalformedURLException:"+"(serverIndex:"+serverIndex+")\n"+sw.toString()+"\n";
			}
			catch (IOException e) {
				this.errorEncountered = true;
				StringWriter sw = new StringWriter();
				e.printStackTrace(new PrintWriter(sw));
				errorMsg += "\n\nIOException:"+"(serverIndex:"+serverIndex+")\n"+sw.toString()+"\n";
			} 
			// An abort skips verification and returns false; doInBackground then breaks on the
			// abort flag.
			return abortThisTask ? false : verifyDownloadedFile(fileIndex,zipFile);
		}

		/**
		 * Sends a HEAD request and returns true only for status 200. setFollowRedirects is a
		 * static switch, so it turns off redirects for every later HttpURLConnection in the
		 * process.
		 */
		public boolean fileExists(URL url) {
			boolean result = false;
			try {
				HttpURLConnection.setFollowRedirects(false);
				HttpURLConnection con = (HttpURLConnection) url.openConnection();
				con.setRequestMethod("HEAD");
				if( con.getResponseCode() == HttpURLConnection.HTTP_OK) {
					result = true;
				}
			}
			catch (Exception e) {
				StringWriter sw = new StringWriter();
				e.printStackTrace(new PrintWriter(sw));
				errorMsg += "\n\nfileExistsException:\n"+sw.toString()+"\n";
			}
			return result;
		}
		
		/**
		 * Extracts every entry of archive fileIndex into the archive's own folder and reports
		 * progress as entries done over entry count. It deletes the archive only after a run
		 * without abort, so an aborted archive can be extracted again.
		 */
		public void unzip(int fileIndex) {
			File zipFile = new File(AwesomePagerActivity.SDCardRoot,
					localAppDir+ File.separator+localZipFilePrefix+fileIndex+".zip");
			try {
			    ZipFile zip = new ZipFile(zipFile);
			    Enumeration<? extends ZipEntry> zippedFiles = zip.entries();
			    int totalFiles = zip.size();
			    int extractedFiles = 0;
			    while( zippedFiles.hasMoreElements() ) {
			        ZipEntry entry = zippedFiles.nextElement();
			        InputStream is = zip.getInputStream(entry);
			        String name = entry.getName();
			        // entryFile rejects names whose canonical path leaves the folder, throwing an
			        // IOException that the handler below records.
			        File outputFile = entryFile(zipFile.getParent(), name);
			        mkdirs(outputFile);
			        FileOutputStream out = new FileOutputStream(outputFile);
			        byte[] buf = new byte[16384];
			        int numread = 0;
			        while ((numread = is.read(buf)) > 0 ) {
			            out.write(buf, 0, numread);
			            // The flag is checked after each write, so an abort truncates the current
			            // entry; the remaining entries are still opened, but each copies at most
			            // one buffer.
			            if( abortThisTask ) break;
			        }
			        extractedFiles++;
			        // E.g. 30 of 120 entries gives 25.
			        progress = (int) (extractedFiles*100.0/totalFiles);
					publishProgress();
			        is.close();
			        out.close();
			    }
			    zip.close();
			    if( !abortThisTask ) {
			    	zipFile.delete();
			    }
			}
			catch (IOException e) {
				this.errorEncountered = true;
				StringWriter sw = new StringWriter();
				e.printStackTrace(new PrintWriter(sw));
				errorMsg += "\n\nUnzipException:(filesize:"+
						zipFile.length()+"bytes,serverIndex:"+serverIndex+")\n"
						+sw.toString()+"\n";
				// A zip missing its end-of-central-directory record is reported with the
				// corrupted-file dialog; other failures leave errorType as it was.
				if( sw.toString().contains("EOCD not found") ) {
					this.errorType = ERROR_ENCOUNTERED_DIALOG_ZIP_FILE_CORRUPTED;
				}
			}
		}

		/**
		 * Compares canonical paths, so '..' segments and symbolic links are resolved before the
		 * check; the base folder itself or anything beneath it passes.
		 */
		private static File entryFile(String baseDir, String name) throws IOException {
			File outputFile = new File(baseDir, name);
			String basePath = new File(baseDir).getCanonicalPath();
			String outputPath = outputFile.getCanonicalPath();
			if( !outputPath.equals(basePath)
					&& !outputPath.startsWith(basePath + File.separator) ) {
				throw new IOException("Zip entry outside target directory: " + name);
			}
			return outputFile;
		}

		/**
		 * Returns at once when the path or its parent already exists. Otherwise it splits on the
		 * separator and creates each parent from the root, leaving the last component as the file;
		 * e.g. /sdcard/A/B/x.zip splits into '', sdcard, A, B and x.zip, and /sdcard, /sdcard/A
		 * and /sdcard/A/B are created where missing.
		 */
		private void mkdirs(File pathFile) {
			if( pathFile == null
					|| pathFile.exists() 
					|| new File( pathFile.getPath().substring( 0, pathFile.getPath().lastIndexOf(File.separator) )).exists() ) {
				return;
			}
			String[] pathComponents = pathFile.getPath().split(File.separator);
			File f = new File(File.separator+pathComponents[0]);
			for ( int i=1; i<pathComponents.length-1; i++) {
				if (pathComponents[i].length() == 0 ) continue;
				f = new File(f, File.separator+pathComponents[i]);
				if ( !f.exists() ) {
					f.mkdir();
				}
			}
		}
		
		/**
		 * Extracts with ZipInputStream instead, buffering each whole entry in memory before
		 * writing it; ZipFile is opened only to count entries for progress. On failure it also
		 * appends the file's text when the file is under 1000 bytes, showing what a small non-zip
		 * download contained.
		 */
		public void unzip2(int fileIndex) {
	        byte[] buffer = new byte[1024];
	        int extractedFiles = 0;
			File zipFile = new File(AwesomePagerActivity.SDCardRoot,
					localAppDir+ File.separator+localZipFilePrefix+fileIndex+".zip");
		     try {
		    	 ZipFile zip = new ZipFile(zipFile);
		    	 int totalFiles = zip.size();
		    	 zip.close();
	    		 InputStream is=new FileInputStream(zipFile);
		            ZipInputStream zis=new ZipInputStream(new BufferedInputStream(is));
		            ZipEntry ze;
		            while((ze=zis.getNextEntry())!=null) {
		                ByteArrayOutputStream baos = new ByteArrayOutputStream();
		                int count;
				        while ((count = zis.read(buffer)) != -1) {
				        	if( abortThisTask ) break;				                    
		                    baos.write(buffer, 0, count);
		                }
		                String filename = ze.getName();
		                byte[] bytes = baos.toByteArray();
		                File outputFile = entryFile(zipFile.getParent(), filename);
		                mkdirs( outputFile );
		                FileOutputStream out = new FileOutputStream(outputFile);
		                out.write(bytes);
		                out.close();
		                zis.closeEntry();
				        extractedFiles++;
				        progress = (int) (extractedFiles*100.0/totalFiles);
						publishProgress();		
		            }
		            zis.close();
			        if( !abortThisTask ) {
			        	zipFile.delete();
			        }
		     }
		     catch(IOException e) {
		    	 this.errorEncountered = true;
		    	 StringWriter sw = new StringWriter();
		    	 e.printStackTrace(new PrintWriter(sw));
		    	 errorMsg += "\nUnzip2Exception:(filesize:"+
		    			 zipFile.length()+"bytes,serverIndex:"+serverIndex+")\n"
		    	 		+sw.toString()+"\n";
		    	 if( zipFile.length() < 1000 ) {
		    		 errorMsg += "\nContents:"+readTextFile(zipFile)+"\n";
		    	 }
		    	 errorMsg += sw.toString()+"\n";
		     }
		 }
		 
		 /**
		  * Reads the file as text, line by line; any failure returns an error string instead of
		  * throwing, since the caller is already inside a catch block.
		  */
		 private String readTextFile(File myFile) {
			 try{
				 FileInputStream fIn = new FileInputStream(myFile);
				 BufferedReader myReader = new BufferedReader(new InputStreamReader(fIn));
				 String aDataRow = "";
				 String aBuffer = "";
				 while ((aDataRow = myReader.readLine()) != null) {
				 	aBuffer += aDataRow + "\n";
				 }
				 myReader.close();
				 return aBuffer;
			 }catch (Exception e){
				 return "Err reading file:"+e.getMessage();
			 }
		  }		
	}
}

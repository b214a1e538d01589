/*
 * Drives a remote-control screen for a player: button and seek bar listeners turn user actions
 * into Messages, with a command constant in arg1 and a value in arg2, and send them to the
 * application's sqh handler. Playback state lives in the application's sst object. A one-off
 * AsyncTask queries it first, then a looping refresh thread queries it again on each pass, and
 * results reach the views through runOnUiThread. The refresh thread starts only once a local IP
 * address is set, and it is paused and resumed through a flag and a semaphore tied to onPause and
 * onResume.
 */
package info.backx.xtreamertvutility;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.concurrent.Semaphore;

public class RemoteControlActivity extends Activity {
	private static final String banner_id = "ca-app-pub-0000000000000000/0000000000";
	private static final String tag = "XtreamerTV RemControl";
	private RelativeLayout layout;

	private int resultCode;
	private Activity thiz;

	private String localIPAddress;
	private XtreamerTVApplication app;

	private TextView titleTextView;
	private SeekBar timeSeekBar;
	private Button timeMinusButton2;
	private Button timeMinusButton3;
	private Button timePlusButton1;
	private Button timePlusButton2;
	private Button pausePlayButton;
	private Button stopButton;
	private Button muteButton;
	public ImageButton movieImageButton;
	private TextView timeTextView;
	private SeekBar volumeSeekBar;

	/**
	 * Poster written by background threads and read on the UI thread inside UpdateTitleAndImage;
	 * it keeps its old value when a query is skipped.
	 */
	private Bitmap image;

	/**
	 * Created in onCreate but started only by StartBackgroundRefresh; the thread sets this field
	 * to null when it stops.
	 */
	private Thread rt;
	/**
	 * Set on the UI thread in onDestroy and read by the refresh thread after each pass, hence
	 * volatile.
	 */
	private volatile boolean stoprt;
	/**
	 * Set by onPause; the refresh thread sees it after a pass, blocks on sem, and clears it once
	 * woken.
	 */
	private volatile boolean pausert;
	private Semaphore sem;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		app = (XtreamerTVApplication) getApplication();
		thiz = this;
		app.rc = this;
		
		setContentView(R.layout.remote_control);

		titleTextView = (TextView) findViewById(R.id.titleTextView);
		timeSeekBar = (SeekBar) findViewById(R.id.timeSeekBar);
		timeMinusButton2 = (Button) findViewById(R.id.TimeMinusButton2);
		timeMinusButton3 = (Button) findViewById(R.id.TimeMinusButton3);
		timePlusButton1 = (Button) findViewById(R.id.TimePlusButton1);
		timePlusButton2 = (Button) findViewById(R.id.TimePlusButton2);
		pausePlayButton = (Button) findViewById(R.id.PausePlayButton);
		stopButton = (Button) findViewById(R.id.stopButton);
		muteButton = (Button) findViewById(R.id.muteButton);
		volumeSeekBar = (SeekBar) findViewById(R.id.volumeSeekBar);
		movieImageButton = (ImageButton) findViewById(R.id.movieImageButton);
		timeTextView = (TextView) findViewById(R.id.timeTextView);

		// Configure Play / Pause button
		pausePlayButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				DoPausePlay();
			}
		});

		// Configure Stop button
		stopButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Stop takes no value, so only arg1 is set.
				Message msg = new Message();
				msg.arg1 = XtreamerTVApplication.XtvStop;
				app.sqh.sendMessage(msg);
			}
		});

		// Configure time buttons
		timePlusButton1.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				TimeShift(15);
			}
		});
		timeMinusButton2.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				TimeShift(-60);
			}
		});
		timePlusButton2.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				TimeShift(60);
			}
		});
		timeMinusButton3.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				TimeShift(-15);
			}
		});

		// Configure positioning seekBar
		timeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
			}

			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			public void onStopTrackingTouch(SeekBar seekBar) {
				if ((app.sst == null) || (app.sst.seek == null))
					return;
				// Maps the bar's 0–100 progress onto the seek range v1..v2: with v1 = 0, v2 = 3600
				// and progress 50, 0.5 * 3600 + 0 = 1800 is sent as arg2.
				int newseektime = (int) (timeSeekBar.getProgress() / 100.0f
						* (app.sst.seek.v2 - app.sst.seek.v1)
						+ app.sst.seek.v1);
				Message msg = new Message();
				msg.arg1 = XtreamerTVApplication.XtvTimeSeek;
				msg.arg2 = newseektime;
				app.sqh.sendMessage(msg);
			}
		});

		// Configure mute button
		muteButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Mute();
			}
		});

		// Configure volume seekBar
		volumeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
			}

			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			// Sent only once seek info exists; arg2 is the bar's raw progress, which UpdateVolume
			// fills as a percentage of volume.v2.
			public void onStopTrackingTouch(SeekBar seekBar) {
				if ((app.sst == null) || (app.sst.seek == null))
					return;
				Message msg = new Message();
				msg.arg1 = XtreamerTVApplication.XtvSetVolume;
				msg.arg2 = seekBar.getProgress();
				app.sqh.sendMessage(msg);
			}
		});

		// create SystemStatus information
		if (app.sst == null)
			app.sst = new SystemStatus(app);

		// prepare background refresh thread & semaphore
		localIPAddress = app.getLocalIP();
		// Created here but not started until a local IP address is known.
		rt = new Thread(null, RefreshThread, "Background");
		stoprt = false;
		pausert = false;
		// starts at -1 so the first onResume() release leaves no permit for the refresh thread
		sem = new Semaphore(-1);

		// query Xtreamer TV stuff in background
		if (localIPAddress.contentEquals("")) {
			Intent intent = new Intent(this, XtreamerTVPreferencesActivity.class);
			thiz.startActivityForResult(intent, XtreamerTVApplication.SHOW_PREFERENCES_THEN_REMOTE);			
		}
		else {
			DoInitialQuery();
			StartBackgroundRefresh();
		}
	}

	protected void DoPausePlay() {
		Log.e(tag, "DoPausePlay()");

		if (app.sst.mode == null)
			return;

		Message msg = new Message();
		// Play is sent while the mode is "pause", Pause otherwise.
		if (app.sst.mode.equalsIgnoreCase("pause"))
			msg.arg1 = XtreamerTVApplication.XtvPlay;
		else
			msg.arg1 = XtreamerTVApplication.XtvPause;

		app.sqh.sendMessage(msg);
	}

	private void TimeShift(int s) {
		Log.e(tag, "TimeShift(" + s + ")");
		// Shifts go out only while the mode is play or pause, compared case-insensitively; any
		// other or missing state drops the request.
		if ((app == null) || (app.sst == null) || (app.sst.mode == null))
			return;
		if (!app.sst.mode.equalsIgnoreCase("play")
				&& (!app.sst.mode.equalsIgnoreCase("pause")))
			return;
		Message msg = new Message();
		msg.arg1 = XtreamerTVApplication.XtvTimeShift; // seconds
		msg.arg2 = s;
		app.sqh.sendMessage(msg);
	}
	
	private void Mute() {
		Log.e(tag,"Mute()");
		Message msg = new Message();
		// The same command as the volume bar, with level 0.
		msg.arg1 = XtreamerTVApplication.XtvSetVolume;
		msg.arg2 = 0;
		app.sqh.sendMessage(msg);
	}

	protected void onPause() {
		super.onPause();
		Log.e(tag, "OnPause()");
		// Only raises a flag; the refresh thread finishes its current pass before it blocks.
		PauseBackgroundRefresh();
	}

	protected void onResume() {
		super.onResume();
		Log.e(tag, "OnResume()");
		// Each release adds one permit: the first one after creation lifts sem from -1 to 0, and
		// later ones wake a thread waiting after onPause.
		ResumeBackgroundRefresh();
	}

	protected void onDestroy() {
		Log.e(tag, "OnDestroy()");
		// The refresh thread ends after its pass; the release wakes it if it waits.
		stoprt = true;
		sem.release();
		super.onDestroy();
	}

	private void StartBackgroundRefresh() {
		Log.e(tag, "StartBackgroundRefresh()");
		// A Java Thread can be started once; a second start throws IllegalThreadStateException.
		rt.start();
	}

	private void PauseBackgroundRefresh() {
		Log.e(tag, "PauseBackgroundRefresh()");
		pausert = true;
	}

	private void ResumeBackgroundRefresh() {
		Log.e(tag, "ResumeBackgroundRefresh()");
		sem.release();
	}

	private void DoInitialQuery() {
		// Runs one status, props and poster query on an AsyncTask thread, in parallel with the
		// refresh thread started right after.
		new InitialQueryAsyncTask().execute();
	}
	
	private class InitialQueryAsyncTask extends
			AsyncTask<Void, Integer, Integer> {
		protected Integer doInBackground(Void... vv) {
			// Each later query is skipped when the field checked before it is null: path for the
			// props, CurrentMovie.artwork for the poster.
			app.sst.QuerySystemStatus();
			if (app.sst.path != null)
				app.sst.QueryMovieProps();
			if (app.sst.CurrentMovie.artwork != null)
				image = app.sst.QueryPoster();
			// Called from this worker thread; the method posts its view work to the UI thread.
			UpdateTitleAndImage();
			return 0;
		}
	}

	private void UpdateTitleAndImage() {
		// Posted to the UI thread because callers run on the AsyncTask or refresh thread.
		RemoteControlActivity.this.runOnUiThread(new Runnable() {
			public void run() {
				if (app.sst.CurrentMovie.title != null)
					titleTextView.setText(app.sst.CurrentMovie.title);
				UpdateSeekBar();
				UpdateVolume();

				// A null poster leaves the current image in place.
				if (image != null) {
					movieImageButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
					movieImageButton.setImageBitmap(image);
				}
			}
		});
	}

	/**
	 * Pads to two digits: 7 gives "07", 42 gives "42".
	 */
	private String TwoChars(int i) {
		if (i < 10)
			return ("0" + i);
		else
			return ("" + i);
	}

	/**
	 * Writes the elapsed time, then on a second line the remaining time with a minus sign; hours
	 * show only when non-zero. With run = 3725 and remainder = 125 the text is "01:02:05" then
	 * "(-02:05)".
	 */
	private void TimeFormat(TextView tv, float run, float remainder) {
		int hour;
		int min;
		int sec;
		String tiFormat = "";

		hour = (int) (run / 3600.0f);
		sec = (int) run;
		// Minutes wrap at 60 because hours are taken out separately; hours themselves do not wrap.
		min = (sec / 60) % 60;
		sec = sec % 60;

		if (hour == 0) {
			tiFormat = TwoChars(min) + ":" + TwoChars(sec);
		} else {
			tiFormat = TwoChars(hour) + ":" + TwoChars(min) + ":"
					+ TwoChars(sec);
		}

		hour = (int) (remainder / 3600.0f);
		sec = (int) remainder;
		min = (sec / 60) % 60;
		sec = sec % 60;

		if (hour == 0) {
			tiFormat += "\n(-" + TwoChars(min) + ":"
					+ TwoChars(sec) + ")";
		} else {
			tiFormat += "\n(-"
					+ TwoChars(hour)
					+ ":" + TwoChars(min) + ":" + TwoChars(sec) + ")";
		}
		tv.setText(tiFormat);
	}

	private void UpdateSeekBar() {
		if ((app == null) || (app.sst == null) || (app.sst.seek == null))
			return;

		// A zero length resets progress and returns before the division below.
		if (app.sst.seek.v2 == 0.0) {
			timeSeekBar.setProgress(0);
			pausePlayButton.setText("Play");
			return;
		}

		// Position as a percent of length: v3 = 900 and v2 = 3600 give 25.
		timeSeekBar.setProgress((int) (app.sst.seek.v3 * 100.0 / app.sst.seek.v2));
		TimeFormat(timeTextView, app.sst.seek.v3, app.sst.seek.v2
				- app.sst.seek.v3);

		// The label names the next action: Play while paused, Pause otherwise.
		if (app.sst.mode.equals("pause"))
			pausePlayButton.setText("Play");
		else
			pausePlayButton.setText("Pause");
	}

	private void UpdateVolume() {
		if ((app == null) || (app.sst == null) || (app.sst.volume == null))
			return;
		// A zero maximum gives 0 instead of a division by zero.
		if (app.sst.volume.v2 == 0.0) {
			volumeSeekBar.setProgress(0);
			return;
		}
		// v3 = 30 of v2 = 60 gives 50.
		volumeSeekBar.setProgress((int) (app.sst.volume.v3 * 100.0 / app.sst.volume.v2));
	}
	
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	  super.onActivityResult(requestCode, resultCode, data);
	  // A canceled preferences screen leaves both the query and the refresh thread unstarted.
	  if (resultCode != RESULT_OK)
	    return;
	  
	  if (requestCode == XtreamerTVApplication.SHOW_PREFERENCES_THEN_REMOTE) {
	    Log.e(tag,"SHOW_PREFERENCES_THEN_REMOTE");
	    DoInitialQuery();
	    StartBackgroundRefresh();
	    return;
	  }
	}


	/**
	 * Each pass queries status, refreshes the title, image and seek bar, checks stoprt, may block
	 * on sem, then sleeps 850 ms.
	 */
	private Runnable RefreshThread = new Runnable() {
		public void run() {
			String prevpath;

			while (true) {
				// An interrupt during acquire or sleep is swallowed, and the loop begins another
				// pass.
				try {
					// Path captured before the query so a change can be detected.
					prevpath = (app.sst != null && app.sst.path != null) ? app.sst.path: null;
					app.sst.QuerySystemStatus();

					// The poster is fetched again unless the same non-null path is seen twice, and
					// a new non-null path first reads its movie's props; title and image are
					// refreshed every pass.
					if (prevpath != null
							&& app.sst.path != null
							&& !prevpath.equals(app.sst.path)) {
						app.sst.QueryMovieProps();
						image = app.sst.QueryPoster();
						UpdateTitleAndImage();
					} else if ((prevpath == null && app.sst.path != null) || (app.sst.path == null && prevpath != null)) {
						if (app.sst.path != null)
							app.sst.QueryMovieProps();
						image = app.sst.QueryPoster();
						UpdateTitleAndImage();
					} else if (prevpath == null && app.sst.path == null) {
						image = app.sst.QueryPoster();
						UpdateTitleAndImage();
					} else {
						UpdateTitleAndImage();
					}
					// The seek bar is updated on every pass, whatever the path did.
					RemoteControlActivity.this.runOnUiThread(new Runnable() {
						public void run() {
							UpdateSeekBar();
						}
					});
					// Stop is checked only after a complete pass, so one more query can run after
					// onDestroy.
					if (stoprt) {
						Log.e(tag, "RefreshThread : stopping");
						rt = null;
						return;
					}
					// The permit taken here is the one onResume releases; pausert is cleared after
					// waking, so the next onPause must set it again.
					if (pausert) {
						Log.e(tag, "RefreshThread : wait");
						sem.acquire();
						Log.e(tag, "RefreshThread : done waiting");
						pausert = false;
					}
					// The sleep adds to the query time, so passes run somewhat more than 850 ms
					// apart.
					Thread.sleep(850);
				} catch (InterruptedException ie) {
				}
			}
		}
	};

}

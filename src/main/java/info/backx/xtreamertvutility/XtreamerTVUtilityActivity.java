/*
 * Acts as the app's start screen. Most buttons open another screen, and the paste button hands
 * plain-text clipboard content to MagnetActivity as a Uri. onCreate registers this activity on the
 * shared application object as xtvutil and act. The Transmission button opens the Transmission
 * screen straight away when app.addressesKnown() is true; otherwise it opens preferences for
 * result, and onActivityResult continues to the Transmission screen only on RESULT_OK. onCreate
 * also stamps uptimeMillis around its setup steps and logs the deltas.
 */
package info.backx.xtreamertvutility;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.Toast;

public class XtreamerTVUtilityActivity extends Activity {
	
	// Your banner ID on AdMob
	private static final String banner_id = "ca-app-pub-0000000000000000/0000000000";

	/**
	 * Set in onCreate from getApplication(); this object is the state the activities share.
	 */
	public XtreamerTVApplication app;
	private final String tag = "XtreamerTV Utility";
	private int resultCode;

    /**
     * Ids start at Menu.FIRST + 1 and are distinct, so ApplyMenuChoice can tell the items apart by
     * getItemId().
     */
    private static final int MENU_PREFERENCES = Menu.FIRST + 1;
    private static final int MENU_ABOUT = Menu.FIRST + 2;
    private static final int MENU_SCAN_NETWORK = Menu.FIRST + 3;
    private static final int MENU_EDIT_FAVOURITES = Menu.FIRST + 4;
	
	private RelativeLayout layout;
	
	/**
	 * Lets the anonymous click listeners pass the activity as a Context, since this inside them is
	 * the listener.
	 */
	XtreamerTVUtilityActivity thiz;

	MyAsyncTask task;
	
	/**
	 * Timing stamps for onCreate; now3 is only read, so it keeps its default 0 and the log takes
	 * the two-delta branch.
	 */
	private long now1;
	private long now2;
	private long now3;
	private long now4;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Stamped before super.onCreate so that delta1 includes layout inflation and listener
		// setup.
		now1 = SystemClock.uptimeMillis();
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_xtreamer_tvutility);
		thiz = this;
		// The cast requires the manifest's application class to be XtreamerTVApplication, or it
		// throws ClassCastException.
		app = (XtreamerTVApplication) getApplication();
		app.xtvutil = this;
		app.act = this;
		Button transmission = (Button)findViewById(R.id.transmissionButton);
		transmission.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent in;
				// Without known addresses, preferences open with SHOW_PREFERENCES_THEN_DOWNLOAD; a
				// RESULT_OK return then opens the Transmission screen.
				if (app.addressesKnown()) {
					in = new Intent(thiz, XtreamerTransmissionActivity.class);					
					startActivity(in);
				} else {
					in = new Intent(thiz, XtreamerTVPreferencesActivity.class);					
					startActivityForResult(in, XtreamerTVApplication.SHOW_PREFERENCES_THEN_DOWNLOAD);
				}
			}});
		Button prefs = (Button)findViewById(R.id.preferencesButton);
		prefs.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent in = new Intent(thiz, XtreamerTVPreferencesActivity.class);
				startActivity(in);
			}});
		Button remote_control = (Button)findViewById(R.id.remoteControlButton);
		remote_control.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent in = new Intent(thiz, RemoteControlActivity.class);
				startActivity(in);
			}});
		Button browse = (Button)findViewById(R.id.browseButton);
		browse.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent in = new Intent(thiz, BrowseActivity.class);
				startActivity(in);
			}});
		Button paste = (Button)findViewById(R.id.pasteButton);
		paste.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Null means the clipboard had no clip or, from Honeycomb on, a clip without a
				// text/plain type.
				String s = getClip();
				if (s == null) {
					Toast.makeText(thiz, "Nothing suitable on the clipboard", Toast.LENGTH_LONG)
					.show();					
				} else {
					Uri uri = Uri.parse(s);
					// An empty text clip gives an empty Uri and lands here; any non-empty text
					// goes on to MagnetActivity unchecked.
					if (uri == null || uri.toString().length() == 0) {
						Toast.makeText(thiz, "Nothing suitable on the clipboard", Toast.LENGTH_LONG)
						.show();
					} else {
						Log.e(tag, "Uri {" + uri + "}");
						Intent in = new Intent(thiz, MagnetActivity.class);
						in.setData(uri);
						startActivity(in);
					}
        		}
			}});
		Button search = (Button)findViewById(R.id.searchButton);
		search.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent in = new Intent(thiz, LookupActivity.class);
				startActivity(in);
			}});
			
		now2 = SystemClock.uptimeMillis();
		// doInBackground returns null and onPostExecute only calls super, so this task has no
		// visible effect; execute returns at once, so delta3 measures only its start.
		AdSupportTask assup = new AdSupportTask();
		assup.execute();
		now4 = SystemClock.uptimeMillis();
		if (now3 == 0) {
			Log.e(tag, "onCreate : delta1 = " + (now2 - now1) + ", delta3 = "
				+ (now4 - now2));
		} else {
        	Log.e(tag, "onCreate : delta1 = " + (now2 - now1) + ", delta2 = "
        			+ (now3 - now2) + ", delta3 = " + (now4 - now3));
        }
	}

    @SuppressLint("NewApi")
	private String getClip() {
		Log.e(tag, "getClip()");
		String res = null;
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			EclairHelper ec = new EclairHelper(thiz);
			res = ec.GetClip().toString();
		} else {
			ClipboardManager clipboard = (ClipboardManager) thiz.getSystemService(CLIPBOARD_SERVICE);
			
			if (clipboard.hasPrimaryClip()) {
            	ClipDescription cd = clipboard.getPrimaryClipDescription();
                if (cd.hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN)) {
                	ClipData clip = clipboard.getPrimaryClip();
                    // Any later items in the clip are ignored.
                    ClipData.Item item = clip.getItemAt(0);
                    res = item.coerceToText(thiz).toString();
                }
			}
		}
		return res;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		PopulateMenu(menu);
		return super.onCreateOptionsMenu(menu);
    }
	
	private void PopulateMenu(Menu menu) {
		menu.add(Menu.NONE, MENU_PREFERENCES, Menu.NONE, R.string.menu_preferences);
		menu.add(Menu.NONE, MENU_ABOUT, Menu.NONE, R.string.menu_about);
		menu.add(Menu.NONE, MENU_SCAN_NETWORK, Menu.NONE, R.string.menu_scan_network);
		menu.add(Menu.NONE, MENU_EDIT_FAVOURITES, Menu.NONE, R.string.menu_edit_favourites);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	// A false return from ApplyMenuChoice means an unknown id, which is left to the default
    	// handler.
    	return ApplyMenuChoice(item) || super.onOptionsItemSelected(item);
    }
    
    private boolean ApplyMenuChoice(MenuItem item) {
		Intent in;
		switch(item.getItemId()) {
		case MENU_PREFERENCES:
			in = new Intent(this, XtreamerTVPreferencesActivity.class);
			// Only SHOW_PREFERENCES_THEN_DOWNLOAD is acted on in onActivityResult.
			startActivityForResult(in, XtreamerTVApplication.SHOW_PREFERENCES);
			return true;
		case MENU_ABOUT:
			in = new Intent(this, AboutActivity.class);
			startActivityForResult(in, XtreamerTVApplication.SHOW_ABOUT);
			return true;
		case MENU_SCAN_NETWORK:
			in = new Intent(this, NetworkScanner.class);
			startActivityForResult(in, XtreamerTVApplication.SHOW_SCAN_NETWORK);
			return true;
		case MENU_EDIT_FAVOURITES:
			in = new Intent(this, EditFavouritesActivity.class);
			startActivityForResult(in, XtreamerTVApplication.SHOW_EDIT_FAVOURITES);
			return true;
		default:
			return false;
		}
	}
    
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Cancelled screens, for example closed with back, return here without any follow-up.
		if (resultCode != RESULT_OK) {
			return;
		}
		// Only the preferences-then-download request leads anywhere. Every other request code,
		// including SHOW_PREFERENCES, stops after an OK result.
		switch (requestCode) {
		case XtreamerTVApplication.SHOW_PREFERENCES_THEN_DOWNLOAD:
			Intent in;
			in = new Intent(thiz, XtreamerTransmissionActivity.class);					
			startActivity(in);
			break;
		}
	}
	
	/**
	 * doInBackground returns null for any input, so a run would pass null to onPostExecute.
	 */
	private class MyAsyncTask extends AsyncTask<String, Integer, Integer> {

		@Override
		protected Integer doInBackground(String... arg0) {
			return null;
		}
		
	}
	
	private class AdSupportTask extends AsyncTask<Void, Void, Void> {

		protected void onPostExecute(Void result) {
        	super.onPostExecute(result);
        }

		@Override
		protected Void doInBackground(Void... params) {
			return null;
		}
        
        
    }

}

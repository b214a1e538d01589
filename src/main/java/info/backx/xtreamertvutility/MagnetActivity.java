/*
 * Receives a link or file reference as the starting intent's data string, shows a button that
 * forwards it, and shows the results of the background send. On create it registers itself in the
 * application object, reads the network settings, and opens the preferences when no local address
 * is stored. A click runs MagnetAsyncTask with the data string and this activity. The task calls
 * publish and StopMe from its worker thread, so both post their work to the UI thread.
 */
package info.backx.xtreamertvutility;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

public class MagnetActivity extends Activity implements UIFeedbackInterface {
	
    private final String tag = "XtreamerTV MagnetAct";

	private XtreamerTVApplication app;

	private static final String banner_id = "YOUR_ADMOB_BANNER_ID";
	private MagnetActivity thiz;
	private int resultCode;
	private RelativeLayout layout;
	private TextView magnetTextView;
	private Button sendToXtreamerButton;
	private String localIPAddress;
	private XtreamerTVHtml xtvh;
	private String magnet;
    private boolean useLocalNetwork;

	private static final int MENU_PREFERENCES = Menu.FIRST+1;
	

	
	public MagnetActivity () {
		
	}
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.magnet_receiver_layout);
        
        thiz = this;
        
        // Get a reference to the application object
		app = (XtreamerTVApplication)getApplication();
		app.ma = thiz;  // So the other activities can access me ...
		app.act = this; // Just in case my onResume is not called
        
        Intent intent = getIntent();
        String data = intent.getDataString();
        String scheme = intent.getScheme();
        String type = intent.getType();
        String action = intent.getAction();

    	Log.e(tag, "onCreate(" 
    			+ action
    			+ ", URI=" + data
    			+ ", SCHEME=" + scheme
    			+ ", MIMETYPE=" + type
    			+ ")"); 

    	// The data string is kept as is, whether it holds a magnet link or a file path or URI;
    	// MagnetAsyncTask tells them apart by prefix.
    	magnet= intent.getDataString();

		// Both settings are read once here, so changes made in the preferences opened below don't
		// reach this instance's click handler.
		useLocalNetwork = app.useLocalNetwork();
		localIPAddress = app.getLocalIP();
    			
    	if ( localIPAddress.contentEquals("") ) {
    		// No address configured yet, open the preferences
    		Intent i = new Intent(this, XtreamerTVPreferencesActivity.class);
    		// The preferences screen starts without blocking, so the rest of onCreate still runs.
    		// Its reply carries SHOW_PREFERENCES, which onActivityResult below does not act on.
    		startActivityForResult(i, XtreamerTVApplication.SHOW_PREFERENCES);
    	}
    	
    	magnetTextView = (TextView) findViewById(R.id.magnetTextView);
    	sendToXtreamerButton = (Button) findViewById(R.id.sendToXtreamerButton);
    	
    	sendToXtreamerButton.setOnClickListener(new Button.OnClickListener() {

			
			public void onClick(View v) {

		    	Log.e(tag, "Send to Xtreamer {"+magnet+"}"); 
		    	app.Log(tag, "Send to Xtreamer {"+magnet+"}");
				xtvh = new XtreamerTVHtml(app);

				// The address is handed over only in local network mode.
				xtvh.setLocalNetwork(useLocalNetwork);
				if ( useLocalNetwork ) {
					xtvh.setLocalIpAddress(localIPAddress);
				}
				
				// The task also casts its argument to Activity, so it must get an activity that
				// implements UIFeedbackInterface.
				MagnetAsyncTask task = new MagnetAsyncTask(thiz);
		    	Log.e(tag, "Before task.execute"); 
				task.execute(magnet);
				
				// With quick dismiss on, the activity finishes right after the task starts,
				// without waiting for the task's success message or StopMe.
				if ( app.getQuickDismiss() ) {
					MagnetActivity.this.finish();
				}
				
			}

		});

    	
    	
    }

	
	/**
	 * Shows the message in the text view and, when toast is true, also as a long toast;
	 * runOnUiThread lets any thread call this.
	 */
	public void publish(final String message, final boolean toast) {
		runOnUiThread (new Runnable() {
			public void run() {
				magnetTextView.setText(message);
				if ( toast ) {
					Toast.makeText(thiz, message, Toast.LENGTH_LONG).show();
				}
			}
		});
	}
	
	/**
	 * Called by the task after a successful send; like publish, it posts the finish to the UI
	 * thread.
	 */
	public void StopMe() {
		runOnUiThread (new Runnable() {
			public void run() {
				thiz.finish();
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		PopulateMenu(menu);
		return super.onCreateOptionsMenu(menu);
	}
	
	private void PopulateMenu(Menu menu) {

		menu.add(0, MENU_PREFERENCES, Menu.NONE, R.string.menu_preferences);
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		if (ApplyMenuChoice(item) ||
			super.onOptionsItemSelected(item)) {
			return true;
		}

		return false;

	}

	/**
	 * Only MENU_PREFERENCES is handled; it opens the preferences with request code
	 * SHOW_PREFERENCES, and any other id returns false.
	 */
	private boolean ApplyMenuChoice(MenuItem item) {
		switch (item.getItemId()) {

		case MENU_PREFERENCES: {
			Intent i = new Intent(this, XtreamerTVPreferencesActivity.class);
			startActivityForResult(i, XtreamerTVApplication.SHOW_PREFERENCES);
			return true;
		}
		}
		return false;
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
		// We're back (could be second+ time) being active
		super.onResume();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (resultCode != RESULT_OK)
			return;

		switch (requestCode) {

		// Only a RESULT_OK reply to SHOW_PREFERENCES_THEN_MAGNET starts a fresh instance of this
		// activity.
		case XtreamerTVApplication.SHOW_PREFERENCES_THEN_MAGNET:
			// Force a restart
			startActivity(new Intent(thiz, MagnetActivity.class));
			break;

		}
	}

}

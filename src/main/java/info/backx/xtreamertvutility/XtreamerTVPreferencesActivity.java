/*
 * Shows the stored settings in a form and writes them back. onCreate binds the widgets, fills them
 * through the application's getters and wires two buttons. Save commits the address, the three
 * option boxes and the server URL to the default shared preferences, then closes the screen. Auto
 * detect launches NetworkScanner, and onActivityResult copies the address it returns into the IP
 * field.
 */
package info.backx.xtreamertvutility;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

/**
 * Edits the stored settings. XtreamerTVHtml opens it with SHOW_PREFERENCES_THEN_DOWNLOAD when no
 * address is stored; RESULT_OK is set only by a save.
 */
public class XtreamerTVPreferencesActivity extends Activity {
	/**
	 * Holds this activity for use as the application's prefs reference and as the context of the
	 * scanner intent.
	 */
	private XtreamerTVPreferencesActivity thiz;
	private CheckBox useLNCheckBox;
	private EditText ipAddressEditText;
	private CheckBox quickDismissCheckBox;
	private CheckBox showTitlesCheckBox;
	private CheckBox sortBrowseCheckBox;
	private EditText serverUrlEditText;
	private Button savePreferencesButton,autoDetectButton;
	private Context context;
	private SharedPreferences prefs;
	private XtreamerTVApplication app;
	
	final private String tag="XtreamerTV Preferences";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.preferences);
		context = getApplicationContext();
        app = (XtreamerTVApplication) getApplication();
        thiz=this;
        app.prefs=thiz;

        prefs = PreferenceManager.getDefaultSharedPreferences(context);
		
        useLNCheckBox=(CheckBox)findViewById(R.id.useLocalNetworkCheckBox);
        
        // For now... option disabled
        useLNCheckBox.setChecked(true); 
        // Locked ticked, so the local network option cannot be switched off from this screen.
        useLNCheckBox.setClickable(false);
        
        ipAddressEditText=(EditText)findViewById(R.id.ipAddressEditText);
        quickDismissCheckBox=(CheckBox)findViewById(R.id.quickDismissCheckBox);
        showTitlesCheckBox=(CheckBox)findViewById(R.id.showTitlesCheckBox);
        sortBrowseCheckBox=(CheckBox)findViewById(R.id.sortBrowseCheckBox);
        serverUrlEditText=(EditText)findViewById(R.id.serverUrlEditText);
        savePreferencesButton=(Button)findViewById(R.id.savePreferencesButton);
        savePreferencesButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Saving comes before finish, because SavePreferences also sets RESULT_OK, and a
				// result is only delivered to the caller if it is set before the activity
				// finishes.
				SavePreferences(); 
				XtreamerTVPreferencesActivity.this.finish();
			}
		});

        autoDetectButton=(Button)findViewById(R.id.autoDetectButton);
        autoDetectButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AutoDetectBox();
			}
		});
        
        // Must run after every findViewById above, since it writes into those widgets and would
        // hit null fields if called earlier.
        UpdateUIFromPreferences();
		
	}
	
	/**
	 * Takes the current values from the application's getters rather than reading prefs directly,
	 * so the form shows whatever those getters return.
	 */
	private void UpdateUIFromPreferences()
	{
        String localIp=app.getLocalIP();
		boolean quickdismiss=app.getQuickDismiss();
		boolean showtitles=app.getShowTitles();
		boolean sortbrowse=app.getSortBrowse();
		String serverurl=app.getServerUrl();
		
		ipAddressEditText.setText(localIp);
		quickDismissCheckBox.setChecked(quickdismiss);
		showTitlesCheckBox.setChecked(showtitles);
		sortBrowseCheckBox.setChecked(sortbrowse);
		serverUrlEditText.setText(serverurl);
	}

	public void SavePreferences()
	{
        boolean useLocalNetwork=useLNCheckBox.isChecked();
		boolean quickDismiss=quickDismissCheckBox.isChecked();
		boolean showTitles=showTitlesCheckBox.isChecked();
		boolean sortBrowse=sortBrowseCheckBox.isChecked();
        String localIp = ipAddressEditText.getText().toString();
        String serverUrl = serverUrlEditText.getText().toString();

        // All fields are written through one editor, so they land together in a single commit.
        SharedPreferences.Editor editor = prefs.edit();
        
        // User adjustable preferences
        
        editor.putString(XtreamerTVApplication.PREF_LOCAL_IP_ADDRESS,localIp);
        editor.putBoolean(XtreamerTVApplication.PREF_QUICK_DISMISS, quickDismiss);
        editor.putBoolean(XtreamerTVApplication.PREF_SHOW_TITLES, showTitles);
        editor.putBoolean(XtreamerTVApplication.PREF_SORT_BROWSE, sortBrowse);
        editor.putString(XtreamerTVApplication.PREF_SERVER_URL, serverUrl);
        
        // Commit the preferences back to non-volatile storage
        
        editor.commit();
        
        Log.e(tag,"SavePreferences("+(useLocalNetwork?"true":"false")+","+localIp+")");
        
        this.setResult(RESULT_OK);
        
	}

	private void AutoDetectBox() {
		Intent intent=new Intent(thiz,NetworkScanner.class);
		// The scanner returns the found address in the "address" extra.
		startActivityForResult(intent, XtreamerTVApplication.SHOW_SCAN_NETWORK_RETURN);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
    	// A cancelled or failed scan leaves the IP field exactly as the user left it.
    	if(resultCode != RESULT_OK){
    		return;
    	}
    	if(requestCode == XtreamerTVApplication.SHOW_SCAN_NETWORK_RETURN){
    		// The scanned address only fills the text box; it reaches the preferences only when
    		// the user then presses Save.
    		ipAddressEditText.setText(data.getStringExtra("address"));
    	}
		
	}

}

/*
 * Edits the list of saved shows loaded from the application, each with a title and a file name or
 * URL; intent extras can add one entry at start. Tapping a row copies it into two text fields, and
 * edits there are written back when another row is tapped or on Save. Delete, up and down change
 * the shared list and clear the selection. Save updates the main list activity's buttons and
 * stores the list. Leaving needs two Back presses within backpress_timeout, and unsaved changes
 * are then lost.
 */
package info.backx.xtreamertvutility;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Date;

public class ManageShowsActivity extends ListActivity {

    final static String tag = "XtreamerTV MngShows";
    /**
     * In milliseconds; compared with the gap between two Back presses.
     */
    final static long backpress_timeout = 300; // quick double back press required
    ListView lv;
    XtreamerTVApplication app;
    /**
     * Set by any edit, delete, move or added entry and cleared only by Save; it chooses which Back
     * toast is shown.
     */
    boolean changed;
    ManageShowsActivity thiz;
    private ArrayList<FileSpec> shows;
    private MyAdapter aad;
    private String selectedTitle;
    private String selectedFilename;
    /**
     * -1 means no row is selected.
     */
    private int selectedPosition;
    EditText showNameET;
    EditText showUrlET;
    /**
     * Zero until the first Back press.
     */
    long previous_backpress;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_manage_shows);

		thiz = this;
		
		app = (XtreamerTVApplication)getApplication();
		
		lv = getListView();
		
		selectedTitle = null;
		selectedFilename = null;
		
		selectedPosition = -1;
		
		changed = false;
		
		showNameET = (EditText) findViewById(R.id.addShowNameET);
		showUrlET  = (EditText) findViewById(R.id.addShowUrlET);
		
		// The adapter below wraps this same list, so each change to it is followed by
		// notifyDataSetChanged.
		shows = app.LoadInternetServers();
		
		Intent intent = getIntent();
		
		if ( intent != null ) {
			
	        String url_name = intent.getStringExtra("url");
	        String filename = intent.getStringExtra("file");
	        String title = intent.getStringExtra("name");
	    	
	    	// A named show, given either as a file or as a URL
	    	if ( title != null && filename != null ) {
	        	FileSpec fs = new FileSpec(title, filename);
	        	shows.add(fs);
	        	changed = true;
	        } else if ( title != null && url_name != null ) {
	        	// A url extra is used only when no file extra came with the title.
	        	FileSpec fs = new FileSpec(title, url_name);
	        	shows.add(fs);
	        	changed = true;
	        }
		}

		aad = new MyAdapter(thiz, shows);

		setListAdapter(aad);
		
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				// Do we need to save the previous selected item?
				if ( selectedPosition >= 0 ) {
					FileSpec fs = shows.get(selectedPosition);
					// Text field edits reach the list here, when another row is selected, and on Save.
					if ( !fs.filename.equals(showUrlET.getText().toString()) ) {
						fs.filename = showUrlET.getText().toString();
						changed = true;
					}
					if ( !fs.title.equals(showNameET.getText().toString()) ) {
						fs.title = showNameET.getText().toString();
						changed = true;
					}
					// changed may already be true from earlier edits, and then the list is
					// refreshed too.
					if ( changed ) {
						aad.notifyDataSetChanged();
					}
				}
				
				// Set the new selection
				selectedTitle = shows.get(position).title;
				selectedFilename = shows.get(position).filename;
				
				showNameET.setText(selectedTitle);
				showUrlET.setText(selectedFilename);
				
				selectedPosition = position;
				
			}
			
		}
		);
		
		Button addButton = (Button) findViewById(R.id.mgShowsAddButton);
		addButton.setOnClickListener (new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
				// AddShowActivity is started without a request code, so no result comes back here.
				Intent i = new Intent(thiz, AddShowActivity.class);
				
				thiz.startActivity(i);
				
			}
			
		});

		Button deleteButton = (Button) findViewById(R.id.mgShowsDeleteButton);
		deleteButton.setOnClickListener (new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
				// Nothing is selected, or the index is past the end.
				if ( selectedPosition < 0 || selectedPosition >= shows.size() ) {
					return;
				}
				shows.remove(selectedPosition);
				aad.notifyDataSetChanged();
				changed = true;
				
				// The deleted item can't stay selected
				selectedPosition = -1;
				selectedTitle = "";
				selectedFilename = "";
				
				showNameET.setText(selectedTitle);
				showUrlET.setText(selectedFilename);
			}
			
		});
		
		Button saveButton = (Button) findViewById(R.id.mgShowsSaveButton);
		saveButton.setOnClickListener (new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The text fields belong to the selected row, and their edits are kept too.
				if ( selectedPosition >= 0 ) {
					FileSpec fs = shows.get(selectedPosition);
					fs.filename = showUrlET.getText().toString();
					fs.title = showNameET.getText().toString();
					aad.notifyDataSetChanged();
				}
				// The write-back comes first, so the button list and the stored copy include the
				// field edits. app.la must be set by this point.
				app.la.UpdateButtonList(shows);
				app.SaveInternetServers(shows);
				changed = false;
			}
			
		});

		Button upButton = (Button) findViewById(R.id.mgShowsUpButton);
		upButton.setOnClickListener (new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
				// Excludes both the first row and -1; for example, row 2 is removed and reinserted
				// at index 1.
				if ( selectedPosition > 0 ) {
					FileSpec fs = shows.get(selectedPosition);
					shows.remove(selectedPosition);
					shows.add(selectedPosition -1, fs);
					aad.notifyDataSetChanged();
					changed = true;
					
					// Reset the selection since the ListView doesn't expect this
					selectedPosition = -1;
					selectedTitle = "";
					selectedFilename = "";
					
					showNameET.setText(selectedTitle);
					showUrlET.setText(selectedFilename);
				}
			}
			
		});
		
		Button downButton = (Button) findViewById(R.id.mgShowsDownButton);
		downButton.setOnClickListener (new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
				// With three rows, row 1 moves to index 2, while row 2, the last row, stays put.
				if ( selectedPosition != shows.size() -1 && selectedPosition >=0 ) {
					FileSpec fs = shows.get(selectedPosition);
					shows.remove(selectedPosition);
					shows.add(selectedPosition +1, fs);
					aad.notifyDataSetChanged();
					changed = true;
					
					// Reset the selection since the ListView doesn't expect this
					selectedPosition = -1;
					selectedTitle = "";
					selectedFilename = "";
					
					showNameET.setText(selectedTitle);
					showUrlET.setText(selectedFilename);
				}
			}
			
		});
		
	}

	@Override
	public void onBackPressed() {

		long now = new Date().getTime();
		
		// For example, a second press 200 ms after the first is within 300 and leaves; a press
		// after 400 ms only restarts the timer and shows the toast again.
		if ( previous_backpress != 0 && now - previous_backpress <= backpress_timeout ) {
			Log.e(tag, "onBackPressed() quickly"); 
	    	super.onBackPressed();
	    	return;
		}
		
		previous_backpress = now;
		
		if ( changed ) {
			Toast.makeText(thiz, "Tap Back button twice quickly to discard changes", Toast.LENGTH_LONG).show();
		}
		else {
			Toast.makeText(thiz, "Tap Back button twice quickly to move back", Toast.LENGTH_LONG).show();
		}
	
	}

}

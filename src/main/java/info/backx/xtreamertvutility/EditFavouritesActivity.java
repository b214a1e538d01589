/*
 * Lets the user edit the favourites list loaded from the application. Tapping a row copies its
 * filename and title into two edit fields, and tapping another row or Save first writes the fields
 * back into the selected entry. Delete, up and down act on the selected entry and then clear the
 * selection. A directory passed in the "directory" extra is appended as a new, already selected
 * entry. Save hands the whole list to the application and closes the activity.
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

import java.util.List;

public class EditFavouritesActivity extends ListActivity {
	private static final String tag = "XtreamerTV EditFavourit";
	private Intent callingIntent;
	private ListView listView;
	private EditText directoryEditText;
	private Button deleteButton;
	private Button saveButton;
	private Button upButton;
	private Button downButton;
	private EditText displayEditText;
	private List<FileSpec> files;
	private MyAdapter aad;
	/**
	 * Index into files of the entry shown in the edit fields, or -1 when none; each handler
	 * range-checks it before use.
	 */
	private int selectedItem;
	private EditFavouritesActivity thiz;
	private String favourite;
	XtreamerTVApplication app;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		thiz = this;
		selectedItem = -1;
		app = (XtreamerTVApplication) getApplication();
		setContentView(R.layout.edit_favourites);

		callingIntent = getIntent();
		favourite = callingIntent.getStringExtra("directory");
		Log.e(tag, "onCreate("+favourite+")");
		saveButton = (Button) findViewById(R.id.saveButton);
		saveButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// Without a selection the field text belongs to no entry, so only the list as it
				// stands is saved.
				if (selectedItem >= 0 && selectedItem < files.size()) {
					FileSpec item = files.get(selectedItem);
					item.filename = directoryEditText.getText().toString();
					item.title = displayEditText.getText().toString();
				}
				app.SaveFavourites(files);
				thiz.finish();
			}
		});

		deleteButton = (Button) findViewById(R.id.deleteButton);
		deleteButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				DeleteThisFavourite();
			}
		});
		upButton = (Button) findViewById(R.id.moveUpButton);
		upButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				MoveThisFavouriteUp();
			}
		});
		downButton = (Button) findViewById(R.id.moveDownButton);
		downButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				MoveThisFavouriteDown();
			}
		});

		listView = getListView();
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v, int i,
					long id) {
				Log.e(tag, "onItemclick(" + i + "," + id + ")");
				// Commits the edits of the previous selection before switching, so moving between
				// rows keeps changes without pressing Save.
				if (selectedItem >= 0 && selectedItem < files.size()) {
					FileSpec item = files.get(selectedItem);
					item.filename = directoryEditText.getText().toString();
					item.title = displayEditText.getText().toString();
					aad.notifyDataSetChanged();
				}
				if (i >= 0 && i <= files.size()) {
					selectedItem = i;
					FileSpec item = files.get(i);
					directoryEditText.setText(item.filename);
					displayEditText.setText(item.title);
				}
			}
		});

		directoryEditText = (EditText) findViewById(R.id.directoryEditText);
		displayEditText = (EditText) findViewById(R.id.displayEditText);
		// Loaded after the edit fields are found, because the branch below writes into them.
		files = app.LoadFavourites();
		if (favourite != null) { // we were called with a favourite

			FileSpec dir = new FileSpec();
			dir.filename = favourite;
			// The entry is stored with an empty title while the display field shows the directory;
			// Save with it still selected copies that text into the title.
			dir.title = "";
			files.add(dir);
			directoryEditText.setText(favourite);
			displayEditText.setText(favourite);
			selectedItem = files.size()-1;
		} 
		aad = new MyAdapter(thiz, files);

		setListAdapter(aad);
	}

	protected void DeleteThisFavourite() {
		if (selectedItem >= 0 && selectedItem < files.size()) {
			files.remove(selectedItem);
		}
		aad.notifyDataSetChanged();
		ClearSelection();
	}

	protected void MoveThisFavouriteUp() {
		// Entry 0 cannot move up.
		if (selectedItem > 0 && selectedItem < files.size()) {
			// Removing and reinserting one place earlier swaps neighbours: entries A,B,C with
			// selection 2 become A,C,B.
			files.add(selectedItem - 1, files.remove(selectedItem));
			aad.notifyDataSetChanged();
			ClearSelection();
		}
	}

	protected void MoveThisFavouriteDown() {
		// The last entry cannot move down.
		if (selectedItem >= 0 && selectedItem < files.size() - 1) {
			// Entries A,B,C with selection 0 become B,A,C.
			files.add(selectedItem + 1, files.remove(selectedItem));
			aad.notifyDataSetChanged();
			ClearSelection();
		}
	}

	/** The fields then belong to no entry. */
	private void ClearSelection() {
		selectedItem = -1;
		directoryEditText.setText("");
		displayEditText.setText("");
	}
}

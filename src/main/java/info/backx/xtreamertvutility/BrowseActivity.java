/*
 * Shows one folder of the box at a time. ListDirectory records the folder and clears the rows,
 * putting the saved favourites first at "/". It then starts a thread whose QueryDirectory call
 * feeds UpdateList once per entry. UpdateList fetches movie titles on that thread and inserts each
 * row on the UI thread, so every change to files happens there. Clicks open folders or post a play
 * message to app.sqh, long clicks confirm and post a delete, and the query thread then runs
 * StartMovie2 or DeleteFile2, which report back through runOnUiThread.
 */
package info.backx.xtreamertvutility;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

/**
 * Lists the box's folders and media files over WebDAV, one folder at a time. At "/" the
 * favourites come first. Playing and deleting go through app.sqh, which calls back StartMovie2 and
 * DeleteFile2 on its own thread.
 */
public class BrowseActivity extends ListActivity {

	static final String tag = "XtreamerTV Browse";

	XtreamerTVApplication app;
	private BrowseActivity thiz;
	private ArrayList<FileSpec> files;
	private MyAdapter aad;
	private TextView browseTextView;
	/** The favourites listed at the top; sorting leaves them first. */
	private int favourites;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.browse_layout);
		thiz = this;
		app = (XtreamerTVApplication) getApplication();
		app.ba = this;
		// QueryDirectory, QueryMovieProps and PlayMovie all go through app.sst, so it must exist
		// before the first listing starts.
		if (app.sst == null) {
			// try to recover ...
			app.sst = new SystemStatus(app);
		}

		browseTextView = (TextView) findViewById(R.id.browseTextView);
		files = new ArrayList<FileSpec>();
		aad = new MyAdapter(thiz, files);
		setListAdapter(aad);

		Button b = (Button) findViewById(R.id.favouritesButton);
		b.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent in = new Intent(thiz, EditFavouritesActivity.class);
				in.putExtra("directory", app.getCurrentDirectory());
				startActivity(in);
			}
		});

		getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id) {
				AskDelete(files.get(position).filename);
				// Returning true consumes the long press, so onListItemClick does not also fire
				// for it.
				return true;
			}
		});

		// With no box address yet, listing waits for the preferences screen; onActivityResult
		// lists only when that screen returns RESULT_OK.
		if (app.getLocalIP().length() == 0) {
			Intent in = new Intent(thiz, XtreamerTVPreferencesActivity.class);
			startActivityForResult(in, XtreamerTVApplication.SHOW_PREFERENCES_THEN_BROWSE);
		} else {
			ListDirectory(app.getCurrentDirectory());
		}
	}

	private void ListDirectory(final String dir) {
		app.setCurrentDirectory(thiz, dir);
		browseTextView.setText(dir);
		files.clear();
		favourites = 0;
		if (dir.equals("/")) {
			files.addAll(app.LoadFavourites());
			favourites = files.size();
		}
		// Notify before the thread starts so the old folder's rows vanish at once; the new entries
		// then arrive one by one.
		aad.notifyDataSetChanged();
		new Thread(null, new Runnable() {
			public void run() {
				app.sst.QueryDirectory(dir);
			}
		}, "Browse " + dir).start();
	}

	/**
	 * Called by SystemStatus.QueryDirectory on the listing thread, once per entry.
	 */
	public void UpdateList(final FileSpec fs) {
		// The title lookup runs here on the listing thread, before the row is posted, so the UI
		// thread never waits for it; the setting is read per entry.
		if (fs.movie && app.getShowTitles()) {
			app.sst.QueryMovieProps(fs, fs.filename);
		}
		runOnUiThread(new Runnable() {
			public void run() {
				int i = files.size();
				if (app.getSortBrowse()) {
					// Insertion by name ignoring case that never steps into the leading favourite
					// rows: with rows /d/c.mp3 and /d/Old Films and new /d/D.jpg, "Old Films"
					// sorts after it so i drops to 1, "c.mp3" does not, and D.jpg lands between
					// them.
					while (i > favourites && files.get(i - 1).filename.compareToIgnoreCase(fs.filename) > 0) {
						i--;
					}
				}
				files.add(i, fs);
				aad.notifyDataSetChanged();
			}
		});
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		FileSpec fs = files.get(position);
		if (fs.movie) {
			Message msg = new Message();
			msg.arg1 = XtreamerTVApplication.XtvStartMovie;
			msg.obj = fs;
			app.sqh.sendMessage(msg);
		} else {
			// a folder, or a favourite naming one
			ListDirectory(fs.filename);
		}
	}

	@Override
	public void onBackPressed() {
		String dir = app.getCurrentDirectory();
		if (dir.equals("/")) {
			super.onBackPressed();
			return;
		}
		int i = dir.lastIndexOf('/');
		// Drops the last segment: "/a/b" gives "/a", while "/a" (index 0) and "" (no slash) both
		// give "/".
		ListDirectory(i > 0 ? dir.substring(0, i) : "/");
	}

	private void AskDelete(final String filename) {
		new AlertDialog.Builder(thiz)
			.setTitle(R.string.AreYouSure1_text)
			.setMessage(R.string.AreYouSure2_text)
			.setPositiveButton(R.string.AreYouSureOk_text, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					Message msg = new Message();
					msg.arg1 = XtreamerTVApplication.XtvDeleteFile;
					msg.obj = filename;
					app.sqh.sendMessage(msg);
				}
			})
			.setNegativeButton(R.string.AreYouSureCancel_text, null)
			.show();
	}

	/**
	 * Runs on the short-query thread.
	 */
	public void StartMovie2(FileSpec fs) {
		// PlayMovie blocks this thread, so only the finished toast text is handed to the UI
		// thread.
		final String text = (app.sst.PlayMovie(fs) ? "Playing " : "The box did not play ") + fs.filename;
		runOnUiThread(new Runnable() {
			public void run() {
				Toast.makeText(thiz, text, Toast.LENGTH_LONG).show();
			}
		});
	}

	/**
	 * Runs on the short-query thread.
	 */
	public void DeleteFile2(final String filename) {
		final boolean deleted = new FileSystem(app).delete(filename);
		runOnUiThread(new Runnable() {
			public void run() {
				if (!deleted) {
					Toast.makeText(thiz, "The box did not delete " + filename, Toast.LENGTH_LONG).show();
				}
				// Relisted even after a failed delete, and in whatever folder is current when this
				// runs.
				ListDirectory(app.getCurrentDirectory());
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK && requestCode == XtreamerTVApplication.SHOW_PREFERENCES_THEN_BROWSE) {
			ListDirectory(app.getCurrentDirectory());
		}
	}
}

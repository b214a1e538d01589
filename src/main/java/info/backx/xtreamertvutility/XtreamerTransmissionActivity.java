/*
 * Lists the torrents reported by an XtreamerTVHtml client and refreshes them every autorefresh
 * milliseconds on a worker thread while the activity is visible. onCreate configures the client
 * for local or remote access and publishes it and this activity on the application object as xtv
 * and tr. The worker fetches off the UI thread, then posts a runnable that replaces trl and
 * notifies the adapter. When not visible it blocks on a semaphore that onResume releases. Menu
 * commands send a Message to app.sqh carrying the command and the last clicked torrent id.
 */
package info.backx.xtreamertvutility;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Semaphore;

public class XtreamerTransmissionActivity extends ListActivity implements
	Runnable {

	static final String tag = "XtreamerTransmission";
	XtreamerTVApplication app;
	private XtreamerTVHtml xtvh;
	/**
	 * Backing list of the adapter; it is changed only inside runnables posted to the UI thread.
	 */
	private List<TransmissionData> trl;
	Activity thiz;
	private TransmissionAdapter ad;
	/**
	 * Created in onCreate but started on the first onResume.
	 */
	private Thread mythread;
	// All stuff for getting access to local server :
	private Semaphore sem;
	private boolean useLocalNetwork;
	private String localIPAddress;
	static final int autorefresh = 5000; // 5 seconds
	/**
	 * Volatile because the UI thread writes it in onResume and onPause while the worker reads it.
	 */
	private volatile boolean visible;
    private static final int MENU_TORRENT_START = Menu.FIRST + 1;
    private static final int MENU_TORRENT_PAUSE = Menu.FIRST + 2;
    private static final int MENU_TORRENT_REMOVE = Menu.FIRST + 3;
    private static final int MENU_TORRENT_REMOVEDELETE = Menu.FIRST + 4;
    private static final int MENU_TORRENT_DETAIL = Menu.FIRST + 5;
    /**
     * Stays -1 (no torrent) until a list item is clicked, so menu actions before that carry id -1.
     */
    private int selected_item_torrent_id = -1;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.transmission_activity);
		app = (XtreamerTVApplication) getApplication();
		thiz = this;
		app.tr = this;
		trl = new ArrayList<TransmissionData>();
		// The adapter wraps trl itself, so refilling trl and calling notifyDataSetChanged updates
		// the list.
		ad = new TransmissionAdapter(this, trl, false);
		setListAdapter(ad);
		useLocalNetwork = app.useLocalNetwork();
		localIPAddress = app.getLocalIP();
		
		xtvh = new XtreamerTVHtml(app);
		app.xtv = xtvh;
		xtvh.setLocalNetwork(useLocalNetwork);
		// The client is configured before the worker can make its first request.
		if (useLocalNetwork) {
			xtvh.setLocalIpAddress(localIPAddress);
		}

		mythread = new Thread(this, tag);

		visible = false;
		// Starts at -1 permits: the first onResume brings it to 0, so a later non-visible pass
		// blocks until another onResume releases. A release made while the worker sleeps lets one
		// later acquire pass at once, and the loop then rechecks visible.
		sem = new Semaphore(-1);
	}

	/**
	 * Runs on the UI thread via runOnUiThread; finishing leads to onDestroy, which stops the
	 * worker.
	 */
	private void ProcessException(Exception e) {
		Toast.makeText(thiz, "Could not connect " + e.getMessage(),
				Toast.LENGTH_LONG).show();
		Log.e(tag, "Could not connect " + e.getMessage());
		thiz.finish();
	}
	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// The position indexes trl directly because the adapter shows that same list.
		TransmissionData td = trl.get(position);
		selected_item_torrent_id = td.id;
		super.onListItemClick(l, v, position, id);
	}
	
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	return ApplyMenuChoice(item) || super.onOptionsItemSelected(item);
    }
    
    private boolean ApplyMenuChoice(MenuItem item) {
    	// With nothing clicked yet, arg2 is -1.
    	Message m = new Message();
    	// arg2 carries the torrent id and arg1 the command.
    	m.arg2 = selected_item_torrent_id;
    	switch(item.getItemId()) {
    	case MENU_TORRENT_START:
    		m.arg1 = XtreamerTVApplication.XtvStartTorrent;
    		app.sqh.sendMessage(m);
    		return true;
    	case MENU_TORRENT_PAUSE:
    		m.arg1 = XtreamerTVApplication.XtvPauseTorrent;
    		app.sqh.sendMessage(m);
    		return true;
    	case MENU_TORRENT_REMOVE:
    		m.arg1 = XtreamerTVApplication.XtvRemoveTorrent;
    		app.sqh.sendMessage(m);
    		return true;
    	case MENU_TORRENT_REMOVEDELETE:
    		m.arg1 = XtreamerTVApplication.XtvRemoveDeleteTorrent;
    		app.sqh.sendMessage(m);
    		return true;
    	case MENU_TORRENT_DETAIL:
    		Intent in = new Intent(thiz, TransmissionDetailActivity.class);
    		in.putExtra("torrent_id", selected_item_torrent_id);
    		startActivity(in);
    		return true;
    	default:
    		return false;
    	}
    }
    
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		PopulateMenu(menu);
		return super.onCreateOptionsMenu(menu);
    }

	private void PopulateMenu(Menu menu) {
		menu.add(Menu.NONE, MENU_TORRENT_START, Menu.NONE, R.string.menu_torrent_start);
		menu.add(Menu.NONE, MENU_TORRENT_PAUSE, Menu.NONE, R.string.menu_torrent_pause);
		menu.add(Menu.NONE, MENU_TORRENT_REMOVE, Menu.NONE, R.string.menu_torrent_remove);
		menu.add(Menu.NONE, MENU_TORRENT_REMOVEDELETE, Menu.NONE, R.string.menu_torrent_removedelete);
		menu.add(Menu.NONE, MENU_TORRENT_DETAIL, Menu.NONE, R.string.menu_torrent_detail);
    }
	
	/**
	 * Runs on the worker thread. On failure it queues ProcessException and still posts the null
	 * list, so the list is cleared before the activity finishes.
	 */
	private void AutoRefresh() {
		List<TransmissionData> al = null;
		try {
			al = xtvh.list_torrents();
		} catch (final Exception ex) {
			runOnUiThread(new Runnable() {
				public void run() {
					ProcessException(ex);
				}
			});
		}
		// A final copy is needed for the anonymous runnable to capture it.
		final List<TransmissionData> finalList = al;
    	runOnUiThread(new Runnable() {
    		public void run() {
				// The whole contents are replaced in the order the client returned them, without
				// removing duplicates.
				trl.clear();
				if (finalList != null) {
    				for (int i = 0; i < finalList.size(); i++) {
						TransmissionData td = finalList.get(i);
						trl.add(td);
					}
				}
				ad.notifyDataSetChanged();
    		}
    	});
    }
	
	/**
	 * visible is tested twice, so a pause during a fetch skips the sleep and goes straight to
	 * waiting.
	 */
	public void run() {
		while (true) {
			if (visible) {
				AutoRefresh();
			}
			if (visible) {
				// SystemClock.sleep does not throw on interrupt but keeps the flag set, so the
				// next acquire throws and the loop returns.
				SystemClock.sleep(autorefresh);
			} else {
				// Block until the activity becomes visible again
				try {
					sem.acquire();
				} catch (InterruptedException e) {
					// onDestroy ends the thread
					return;
				}
			}
		}
	}

	@Override
	protected void onResume() {
		// Set before the release so that the woken worker sees true and refreshes.
		visible = true;

		// A Thread can be started only once; later resumes just wake it through the semaphore.
		if (!mythread.isAlive()) {
			mythread.start();
		}
		sem.release();
		super.onResume();
	}

	@Override
	protected void onPause() {
		// The worker is not woken here; it finishes its current fetch or sleep, then blocks.
		visible = false;
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// The thread waits after onPause; the interrupt ends its wait, or its next one.
		mythread.interrupt();
		super.onDestroy();
	}
	
	/**
	 * Linear search of the latest snapshot; it returns null for an id not in it, for example
	 * before the first refresh.
	 */
	public TransmissionData getTorrent(int id) {
		for (TransmissionData td : trl) {
			if (td.id == id) {
				return td;
			}
		}
		return null;
	}
}

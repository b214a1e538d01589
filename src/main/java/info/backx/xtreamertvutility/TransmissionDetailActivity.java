/*
 * Shows the files of one torrent, picked by the id in the launching intent, and lets the user
 * start or pause it, remove it, remove it with its data, or switch whether a tapped file is
 * wanted. The file list is fetched off the UI thread by MyAsyncTask through an XtreamerTVHtml
 * helper, then copied into the adapter's list on the UI thread. Each button packs a command into a
 * Message for the application's short-query handler, whose thread runs it through app.xtv. The
 * buttons change local state right after queuing, without waiting for a result.
 */
package info.backx.xtreamertvutility;

import android.app.ListActivity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

public class TransmissionDetailActivity extends ListActivity {

    static final String tag = "XtreamerTV TransmissionDetailActivity";

    XtreamerTVApplication app;
    private TransmissionDetailActivity thiz;
    private ListView lv;
    private int torrent_id;
    private TransmissionAdapter ad;

    private List<TransmissionData> files;

    private XtreamerTVHtml xtvh;
    private String localIPAddress;
    private Button tdStartPauseButton;
    private Button tdRemoveButton;
    private Button tdDeleteFileButton;
    private Button tdToggleButton;
    private TransmissionData selected_item;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.transmission_detail);
        app = (XtreamerTVApplication)this.getApplication();
        thiz = this;
        // The default of -1 marks a missing extra, so any negative id is treated as no torrent
        // selected.
        torrent_id = getIntent().getIntExtra("torrent_id", -1);
        if (torrent_id < 0) {
            Toast.makeText(thiz, R.string.no_torrent_selected, Toast.LENGTH_LONG).show();
            // The return is needed because finish() does not stop onCreate, and the code below
            // would otherwise run without a torrent.
            thiz.finish();
            return;
        }
        // d is captured by the start/pause listener, which reads and rewrites its status on every
        // press.
        final TransmissionData d = app.tr.getTorrent(torrent_id);
        Log.e(tag, "onCreate : id " + torrent_id + " name " + d.name);
        // files stays empty until MyAsyncTask finishes, so the list starts blank and no row can be
        // tapped before then.
        files = new ArrayList<>();
        ad = new TransmissionAdapter(this, files, true);
        setListAdapter(ad);
        localIPAddress = app.getLocalIP();
        xtvh = new XtreamerTVHtml(app);
        // The short-query handler calls app.xtv for torrent commands, so it must be set here
        // before any button's message is handled.
        app.xtv = xtvh;
        xtvh.setLocalIpAddress(localIPAddress);
        new MyAsyncTask().execute(torrent_id);
        tdStartPauseButton = (Button)findViewById(R.id.tdStartPauseButton);
        tdStartPauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.e(tag, "tdStartPauseButton");
                // status 0 is stopped. As soon as the command is queued, d takes the status that it
                // leads to (3, queued, after a start), and the next press decides with that.
                ChangeTorrentAsync(d.status == 0 ? XtreamerTVApplication.XtvStartTorrent
                        : XtreamerTVApplication.XtvPauseTorrent);
                d.status = d.status == 0 ? 3 : 0;
            }
        });
        tdRemoveButton = (Button)findViewById(R.id.tdRemoveButton);
        tdRemoveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.e(tag, "tdRemoveButton");
                ChangeTorrentAsync(XtreamerTVApplication.XtvRemoveTorrent);
            }
        });
        tdDeleteFileButton = (Button)findViewById(R.id.tdDeleteFileButton);
        tdDeleteFileButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.e(tag, "tdDeleteFileButton");
                ChangeTorrentAsync(XtreamerTVApplication.XtvRemoveDeleteTorrent);
            }
        });
        tdToggleButton = (Button)findViewById(R.id.tdToggleButton);
        tdToggleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.e(tag, "tdToggleButton");
                if (selected_item == null) {
                    return;
                }
                // wanted is flipped between 0 and 1: for 1 the result is 0 and the disable command
                // is sent; for 0 it becomes 1 and enable is sent.
                int new_wanted = 1 - selected_item.wanted;
                TorrentFileToggleAsync(torrent_id, selected_item.id, new_wanted != 0);
                selected_item.wanted = new_wanted;
                ad.notifyDataSetChanged();
            }
        });
        lv = getListView();
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position indexes files, the adapter's backing list; the item stays selected
                // until another tap replaces it.
                selected_item = files.get(position);
                Log.e(tag, "onItemClick " + selected_item.id + " (" + selected_item.name + ")");
            }
        });
    }

    /**
     * arg1 holds the enable or disable command, arg2 the torrent id and what the file id, which is
     * where the handler reads them.
     */
    private void TorrentFileToggleAsync(int torrent_id, int torrent_file_id, boolean enable)
    {
        Message m = new Message();
        if (enable) {
            m.arg1 = XtreamerTVApplication.XtvToggleFileEnable;
        }
        else {
            m.arg1 = XtreamerTVApplication.XtvToggleFileDisable;
        }
        m.arg2 = torrent_id;
        m.what = torrent_file_id;
        // sendMessage only queues the request; the HTTP work runs later on the short-query thread,
        // and no result comes back here.
        app.sqh.sendMessage(m);
    }

    /**
     * The command code goes in arg1 and the torrent id in arg2, as the list screen's menu sends
     * them.
     */
    private void ChangeTorrentAsync(int command)
    {
        Message m = new Message();
        m.arg1 = command;
        m.arg2 = torrent_id;
        app.sqh.sendMessage(m);
    }

    /**
     * doInBackground stores the result in tmp on a worker thread, and onPostExecute copies it on
     * the UI thread. Copying into files instead of replacing it keeps the list object the adapter
     * was built with.
     */
    private class MyAsyncTask extends AsyncTask<Integer, Void, Void> {

        private List<TransmissionData> tmp;

        @Override
        protected Void doInBackground(Integer... params) {
            int torrent_id = params[0];
            tmp = xtvh.torrent_list_files(torrent_id);
            return null;
        }

        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            files.clear();
            // A null result leaves the list empty rather than failing.
            if (tmp != null) {
                for (TransmissionData d : tmp) {
                    files.add(d);
                }
            }
            // Without this call the ListView would keep showing the old, empty contents.
            ad.notifyDataSetChanged();
        }
    }

}

/*
 * Holds app-wide state. This covers links to the screens, preference getters, the favourites and
 * internet-server lists kept in default SharedPreferences, and an append-only log file opened on
 * first use. It also runs a background thread with its own Looper for short commands. Activities
 * post Messages to sqh; the handler switches on arg1 and calls into sst, ba or xtv on that thread,
 * while arg2, what and obj carry each command's parameters. The thread starts in the constructor,
 * so sqh is null until the thread has prepared its Looper and built the handler. sst, ba and xtv
 * must be set by other classes before a command that uses them arrives.
 */
package info.backx.xtreamertvutility;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Class for holding "global" data and access to other Activities.
 * Also provides a mechanism for short-lasting background operations
 */
public class XtreamerTVApplication extends Application {

    private final String tag = "XtreamerTV Application";

    /**
     * Prepended to every preference key, so PREF_SERVER_URL becomes
     * info.backx.xtreamertvutility.serverurl.
     */
    public static final String PREF_PREFIX = "info.backx.xtreamertvutility.";

    /* Preference keys */
    public static final String PREF_SERVER_URL = PREF_PREFIX + "serverurl";
    public static final String PREF_QUICK_DISMISS = PREF_PREFIX + "quickdismiss";
    public static final String PREF_SHOW_TITLES = PREF_PREFIX + "showtitles";
    public static final String PREF_SORT_BROWSE = PREF_PREFIX + "sortbrowse";
    public static final String PREF_CURRENT_DIRECTORY = PREF_PREFIX + "currentDirectory";
    public static final String PREF_LOCAL_IP_ADDRESS = PREF_PREFIX + "localIpAddress";

    public static final String DEFAULT_SERVER_URL = "http://your-favourite.server";
    public static final boolean DEFAULT_QUICK_DISMISS = true;
    public static final boolean DEFAULT_SHOW_TITLES = false;
    public static final boolean DEFAULT_SORT_BROWSE = true;
    public static final String DEFAULT_CURRENT_DIRECTORY = "/";
    /**
     * An empty local address makes addressesKnown return false.
     */
    public static final String DEFAULT_LOCAL_IP_ADDRESS = "";
    /**
     * useLocalNetwork returns this constant, so no stored preference controls it.
     */
    public static final boolean DEFAULT_USE_LOCAL_NETWORK = true;

    public static final int SHOW_PREFERENCES = 1;
    public static final int SHOW_ABOUT = 2;
    public static final int SHOW_PREFERENCES_THEN_DOWNLOAD = 3;
    public static final int SHOW_PREFERENCES_THEN_MAGNET = 4;
    public static final int SHOW_SCAN_NETWORK = 5;

    public static final int SHOW_SCAN_NETWORK_RETURN = 6;
    public static final int SHOW_EDIT_FAVOURITES = 7;
    public static final int SHOW_PREFERENCES_THEN_BROWSE = 8;
    public static final int SHOW_PREFERENCES_THEN_REMOTE = 9;
    public static final int SHOW_TEST = 10;

    // short queries
    // timeShift
    public static final int XtvTimeShift = 1;
    // timeSeek
    public static final int XtvTimeSeek = 2;
    // stop
    public static final int XtvStop = 3;
    // play
    public static final int XtvPlay = 4;
    // pause
    public static final int XtvPause = 5;
    // volume
    public static final int XtvVolume = 6;
    // volume set
    public static final int XtvSetVolume = 7;
    // startmovie
    public static final int XtvStartMovie = 8;
    // Pause torrent
    public static final int XtvPauseTorrent = 9;
    // Start torrent
    public static final int XtvStartTorrent = 10;
    // Remove torrent
    public static final int XtvRemoveTorrent = 11;
    // Remove-delete torrent
    public static final int XtvRemoveDeleteTorrent = 12;
    // Toggle a torrent file : enable
    public static final int XtvToggleFileEnable = 13;
    // Toggle a torrent file : disable
    public static final int XtvToggleFileDisable = 14;
    // Delete a file
    public static final int XtvDeleteFile = 15;

    public enum XtvUrlType {
        XtvUrlTypeUnknown,
        XtvUrlTypeMagnet,
        XtvUrlTypeTorrent
    }

    /**
     * Each of these is null until assigned from outside this class; the handler dereferences sst,
     * ba and xtv.
     */
    public Activity act;
    public XtreamerTVUtilityActivity xtvutil;
    public XtreamerTVPreferencesActivity prefs;
    public BrowseActivity ba;
    public MagnetActivity ma;
    public RemoteControlActivity rc;
    public LookupActivity la;
    public XtreamerTransmissionActivity tr;
    public SystemStatus sst;
    public XtreamerTVHtml xtv;

    /**
     * Created in the root of external storage and opened in append mode, so lines from earlier
     * runs are kept.
     */
    static final String filename = "XtreamerTVUtility.txt";

    /**
     * Filled lazily by the getters below, because they may be called before anything else sets it.
     */
    private SharedPreferences ph;
    private BufferedWriter of;
    private SimpleDateFormat df;

    /**
     * Assigned on the short-query thread, not the thread that creates the application.
     */
    public Handler sqh;

    private static final String favouritesToken = "favourites";
    private static final String internetServersToken = "servers";

    public class TorrentActivity {
        int code;
        String status;
        TorrentActivity(int c, String s) {
            code = c;
            status = s;
        }
    }

    /**
     * Each entry's code equals its array index, so torrentActivity[4] gives "downloading". Codes
     * 1, 3 and 5 all read "queued", and an index outside 0 to 6 throws.
     */
    public final TorrentActivity[] torrentActivity = new TorrentActivity[] {
            new TorrentActivity(0, "stopped"),
            new TorrentActivity(1, "queued"),
            new TorrentActivity(2, "checking"),
            new TorrentActivity(3, "queued"),
            new TorrentActivity(4, "downloading"),
            new TorrentActivity(5, "queued"),
            new TorrentActivity(6, "seeding")
    };

    public Runnable ShortQueryThread = new Runnable() {

        @Override
        public void run() {
            // Looper.prepare must come before the Handler is built; the Handler binds to this
            // thread's Looper, so handleMessage runs here and not on the UI thread.
            Looper.prepare();
            sqh = new Handler(new Handler.Callback() {
                @Override
                public boolean handleMessage(Message msg) {
                    // Dispatch uses arg1 because what carries the file id for the toggle commands.
                    switch (msg.arg1) {
                        case XtvTimeShift:
                            Log.e(tag, "Handler - TimeShift(" + msg.arg2 + ")");
                            sst.TimeShift(msg.arg2);
                            break;
                        case XtvTimeSeek:
                            Log.e(tag, "Handler - TimeSeek(" + msg.arg2 + ")");
                            sst.TimeSeek(msg.arg2);
                            break;
                        case XtvStop:
                            Log.e(tag, "Handler - Stop()");
                            sst.Stop();
                            break;
                        case XtvPlay:
                            Log.e(tag, "Handler - Play()");
                            sst.Play();
                            break;
                        case XtvPause:
                            Log.e(tag, "Handler - Pause()");
                            sst.Pause();
                            break;
                        case XtvSetVolume:
                            Log.e(tag, "Handler - SetVolume(" + msg.arg2 + ")");
                            sst.SetVolume(msg.arg2);
                            break;
                        case XtvStartMovie:
                            Log.e(tag, "Handler - StartMovie(" + msg.obj + ")");
                            // obj must hold a FileSpec, or the cast throws on this thread.
                            ba.StartMovie2((FileSpec) msg.obj);
                            break;
                        case XtvPauseTorrent:
                        case XtvStartTorrent:
                        case XtvRemoveTorrent:
                        case XtvRemoveDeleteTorrent:
                            // The command code itself is passed on so that xtv can tell the four
                            // torrent actions apart.
                            xtv.change_torrent(msg.arg1, msg.arg2);
                            break;
                        case XtvToggleFileEnable:
                            // arg2 is the torrent id and what the file id, as
                            // TorrentFileToggleAsync packs them.
                            xtv.torrent_file_toggle(msg.arg2, msg.what, true);
                            break;
                        case XtvToggleFileDisable:
                            xtv.torrent_file_toggle(msg.arg2, msg.what, false);
                            break;
                        case XtvDeleteFile:
                            // msg.obj should be filled with the filename we want to delete
                            ba.DeleteFile2((String) msg.obj);
                            break;
                        default:
                            Log.e(tag, "ShortQueryThread : unhandled case " + msg.arg1);
                            // Returning false lets the Handler's own handleMessage see codes that
                            // have no case here.
                            return false;
                    }
                    return true;
                }
            });
            // loop() blocks and processes messages for as long as the process lives, so this
            // thread does not end.
            Looper.loop();
        }
    };

    private Thread sqt;

    /**
     * Runs when the application object is created, before onCreate, so the thread is already up
     * when the first screen appears.
     */
    public XtreamerTVApplication()
    {
        sqt = new Thread(null, ShortQueryThread, "Short queries");
        sqt.start();
    }

    public String getLocalIP()
    {
        if (ph == null) {
            ph = PreferenceManager.getDefaultSharedPreferences(this);
        }
        return ph.getString(XtreamerTVApplication.PREF_LOCAL_IP_ADDRESS, XtreamerTVApplication.DEFAULT_LOCAL_IP_ADDRESS);
    }

    /*
     * Check if all IP addresses we need are known i.e. can be used
     */
    public boolean addressesKnown()
    {
        // Because useLocalNetwork always returns true, the result depends only on whether the
        // stored local IP is non-empty.
        return (useLocalNetwork() && (getLocalIP().length() != 0));
    }

    /*
     * Getter for the quickdismiss preference
     */
    public boolean getQuickDismiss(){
        if (ph == null) {
            ph = PreferenceManager.getDefaultSharedPreferences(this);
        }
        return ph.getBoolean(PREF_QUICK_DISMISS, DEFAULT_QUICK_DISMISS);
    }

    /*
     * Getter for the showtitles preference
     */
    public boolean getShowTitles(){
        if (ph == null) {
            ph = PreferenceManager.getDefaultSharedPreferences(this);
        }
        return ph.getBoolean(PREF_SHOW_TITLES, DEFAULT_SHOW_TITLES);
    }

    /*
     * Getter for the sortbrowse preference
     */
    public boolean getSortBrowse()
    {
        if (ph == null) {
            ph = PreferenceManager.getDefaultSharedPreferences(this);
        }
        return ph.getBoolean(PREF_SORT_BROWSE, DEFAULT_SORT_BROWSE);
    }

    /*
     * Getter for the current directory for BrowseActivity
     */
    public String getCurrentDirectory(){
        if (ph == null) {
            ph = PreferenceManager.getDefaultSharedPreferences(this);
        }
        return ph.getString(PREF_CURRENT_DIRECTORY, DEFAULT_CURRENT_DIRECTORY);
    }

    /*
     * Setter for the current directory for BrowseActivity
     */
    public void setCurrentDirectory(Context c, String text){
        // Writes through the given context rather than ph; commit() saves synchronously before
        // returning.
        SharedPreferences.Editor settings = PreferenceManager.getDefaultSharedPreferences(c).edit();
        settings.putString(PREF_CURRENT_DIRECTORY, text);
        settings.commit();
    }

    public boolean useLocalNetwork() {
        return DEFAULT_USE_LOCAL_NETWORK;
    }

    /*
     * Getter for the preference for media server URL
     */
    public String getServerUrl() {
        if (ph == null) {
            ph = PreferenceManager.getDefaultSharedPreferences(this);
        }
        return ph.getString(PREF_SERVER_URL, DEFAULT_SERVER_URL);
    }

    /**
     * Each entry is stored as "filename=title" under favourites.0, favourites.1 and so on. Saving
     * 3 items writes indexes 0 to 2 and then clears indexes 3 to 7.
     */
    protected void SaveFavourites(List<FileSpec> result) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
        for (int i = 0 ; i < result.size() ; i++) {
            String key = favouritesToken + "." + i;
            FileSpec fs = result.get(i);
            String value = fs.filename + "=" + fs.title;
            editor.putString(key, value);
            Log.e(tag, "SaveFavourites(" + key + "," + value + ")");
        }
        // Clearing the index just past the end is what ends the list, since LoadFavourites stops
        // at the first missing index.
        for (int i = result.size() ; i < result.size() + 5 ; i++) {
            editor.remove(favouritesToken + "." + i);
        }
        editor.commit();
    }

    /**
     * Reads favourites.0, favourites.1 and so on until the first missing key. The value is split
     * at its first '=', so "/movies/a.mkv=A" gives filename "/movies/a.mkv" and title "A".
     */
    public ArrayList<FileSpec> LoadFavourites() {
        SharedPreferences result = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        ArrayList<FileSpec> addresses = new ArrayList<FileSpec>();
        for (int i = 0;; i++) {
            String key = favouritesToken + "." + i;
            String v = result.getString(key, null);
            if (v == null) {
                return addresses;
            }
            FileSpec fs = new FileSpec();
            int j = v.indexOf('=');
            String k;
            String t;
            // With no '=', filename and title both take the whole value.
            if (j < 0) {
                k = v;
                t = v;
            }
            else {
                k = v.substring(0, j);  // "filename"
                t = v.substring(j + 1); // "title"
            }
            fs.filename = k;
            fs.title = t;
            addresses.add(fs);
        }
    }

    /**
     * Uses the same "filename=title" format and the same five-key cleanup as SaveFavourites, but
     * under servers.N keys.
     */
    protected void SaveInternetServers(List<FileSpec> result) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
        for (int i = 0 ; i < result.size() ; i++) {
            String key = internetServersToken + "." + i;
            FileSpec fs = result.get(i);
            String value = fs.filename + "=" + fs.title;
            editor.putString(key, value);
            Log.e(tag, "SaveInternetServers(" + key + "," + value + ")");
        }
        for (int i = result.size() ; i < result.size() + 5 ; i++) {
            editor.remove(internetServersToken + "." + i);
        }
        editor.commit();
    }

    /**
     * Mirrors LoadFavourites for servers.N keys and stops at the first missing index.
     */
    public ArrayList<FileSpec> LoadInternetServers() {
        SharedPreferences result = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        ArrayList<FileSpec> addresses = new ArrayList<FileSpec>();
        for (int i = 0;; i++) {
            String key = internetServersToken + "." + i;
            String v = result.getString(key, null);
            if (v == null) {
                return addresses;
            }
            FileSpec fs = new FileSpec();
            int j = v.indexOf('=');
            String k;
            String t;
            if (j < 0) {
                k = v;
                t = v;
            }
            else {
                k = v.substring(0, j);  // "filename"
                t = v.substring(j + 1); // "title"
            }
            fs.filename = k;
            fs.title = t;
            Log.e(tag, "LoadInternetServers(" + i + "," + k + "," + t + ")");
            addresses.add(fs);
        }
    }

    // **************************************************************************************************
    // logging facility

    private void OpenFile()
    {
        // The writer is opened once and kept open across calls until CloseFile runs.
        if (of != null) return;
        try {
            File dir = Environment.getExternalStorageDirectory();
            // The true argument puts FileWriter in append mode instead of truncating the file.
            of = new BufferedWriter(new FileWriter(new File(dir.getAbsoluteFile(), filename), true));
        } catch (FileNotFoundException e) {
            Log.e(tag, e.getMessage());
        } catch (IOException e) {
            e.printStackTrace();
            // Leaving the writer null makes Log skip writing and makes the next call retry the
            // open.
            of = null;
        }
    }

    public void Log(String tag, String line)
    {
        // kk gives hours 1 to 24, so midnight is written as 24.
        if (df == null) df = new SimpleDateFormat("yyyy-MM-dd kk:mm");
        OpenFile();
        Date d;
        if (of != null) {
            d = new Date();
            try {
                // The tag parameter hides the field of the same name, so the caller's tag is
                // written.
                of.append(tag + " " + df.format(d) + " " + line);
                of.newLine();
                // Flushing after every line keeps the file complete even if CloseFile never runs.
                of.flush();
            } catch (IOException e) {
            }
        }
    }

    @Override
    public void onTerminate()
    {
        // Android calls onTerminate only in emulated processes, so on devices the file is not
        // closed here.
        super.onTerminate();
        CloseFile();
    }

    public void CloseFile()
    {
        if (of != null) {
            try {
                of.close();
            } catch (IOException e) {
                Log.e(tag, "CloseFile " + e.getMessage());
                e.printStackTrace();
            }
            // Resetting to null lets OpenFile reopen the file on the next Log call.
            of = null;
        }
    }
}

package info.backx.xtreamertvutility;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;

/** What the tests share: the test network that stubs/testnet makes, and waiting for the app's threads. */
final class TestNet {
	/** The box stand-in's media folder, also smbd's share. */
	static final String MEDIA = System.getenv("TESTNET_MEDIA");
	/** The show-site stand-in's folder of shows. */
	static final String SHOWS = System.getenv("TESTNET_SHOWS");
	static final String SITE = "https://127.0.0.1:4443";

	private TestNet() {
	}

	/** Stores the box address, as the preferences screen does. */
	static void setBox(Context c, String address) {
		PreferenceManager.getDefaultSharedPreferences(c).edit()
				.putString(XtreamerTVApplication.PREF_LOCAL_IP_ADDRESS, address).commit();
	}

	/** Puts the device on Wi-Fi or off it, which XtreamerTVHtml checks before each request. */
	static void setWifi(Context c, boolean connected) {
		ConnectivityManager cm = (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
				connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
	}

	/** What the list shows, a row per entry: its first text, and its second unless blank. */
	static List<String> listed(Activity a) {
		ListAdapter ad = ((ListView) a.findViewById(android.R.id.list)).getAdapter();
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < ad.getCount(); i++) {
			android.view.View v = ad.getView(i, null, new FrameLayout(a));
			String t2 = ((TextView) v.findViewById(R.id.displayEditText)).getText().toString();
			rows.add(((TextView) v.findViewById(R.id.directoryEditText)).getText() + (t2.isBlank() ? "" : " | " + t2));
		}
		return rows;
	}

	/** Idles the main looper until cond holds, 30 s at most. */
	static void until(String what, BooleanSupplier cond) {
		long end = System.currentTimeMillis() + 30000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (cond.getAsBoolean()) {
				return;
			}
			assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** Closes the screen as Android does, and checks that its thread, held in field, then ends. */
	static void closeEndsThread(ActivityController<?> c, String field) throws Exception {
		Field f = c.get().getClass().getDeclaredField(field);
		f.setAccessible(true);
		Thread thread = (Thread) f.get(c.get());
		c.pause().stop().destroy();
		thread.join(30000);
		assertFalse(field + " ends with the screen", thread.isAlive());
	}

	/** Waits until the tasks started so far on AsyncTask's serial executor have run. */
	static void finishTasks() throws InterruptedException {
		CountDownLatch done = new CountDownLatch(1);
		AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
		assertTrue(done.await(30, TimeUnit.SECONDS));
		until("the UI", () -> true);
	}

	/** The daemon's torrent of this name, as the app reads the list; null when it has none. */
	static TransmissionData daemon(XtreamerTVApplication app, String name) throws Exception {
		for (TransmissionData td : new XtreamerTVHtml(app).list_torrents()) {
			if (td.name.equals(name)) {
				return td;
			}
		}
		return null;
	}

	/** A .torrent (metainfo, no tracker) named name, holding the given files of 1000 bytes each. */
	static byte[] torrent(String name, String... files) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bencode(out, "d4:infod5:filesl");
		for (String f : files) {
			bencode(out, "d6:lengthi1000e4:pathl" + string(f) + "ee");
		}
		bencode(out, "e4:name" + string(name) + "12:piece lengthi16384e6:pieces20:");
		out.write(new byte[20], 0, 20);
		bencode(out, "ee");
		return out.toByteArray();
	}

	private static String string(String s) {
		return s.getBytes(StandardCharsets.UTF_8).length + ":" + s;
	}

	private static void bencode(ByteArrayOutputStream out, String s) {
		byte[] b = s.getBytes(StandardCharsets.UTF_8);
		out.write(b, 0, b.length);
	}
}

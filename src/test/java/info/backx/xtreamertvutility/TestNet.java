package info.backx.xtreamertvutility;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.preference.PreferenceManager;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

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

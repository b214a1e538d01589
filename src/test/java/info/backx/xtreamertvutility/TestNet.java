package info.backx.xtreamertvutility;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.preference.PreferenceManager;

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
}

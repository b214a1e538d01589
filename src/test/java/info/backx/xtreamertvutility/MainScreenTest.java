/*
 * Robolectric tests that click each main-screen button and menu item and check which activity it
 * started, then check Paste's clipboard handling and the About screen. opened reads and consumes
 * the next started intent, so each loop step sees only its own click; null means nothing was
 * started.
 */
package info.backx.xtreamertvutility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** The main screen's buttons and menu, Paste, and About. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

	private XtreamerTVUtilityActivity main() {
		return Robolectric.buildActivity(XtreamerTVUtilityActivity.class).setup().get();
	}

	private static Class<?> opened(Activity a) {
		Intent in = shadowOf(a).getNextStartedActivity();
		return in == null ? null : classOf(in);
	}

	private static Class<?> classOf(Intent in) {
		try {
			return Class.forName(in.getComponent().getClassName());
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	@Test
	public void buttonsOpenTheirScreens() {
		XtreamerTVUtilityActivity a = main();
		// ids and screens are paired by index.
		int[] ids = { R.id.preferencesButton, R.id.remoteControlButton, R.id.browseButton, R.id.searchButton };
		Class<?>[] screens = { XtreamerTVPreferencesActivity.class, RemoteControlActivity.class,
				BrowseActivity.class, LookupActivity.class };
		for (int i = 0; i < ids.length; i++) {
			a.findViewById(ids[i]).performClick();
			assertEquals(screens[i], opened(a));
		}
	}

	@Test
	public void transmissionAsksForTheAddressFirst() {
		XtreamerTVUtilityActivity a = main();
		ShadowActivity sa = shadowOf(a);
		// No box address is saved yet, so Transmission first opens preferences for a result.
		a.findViewById(R.id.transmissionButton).performClick();
		Intent prefs = sa.getNextStartedActivityForResult().intent;
		assertEquals(XtreamerTVPreferencesActivity.class, classOf(prefs));
		// A RESULT_OK reply then opens the Transmission screen.
		sa.receiveResult(prefs, Activity.RESULT_OK, null);
		assertEquals(XtreamerTransmissionActivity.class, opened(a));

		// With an address saved, the same button goes straight there.
		PreferenceManager.getDefaultSharedPreferences(a).edit()
				.putString(XtreamerTVApplication.PREF_LOCAL_IP_ADDRESS, "127.0.0.1").commit();
		a.findViewById(R.id.transmissionButton).performClick();
		assertEquals(XtreamerTransmissionActivity.class, opened(a));
	}

	@Test
	public void menuOpensItsScreens() {
		XtreamerTVUtilityActivity a = main();
		Class<?>[] screens = { XtreamerTVPreferencesActivity.class, AboutActivity.class, NetworkScanner.class,
				EditFavouritesActivity.class };
		for (int i = 0; i < screens.length; i++) {
			// Menu item ids run from Menu.FIRST + 1 in the order of screens, and each must be
			// reported as handled.
			assertTrue(a.onOptionsItemSelected(new RoboMenuItem(android.view.Menu.FIRST + 1 + i)));
			assertEquals(screens[i], opened(a));
		}
	}

	@Test
	public void pasteSendsTheClipToMagnetActivity() {
		XtreamerTVUtilityActivity a = main();
		a.findViewById(R.id.pasteButton).performClick();
		// An empty clipboard gives a toast and starts nothing.
		assertEquals("Nothing suitable on the clipboard", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(a).getNextStartedActivity());

		String magnet = "magnet:?xt=urn:btih:0123456789abcdef0123456789abcdef01234567&dn=x";
		ClipboardManager cm = (ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE);
		android.text.SpannableString styled = new android.text.SpannableString(magnet);
		// Bold on the scheme checks that styled clip text reaches MagnetActivity as plain text.
		styled.setSpan(new android.text.style.StyleSpan(android.graphics.Typeface.BOLD), 0, 6, 0);
		cm.setPrimaryClip(ClipData.newPlainText("link", styled));
		a.findViewById(R.id.pasteButton).performClick();
		Intent in = shadowOf(a).getNextStartedActivity();
		assertEquals(MagnetActivity.class, classOf(in));
		// The magnet travels as the intent's data URI.
		assertEquals(magnet, in.getDataString());
	}

	@Test
	public void aboutShowsItsTextsAndCloses() {
		ActivityController<AboutActivity> c = Robolectric.buildActivity(AboutActivity.class).setup();
		AboutActivity a = c.get();
		assertEquals(a.getString(R.string.about_text1), ((TextView) a.findViewById(R.id.textView1)).getText().toString());
		assertEquals(a.getString(R.string.about_text2), ((TextView) a.findViewById(R.id.textView2)).getText().toString());
		a.findViewById(R.id.aboutButton).performClick();
		// The about button's click finishes the activity.
		assertTrue(a.isFinishing());
	}
}

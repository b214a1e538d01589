package info.backx.xtreamertvutility;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

/** Magnets and .torrent files to the box's transmission-daemon, the torrent list and its files. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RealSleepSystemClock.class)
public class TorrentsTest {
	private XtreamerTVApplication app;

	@Before
	public void openMainScreen() {
		app = (XtreamerTVApplication) RuntimeEnvironment.getApplication();
		TestNet.setBox(app, "127.0.0.1");
		TestNet.setWifi(app, true);
		Robolectric.buildActivity(XtreamerTVUtilityActivity.class).setup();
		// Nothing is sent until app.sqh is set.
		TestNet.until("the short-query thread", () -> app.sqh != null);
	}

	private static String magnet(String name) {
		// The 32 hex digits of a random UUID plus 8 more give 40 hex digits, the length of a hex
		// info hash, and a new hash for every call.
		String hash = UUID.randomUUID().toString().replace("-", "") + "01234567";
		// The caller passes dn already URL-encoded, so "Magnet%20Show" reaches the daemon as
		// "Magnet Show".
		return "magnet:?xt=urn:btih:" + hash + "&dn=" + name;
	}

	private MagnetActivity send(String data) {
		// The data arrives as a VIEW intent, as when another app hands over a link or file.
		Intent in = new Intent(Intent.ACTION_VIEW, Uri.parse(data));
		MagnetActivity m = Robolectric.buildActivity(MagnetActivity.class, in).setup().get();
		// The activity is returned so that tests can check whether it finished and what it shows.
		m.findViewById(R.id.sendToXtreamerButton).performClick();
		return m;
	}

	private String addTorrentFile(String name, String... files) throws Exception {
		File f = File.createTempFile("show", ".torrent");
		f.deleteOnExit();
		Files.write(f.toPath(), TestNet.torrent(name, files));
		send(Uri.fromFile(f).toString());
		// Sending runs as an AsyncTask, so the toast is read only after the serial executor has
		// drained.
		TestNet.finishTasks();
		assertEquals("Success (" + name + ")", ShadowToast.getTextOfLatestToast());
		return name;
	}

	@Test
	public void magnetLinkIsSentAndQuickDismissCloses() throws Exception {
		MagnetActivity m = send(magnet("Magnet%20Show"));
		// Quick dismiss is on by default, so the screen finishes at once while the send goes on in
		// the background task.
		assertTrue("quick dismiss closes at once", m.isFinishing());
		TestNet.finishTasks();
		assertEquals("Success (Magnet Show)", ShadowToast.getTextOfLatestToast());
		assertNotNull(TestNet.daemon(app, "Magnet Show"));
	}

	@Test
	public void torrentFileIsSentAsMetainfoButAppFilesAreNot() throws Exception {
		String name = "File Show " + UUID.randomUUID();
		File f = File.createTempFile("show", ".torrent");
		Files.write(f.toPath(), TestNet.torrent(name, "a.mkv"));
		// A plain file path, not a file URI, is also accepted.
		send(f.getPath());
		TestNet.finishTasks();
		assertEquals("Success (" + name + ")", ShadowToast.getTextOfLatestToast());
		assertNotNull(TestNet.daemon(app, name));

		// A file inside the application's own files folder is refused.
		File inside = new File(app.getFilesDir(), "private.torrent");
		Files.write(inside.toPath(), TestNet.torrent("Private " + name, "b.mkv"));
		ShadowToast.reset();
		MagnetActivity m = send(Uri.fromFile(inside).toString());
		TestNet.finishTasks();
		// No toast, an empty link text and no such torrent on the daemon together show that
		// nothing was sent.
		assertNull(ShadowToast.getLatestToast());
		assertEquals("", ((TextView) m.findViewById(R.id.magnetTextView)).getText().toString());
		assertNull(TestNet.daemon(app, "Private " + name));
	}

	@Test
	public void aTaskSendsEachLinkAndFileAsItIs() throws Exception {
		String name = "Second " + UUID.randomUUID();
		File f = File.createTempFile("show", ".torrent");
		Files.write(f.toPath(), TestNet.torrent(name, "a.mkv"));
		MagnetActivity m = Robolectric.buildActivity(MagnetActivity.class,
				new Intent(Intent.ACTION_VIEW, Uri.parse(magnet("x")))).setup().get();
		MagnetAsyncTask task = new MagnetAsyncTask(m);
		// One task gets a magnet and a file path at once; each must be sent according to its own
		// kind.
		task.execute(magnet("First%20Show"), f.getPath());
		TestNet.finishTasks();
		assertNotNull(TestNet.daemon(app, "First Show"));
		assertNotNull("the file, not the magnet once more", TestNet.daemon(app, name));

		// The method is private and is reached by reflection; the MIME decoder accepts any line
		// breaks in the encoded text, and equal bytes show the file was encoded whole.
		Method encode = MagnetAsyncTask.class.getDeclaredMethod("ReadFileAndEncodeBase64", String.class);
		encode.setAccessible(true);
		assertArrayEquals(Files.readAllBytes(f.toPath()),
				java.util.Base64.getMimeDecoder().decode((String) encode.invoke(task, f.getPath())));
	}

	@Test
	public void magnetAsksForTheBoxAddressFirst() {
		TestNet.setBox(app, "");
		MagnetActivity m = Robolectric.buildActivity(MagnetActivity.class,
				new Intent(Intent.ACTION_VIEW, Uri.parse(magnet("x")))).setup().get();
		// With no box address, the magnet screen first asks for one through the preferences
		// screen.
		assertEquals(XtreamerTVPreferencesActivity.class.getName(),
				shadowOf(m).getNextStartedActivityForResult().intent.getComponent().getClassName());
	}

	private final List<ActivityController<XtreamerTransmissionActivity>> screens = new ArrayList<>();

	private XtreamerTransmissionActivity transmissionScreen() {
		screens.add(Robolectric.buildActivity(XtreamerTransmissionActivity.class).setup());
		return screens.get(screens.size() - 1).get();
	}

	/** Leaves the list screens as a user does, so that their refresh threads wait. */
	@After
	public void leaveTransmissionScreens() {
		for (ActivityController<XtreamerTransmissionActivity> c : screens) {
			c.pause();
		}
		// The refresh threads carry the name XtreamerTransmissionActivity.tag; the wait ends once
		// every such thread is WAITING, so none is still running when the next test begins.
		TestNet.until("the refresh threads to wait", () -> Thread.getAllStackTraces().keySet().stream()
				.noneMatch(th -> th.getName().equals(XtreamerTransmissionActivity.tag) && th.getState() != Thread.State.WAITING));
	}

	/**
	 * Returns -1 when the torrent is not listed, so callers can wait for a row to appear or to go.
	 */
	private static int row(XtreamerTransmissionActivity t, String name) {
		for (int i = 0; i < t.getListAdapter().getCount(); i++) {
			if (((TransmissionData) t.getListAdapter().getItem(i)).name.equals(name)) {
				return i;
			}
		}
		return -1;
	}

	private void menu(XtreamerTransmissionActivity t, String name, int item) {
		ListView lv = t.getListView();
		// The menu acts on the clicked row; items are Menu.FIRST plus 1 for start, 2 pause, 3
		// remove, 4 remove and delete, and 5 details.
		lv.performItemClick(null, row(t, name), 0);
		assertTrue(t.onOptionsItemSelected(new RoboMenuItem(android.view.Menu.FIRST + item)));
	}

	private void waitStatus(String name, int status) {
		TestNet.until(name + " in status " + status, () -> {
			TransmissionData td;
			try {
				td = TestNet.daemon(app, name);
			} catch (Exception e) {
				throw new AssertionError(e);
			}
			// A negative status means waiting until the daemon no longer lists the torrent; a
			// failed read fails the test.
			return status < 0 ? td == null : td != null && td.status == status;
		});
	}

	@Test
	public void transmissionListsTorrentsAndItsMenuActsOnThem() throws Exception {
		TestNet.setBox(app, "10.77.0.1"); // the address that a scan finds
		String name = addTorrentFile("Listed " + UUID.randomUUID(), "a.mkv");
		String gone = addTorrentFile("Removed " + UUID.randomUUID(), "a.mkv");
		String deleted = addTorrentFile("Deleted " + UUID.randomUUID(), "a.mkv");
		XtreamerTransmissionActivity t = transmissionScreen();
		// The torrent added last is awaited, so the earlier two are already listed by then.
		TestNet.until("the list", () -> row(t, deleted) >= 0);
		View item = t.getListAdapter().getView(row(t, name), null, t.getListView());
		assertEquals(name, ((TextView) item.findViewById(R.id.transmissionItem1)).getText().toString());
		// app.torrentActivity is indexed by the daemon's status number and gives the text the row
		// shows.
		String status = app.torrentActivity[TestNet.daemon(app, name).status].status;
		assertTrue(((TextView) item.findViewById(R.id.transmissionItem2)).getText().toString()
				.matches("ETA : .* size : 0 MB, " + status));

		menu(t, name, 2); // pause
		View clicked = t.getListAdapter().getView(row(t, name), null, t.getListView());
		// 0xFFFFFF00 is opaque yellow in ARGB.
		assertEquals("the clicked row shows yellow", 0xFFFFFF00, ((ColorDrawable) clicked.getBackground()).getColor());
		// The daemon reports status 0 once the torrent is paused.
		waitStatus(name, 0);
		menu(t, name, 1); // start
		TestNet.until("started", () -> {
			try {
				return TestNet.daemon(app, name).status != 0;
			} catch (Exception e) {
				throw new AssertionError(e);
			}
		});
		menu(t, gone, 3); // remove
		waitStatus(gone, -1);
		menu(t, deleted, 4); // remove and delete
		waitStatus(deleted, -1);
		// The list screen drops removed torrents on its own refresh, without being reopened.
		TestNet.until("the list follows", () -> row(t, gone) < 0 && row(t, deleted) < 0);
	}

	@Test
	public void offWifiTheTransmissionScreenCloses() throws Exception {
		TestNet.setWifi(app, false);
		XtreamerTransmissionActivity t = transmissionScreen();
		// Off Wi-Fi the first request fails, the screen shows a toast and finishes.
		TestNet.until("the screen to close", t::isFinishing);
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Could not connect"));
		// The controller is taken out of screens, so the @After method does not pause a destroyed
		// screen.
		TestNet.closeEndsThread(screens.remove(0), "mythread");
	}

	private TransmissionDetailActivity detail(XtreamerTransmissionActivity t, String name) {
		// Menu item 5 starts the detail screen, which is built from the intent the list started.
		menu(t, name, 5);
		Intent in = shadowOf(t).getNextStartedActivity();
		return Robolectric.buildActivity(TransmissionDetailActivity.class, in).setup().get();
	}

	/**
	 * Each row gives the entry's name and its wanted flag.
	 */
	private static List<String> files(TransmissionDetailActivity d) {
		List<String> l = new ArrayList<>();
		for (int i = 0; i < d.getListAdapter().getCount(); i++) {
			TransmissionData f = (TransmissionData) d.getListAdapter().getItem(i);
			l.add(f.name + " " + f.wanted);
		}
		return l;
	}

	@Test
	public void detailListsFilesAndTogglesThem() throws Exception {
		String name = addTorrentFile("Detail " + UUID.randomUUID(), "a.mkv", "b.srt");
		XtreamerTransmissionActivity t = transmissionScreen();
		TestNet.until("the list", () -> row(t, name) >= 0);
		TransmissionDetailActivity d = detail(t, name);
		TestNet.until("the files", () -> files(d).size() == 3);
		// The two files come first, named under the torrent's folder and wanted; the torrent's own
		// row comes last with 0.
		assertEquals(List.of(name + "/a.mkv 1", name + "/b.srt 1", name + " 0"), files(d));

		// Row 1 is b.srt; after the toggle the detail screen is opened afresh to read the daemon's
		// new state.
		d.getListView().performItemClick(null, 1, 1);
		d.findViewById(R.id.tdToggleButton).performClick();
		TransmissionDetailActivity again = detail(t, name);
		TestNet.until("b.srt unwanted", () -> files(again).contains(name + "/b.srt 0"));
	}

	@Test
	public void detailButtonsActOnTheTorrent() throws Exception {
		String name = addTorrentFile("Buttons " + UUID.randomUUID(), "a.mkv");
		XtreamerTransmissionActivity t = transmissionScreen();
		TestNet.until("the list", () -> row(t, name) >= 0);
		TransmissionDetailActivity d = detail(t, name);
		// The list screens are paused before the buttons are pressed, as Android does beneath a
		// screen on top.
		leaveTransmissionScreens(); // Android pauses the list beneath the detail screen
		d.findViewById(R.id.tdStartPauseButton).performClick();
		waitStatus(name, 0);
		d.findViewById(R.id.tdStartPauseButton).performClick();
		TestNet.until("started", () -> {
			try {
				return TestNet.daemon(app, name).status != 0;
			} catch (Exception e) {
				throw new AssertionError(e);
			}
		});
		// The list screen is resumed so that its menu opens the next detail screens.
		screens.get(0).resume();
		detail(t, name).findViewById(R.id.tdRemoveButton).performClick();
		waitStatus(name, -1);

		String deleted = addTorrentFile("Delete " + UUID.randomUUID(), "a.mkv");
		TestNet.until("the list", () -> row(t, deleted) >= 0);
		detail(t, deleted).findViewById(R.id.tdDeleteFileButton).performClick();
		waitStatus(deleted, -1);
	}

	@Test
	public void detailWithoutATorrentCloses() {
		XtreamerTransmissionActivity t = transmissionScreen();
		// Asking for details before any row is clicked still starts the detail screen, which then
		// finishes at once with the no-torrent message.
		assertTrue(t.onOptionsItemSelected(new RoboMenuItem(android.view.Menu.FIRST + 5)));
		TransmissionDetailActivity d = Robolectric.buildActivity(TransmissionDetailActivity.class, shadowOf(t).getNextStartedActivity()).setup().get();
		assertTrue(d.isFinishing());
		assertEquals(app.getString(R.string.no_torrent_selected), ShadowToast.getTextOfLatestToast());
	}
}

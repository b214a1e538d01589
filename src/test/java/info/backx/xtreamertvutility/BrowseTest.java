package info.backx.xtreamertvutility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Browsing the box's folders over WebDAV, playing, deleting through smbd, favourites. */
@RunWith(RobolectricTestRunner.class)
public class BrowseTest {
	private XtreamerTVApplication app;
	private final List<ActivityController<?>> opened = new ArrayList<>();
	private File root;

	@Before
	public void makeFolders() throws Exception {
		app = (XtreamerTVApplication) RuntimeEnvironment.getApplication();
		TestNet.setBox(app, "127.0.0.1");
		// nanoTime keeps each test's folder apart from others; the expected rows assume the box
		// lists it as "/" plus its name, as dir() builds.
		root = new File(TestNet.MEDIA, "browse" + System.nanoTime());
		File films = new File(root, "Old Films");
		new File(films, "Extras").mkdirs();
		// .cache and notes.txt are never among the expected rows, so the listing must leave them
		// out.
		new File(root, ".cache").mkdirs();
		for (String f : new String[] { "Old Films/b film.mkv", "Old Films/a.avi", "Old Films/Extras/x.mkv", "c.mp3", "notes.txt", "D.jpg" }) {
			Files.write(new File(root, f).toPath(), new byte[10]);
		}
		app.setCurrentDirectory(app, "/" + root.getName());
		// Play and delete messages are posted to app.sqh, which may not exist yet when the test
		// starts.
		TestNet.until("the short-query thread", () -> app.sqh != null);
	}

	@After
	public void leave() {
		for (ActivityController<?> c : opened) {
			// Pause, stop and destroy in that order, so each activity ends as it would on a
			// device.
			c.pause().stop().destroy();
		}
	}

	private <T extends Activity> T open(Class<T> type, Intent in) {
		// setup runs create, start and resume, so onCreate has already begun the first listing
		// when this returns.
		ActivityController<T> c = Robolectric.buildActivity(type, in).setup();
		opened.add(c);
		return c.get();
	}

	private BrowseActivity browse() {
		return open(BrowseActivity.class, null);
	}

	private static void prefs(String key, boolean on) {
		// commit rather than apply, so the value is stored before the next activity or listing
		// reads it.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean(key, on).commit();
	}

	private static void until(Activity a, List<String> expected) {
		// Rows must match exactly and in order; the expected list doubles as the wait's label.
		TestNet.until(expected.toString(), () -> TestNet.listed(a).equals(expected));
	}

	private String dir() {
		return "/" + root.getName();
	}

	@Test
	public void listsSortedOpensFoldersAndRemembersThem() {
		prefs(XtreamerTVApplication.PREF_SORT_BROWSE, true);
		BrowseActivity b = browse();
		// Sorting ignores case, so c.mp3 comes before D.jpg; a folder row reads "path | dir".
		until(b, Arrays.asList(dir() + "/c.mp3", dir() + "/D.jpg", dir() + "/Old Films | dir"));
		ListView lv = b.getListView();
		// Position 2 is the Old Films folder, so the click opens it rather than playing anything.
		lv.performItemClick(null, 2, 2);
		until(b, Arrays.asList(dir() + "/Old Films/a.avi", dir() + "/Old Films/b film.mkv", dir() + "/Old Films/Extras | dir"));
		assertEquals(dir() + "/Old Films", app.getCurrentDirectory());

		// The titles setting is read per entry, so it takes effect from the next listing without
		// reopening the screen; x.mkv then shows as x.
		prefs(XtreamerTVApplication.PREF_SHOW_TITLES, true);
		lv.performItemClick(null, 2, 2);
		until(b, Arrays.asList("x"));
		b.onBackPressed();
		// Rows stay ordered by filename while their text shows the title.
		until(b, Arrays.asList("a", "b film", dir() + "/Old Films/Extras | dir"));
		b.onBackPressed();
		assertEquals(dir(), ((TextView) b.findViewById(R.id.browseTextView)).getText().toString());
		until(b, Arrays.asList("c", "D", dir() + "/Old Films | dir"));
		lv.performItemClick(null, 2, 2);
		until(b, Arrays.asList("a", "b film", dir() + "/Old Films/Extras | dir"));
		// A new screen opens in the remembered folder and must end with the same rows as b.
		until(browse(), TestNet.listed(b));
	}

	@Test
	public void aClickOnAFilePlaysIt() throws Exception {
		app.setCurrentDirectory(app, dir() + "/Old Films");
		BrowseActivity b = browse();
		until(b, Arrays.asList(dir() + "/Old Films/a.avi", dir() + "/Old Films/b film.mkv", dir() + "/Old Films/Extras | dir"));
		// Position 1 is b film.mkv; sst.path below must equal its name, space included.
		b.getListView().performItemClick(null, 1, 1);
		String film = dir() + "/Old Films/b film.mkv";
		TestNet.until("the toast", () -> ("Playing " + film).equals(ShadowToast.getTextOfLatestToast()));
		// A separate status query confirms from the box's side that the film is playing.
		SystemStatus sst = new SystemStatus(app);
		sst.QuerySystemStatus();
		assertEquals(film, sst.path);
		assertEquals("play", sst.mode);
	}

	private static void longClickAnswer(BrowseActivity b, int position, int button) {
		ListView lv = b.getListView();
		// Calls the listener directly with a null view, which the long-click handler never reads.
		lv.getOnItemLongClickListener().onItemLongClick(lv, null, position, position);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		d.getButton(button).performClick();
		// Runs what the button click posted to the main looper before the caller checks anything.
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	@Test
	public void aLongClickAndOkDeletesThroughSmb() throws Exception {
		BrowseActivity b = browse();
		List<String> all = Arrays.asList(dir() + "/c.mp3", dir() + "/D.jpg", dir() + "/Old Films | dir");
		until(b, all);
		longClickAnswer(b, 2, DialogInterface.BUTTON_NEGATIVE);
		// Cancel changes nothing visible, so a fixed wait gives any wrongly sent delete time to
		// take effect before checking.
		Thread.sleep(500);
		assertEquals(all, TestNet.listed(b));
		assertTrue(new File(root, "Old Films").exists());

		// OK on the folder removes it with its contents, and the relist leaves it out.
		longClickAnswer(b, 2, DialogInterface.BUTTON_POSITIVE);
		until(b, all.subList(0, 2));
		assertFalse(new File(root, "Old Films").exists());
		// After that relist c.mp3 sits at position 0.
		longClickAnswer(b, 0, DialogInterface.BUTTON_POSITIVE);
		until(b, all.subList(1, 2));
		assertFalse(new File(root, "c.mp3").exists());
	}

	@Test
	public void favouritesAreAddedListedFirstAndOpened() {
		app.setCurrentDirectory(app, dir() + "/Old Films");
		BrowseActivity b = browse();
		b.findViewById(R.id.favouritesButton).performClick();
		// The started intent carries the current folder, which EditFavouritesActivity shows as a
		// new row with an empty title.
		Intent in = shadowOf(b).getNextStartedActivity();
		EditFavouritesActivity ef = open(EditFavouritesActivity.class, in);
		assertEquals(Arrays.asList(" | " + dir() + "/Old Films"), TestNet.listed(ef));
		((EditText) ef.findViewById(R.id.displayEditText)).setText("Films");
		ef.findViewById(R.id.saveButton).performClick();
		assertTrue(ef.isFinishing());

		// at "/" the favourite stays first, though the box's entries sort before it
		app.setCurrentDirectory(app, "/");
		BrowseActivity top = browse();
		TestNet.until("the root", () -> TestNet.listed(top).contains(dir() + " | dir"));
		List<String> rows = TestNet.listed(top);
		assertEquals("Films | " + dir() + "/Old Films", rows.get(0));
		// Starts at 2 so only the rows after the favourite must be in order; the favourite itself
		// is exempt.
		for (int i = 2; i < rows.size(); i++) {
			assertTrue(rows.toString(), rows.get(i - 1).compareToIgnoreCase(rows.get(i)) <= 0);
		}
		// The favourite is not a movie, so clicking it opens the folder it names.
		top.getListView().performItemClick(null, 0, 0);
		until(top, Arrays.asList(dir() + "/Old Films/a.avi", dir() + "/Old Films/b film.mkv", dir() + "/Old Films/Extras | dir"));
	}

	@Test
	public void editFavouritesSelectsRenamesMovesDeletesAndSaves() {
		app.SaveFavourites(Arrays.asList(new FileSpec("A", "/a"), new FileSpec("B", "/b"), new FileSpec("C", "/c")));
		EditFavouritesActivity ef = open(EditFavouritesActivity.class, null);
		ListView lv = ef.getListView();
		EditText directory = ef.findViewById(R.id.directoryEditText);
		EditText display = ef.findViewById(R.id.displayEditText);
		// Moves with nothing selected must leave the list as it is.
		ef.findViewById(R.id.moveUpButton).performClick();
		ef.findViewById(R.id.moveDownButton).performClick();
		assertEquals("nothing selected", Arrays.asList("A | /a", "B | /b", "C | /c"), TestNet.listed(ef));

		lv.performItemClick(null, 1, 1);
		assertEquals("/b", directory.getText().toString());
		display.setText("Bee");
		// Selecting another row keeps the edit typed for the previous one, which the next assert
		// shows as "Bee".
		lv.performItemClick(null, 0, 0);
		assertEquals("A", display.getText().toString());
		ef.findViewById(R.id.moveUpButton).performClick();
		assertEquals("the first stays", Arrays.asList("A | /a", "Bee | /b", "C | /c"), TestNet.listed(ef));
		// A moves down past Bee, and the directory field is cleared afterwards.
		ef.findViewById(R.id.moveDownButton).performClick();
		assertEquals(Arrays.asList("Bee | /b", "A | /a", "C | /c"), TestNet.listed(ef));
		assertEquals("", directory.getText().toString());

		lv.performItemClick(null, 2, 2);
		ef.findViewById(R.id.moveDownButton).performClick();
		assertEquals("the last stays", Arrays.asList("Bee | /b", "A | /a", "C | /c"), TestNet.listed(ef));
		// C is still selected, so it moves up to give Bee, C, A; deleting Bee then leaves C, A.
		ef.findViewById(R.id.moveUpButton).performClick();
		lv.performItemClick(null, 0, 0);
		ef.findViewById(R.id.deleteButton).performClick();
		ef.findViewById(R.id.saveButton).performClick();
		List<String> saved = new ArrayList<>();
		for (FileSpec f : app.LoadFavourites()) {
			saved.add(f.filename + "=" + f.title);
		}
		// Each favourite is stored as filename=title in list order.
		assertEquals(Arrays.asList("/c=C", "/a=A"), saved);
	}

	@Test
	public void asksForTheBoxAddressFirst() {
		// An empty address makes onCreate open preferences for a result instead of listing.
		TestNet.setBox(app, "");
		BrowseActivity b = browse();
		Intent prefs = shadowOf(b).getNextStartedActivityForResult().intent;
		assertEquals(XtreamerTVPreferencesActivity.class.getName(), prefs.getComponent().getClassName());
		TestNet.setBox(app, "127.0.0.1");
		// Only a RESULT_OK reply to that request starts the listing.
		shadowOf(b).receiveResult(prefs, Activity.RESULT_OK, null);
		until(b, Arrays.asList(dir() + "/c.mp3", dir() + "/D.jpg", dir() + "/Old Films | dir"));
	}

	/** A WebDAV reply for any folder: name, collection or not, content type, length, with a creation date or not. */
	private static final Object[][] ENTRIES = { { ".cache", true, "httpd/unix-directory", 0, true }, { "sub", true, "httpd/unix-directory", 0, true },
			{ "film", false, "video/mp4", 10, true }, { "song.mp3", false, "audio/mpeg", 10, true }, { "SONG.MP3", false, "audio/mpeg", 10, true },
			{ "notes.txt", false, "text/plain", 10, true }, { "empty.mkv", false, "video/x-matroska", 0, false },
			{ "dated.mkv", false, "video/x-matroska", 0, true }, { "undated.mkv", false, "video/x-matroska", 10, false } };

	@Test
	public void queryDirectoryJoinsPathsAndSkipsEntries() throws Exception {
		// Port 0 lets the system pick a free port, read back below for the box address.
		HttpServer dav = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 5);
		dav.createContext("/", ex -> {
			String self = ex.getRequestURI().getRawPath();
			// Children are joined to the requested path with exactly one slash.
			String parent = self.endsWith("/") ? self : self + "/";
			StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?><D:multistatus xmlns:D=\"DAV:\">");
			// The first response describes the requested folder itself and must not appear as a
			// row.
			sb.append("<D:response><D:href>").append(self).append("</D:href><D:propstat><D:prop><D:resourcetype><D:collection/></D:resourcetype>")
					.append("</D:prop><D:status>HTTP/1.1 200 OK</D:status></D:propstat></D:response>");
			for (Object[] e : ENTRIES) {
				sb.append("<D:response><D:href>").append(parent).append(e[0]).append("</D:href><D:propstat><D:prop>")
						.append((Boolean) e[1] ? "<D:resourcetype><D:collection/></D:resourcetype>" : "<D:resourcetype/>")
						.append("<D:getcontenttype>").append(e[2]).append("</D:getcontenttype><D:getcontentlength>").append(e[3])
						.append("</D:getcontentlength>").append((Boolean) e[4] ? "<D:creationdate>2020-01-02T03:04:05Z</D:creationdate>" : "")
						.append("</D:prop><D:status>HTTP/1.1 200 OK</D:status></D:propstat></D:response>");
			}
			byte[] b = sb.append("</D:multistatus>").toString().getBytes(StandardCharsets.UTF_8);
			// 207 is the WebDAV Multi-Status code; the body length is sent before the body.
			ex.sendResponseHeaders(207, b.length);
			ex.getResponseBody().write(b);
			ex.close();
		});
		dav.start();
		try {
			TestNet.setBox(app, "127.0.0.1:" + dav.getAddress().getPort());
			// .cache, notes.txt, empty.mkv (zero length and no date) and SONG.MP3 are not
			// expected; dated.mkv and undated.mkv show that zero length alone or a missing date
			// alone still keeps an entry.
			String[] kept = { "sub | dir", "film", "song.mp3", "dated.mkv", "undated.mkv" };
			for (String folder : new String[] { "", "/x/", "/x" }) {
				app.setCurrentDirectory(app, folder);
				// The trailing-slash and plain forms of /x give the same /x/ prefix, while the
				// empty folder gives bare names.
				String prefix = folder.isEmpty() ? "" : "/x/";
				List<String> expected = new ArrayList<>();
				for (String k : kept) {
					expected.add(prefix + k);
				}
				expected.sort(String.CASE_INSENSITIVE_ORDER);
				// A new screen per folder, since each one opens in the current directory.
				until(browse(), expected);
			}
		} finally {
			dav.stop(0);
		}
	}

	@Test
	public void favouritesSplitAtTheFirstEqualsStopAtAGapAndSaveCutsTheRest() {
		android.content.SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(app);
		// favourites.2 is missing, so loading stops after favourites.1 and favourites.3 is never
		// read.
		p.edit().putString("favourites.0", "/a=b=c").putString("favourites.1", "/plain").putString("favourites.3", "/hidden=H").commit();
		List<FileSpec> f = app.LoadFavourites();
		assertEquals(2, f.size());
		assertEquals("/a", f.get(0).filename);
		assertEquals("b=c", f.get(0).title);
		assertEquals("/plain", f.get(1).filename);
		assertEquals("/plain", f.get(1).title);

		p.edit().putString("favourites.2", "/two=2").commit();
		// Filling the gap makes all four load.
		assertEquals(4, app.LoadFavourites().size());
		// Saving a one-entry list must also remove every later key, favourites.3 included.
		app.SaveFavourites(f.subList(0, 1));
		assertEquals(Arrays.asList("favourites.0"), new ArrayList<>(p.getAll().keySet()).stream().filter(k -> k.startsWith("favourites.")).toList());
	}

	@Test
	public void adapterTextsOfFoldersMediaFilesAndPlainEntries() {
		EditFavouritesActivity a = open(EditFavouritesActivity.class, null);
		FileSpec folder = new FileSpec(null, "/a%20b");
		folder.dir = true;
		FileSpec titled = new FileSpec("My%20Film", "/f%20.mkv");
		titled.movie = true;
		FileSpec untitled = new FileSpec(null, "/f%20.mkv");
		untitled.movie = true;
		FileSpec nameless = new FileSpec(null, null);
		nameless.movie = true;
		a.setListAdapter(new MyAdapter(a, Arrays.asList(folder, titled, untitled, nameless, new FileSpec("T%20", "/p%20"))));
		// Folders and titled movies show decoded text, an untitled movie its raw filename, a movie
		// with neither "?", and any other entry "title | filename" undecoded.
		assertEquals(Arrays.asList("/a b | dir", "My Film", "/f%20.mkv", "?", "T%20 | /p%20"), TestNet.listed(a));
	}
}

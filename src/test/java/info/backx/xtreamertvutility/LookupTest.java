/*
 * Robolectric tests for looking up shows from the main screen's search button, reading their
 * release pages, sending releases to the daemon and editing the saved shows. Setup points the app
 * at TestNet.SITE with Wi-Fi on and writes two torrents with unique names under a fresh show id.
 * It saves three shows: a bare id, a full URL and one that does not exist. Clicks that start
 * network work are followed by TestNet.finishTasks before anything is checked. Release rows are
 * read back as their id and title plus each button's id and tag.
 */
package info.backx.xtreamertvutility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.jsoup.Jsoup;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Show pages from the show-site stand-in, their links to the daemon, managing shows. */
@RunWith(RobolectricTestRunner.class)
public class LookupTest {
	private XtreamerTVApplication app;
	private String id;
	private String first;
	private String second;
	/** The saved shows as Manage shows lists them. */
	private String table, anchors, missing;

	@Before
	public void makeAShow() throws Exception {
		app = (XtreamerTVApplication) RuntimeEnvironment.getApplication();
		TestNet.setBox(app, "127.0.0.1");
		TestNet.setWifi(app, true);
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString(XtreamerTVApplication.PREF_SERVER_URL, TestNet.SITE).commit();
		// nanoTime and the random names keep this test's show and torrents from matching anything
		// left by other runs.
		id = "" + System.nanoTime();
		first = "Show 1 " + UUID.randomUUID();
		second = "Show 2 " + UUID.randomUUID();
		File show = new File(TestNet.SHOWS, id);
		show.mkdirs();
		Files.write(new File(show, "1.torrent").toPath(), TestNet.torrent(first, "e1.mkv"));
		Files.write(new File(show, "2.torrent").toPath(), TestNet.torrent(second, "e2.mkv"));
		// The three shows are saved in this order, which the grid and the Manage shows list keep.
		app.SaveInternetServers(Arrays.asList(new FileSpec("Table", id), new FileSpec("Anchors", TestNet.SITE + "/" + id),
				new FileSpec("Missing", "no-such-show")));
		table = "Table | " + id;
		anchors = "Anchors | " + TestNet.SITE + "/" + id;
		missing = "Missing | no-such-show";
	}

	/** Opens Lookup as a user does, from the main screen. */
	private LookupActivity lookup() {
		XtreamerTVUtilityActivity main = Robolectric.buildActivity(XtreamerTVUtilityActivity.class).setup().get();
		main.findViewById(R.id.searchButton).performClick();
		// Uses the intent the search button started, so Lookup receives what the main screen
		// passes it.
		return Robolectric.buildActivity(LookupActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
	}

	private static List<String> texts(ViewGroup g) {
		List<String> t = new ArrayList<>();
		for (int i = 0; i < g.getChildCount(); i++) {
			// Every child is cast to TextView; buttons qualify because Button extends TextView.
			t.add(((TextView) g.getChildAt(i)).getText().toString());
		}
		return t;
	}

	/** The rows below the grid: a title, then the id and tag of each button. */
	private static List<String> rows(LookupActivity la) {
		ViewGroup parent = la.findViewById(R.id.lookupRL);
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < parent.getChildCount(); i++) {
			View v = parent.getChildAt(i);
			// Only RelativeLayout children count as release rows; the grid and other views are
			// skipped.
			if (v instanceof android.widget.RelativeLayout) {
				ViewGroup row = (ViewGroup) v;
				String s = v.getId() + " " + ((TextView) row.getChildAt(0)).getText();
				for (int j = 1; j < row.getChildCount(); j++) {
					s += " | " + row.getChildAt(j).getId() + " " + row.getChildAt(j).getTag();
				}
				rows.add(s);
			}
		}
		return rows;
	}

	private static View show(LookupActivity la, int n) {
		return ((ViewGroup) la.findViewById(R.id.lookupGrid)).getChildAt(n);
	}

	@Test
	public void aShowButtonListsItsReleasesAndTheirButtonsReachTheDaemon() throws Exception {
		LookupActivity la = lookup();
		assertEquals(Arrays.asList("Table", "Anchors", "Missing"), texts(la.findViewById(R.id.lookupGrid)));
		// The missing show must add nothing rather than fail.
		show(la, 2).performClick();
		TestNet.finishTasks();
		assertEquals("a missing show adds no rows", 0, rows(la).size());

		show(la, 0).performClick();
		TestNet.finishTasks();
		List<String> rows = rows(la);
		assertEquals(2, rows.size());
		// A bare id yields, for each release, a magnet button with a 40-hex-digit hash and a
		// torrent button linking to the show's file.
		assertTrue(rows.get(0), rows.get(0).matches("14593380 " + first + " \\| 14593381 magnet:\\?xt=urn:btih:[0-9a-f]{40}&dn=.*"
				+ " \\| 14593382 http://127\\.0\\.0\\.1:8000/shows/" + id + "/1\\.torrent"));
		// The second row's ids are 100 above the first's, with its buttons again at +1 and +2.
		assertTrue(rows.get(1), rows.get(1).startsWith("14593480 " + second + " | 14593481 magnet:"));

		// The first release's magnet button; the click below uses the second release's torrent
		// button.
		la.findViewById(14593381).performClick();
		TestNet.finishTasks();
		assertEquals("Success (" + first + ")", ShadowToast.getTextOfLatestToast());
		la.findViewById(14593482).performClick();
		TestNet.finishTasks();
		assertEquals("Success (" + second + ")", ShadowToast.getTextOfLatestToast());
		// Both releases must now be known to the daemon under their names.
		assertNotNull(TestNet.daemon(app, first));
		assertNotNull(TestNet.daemon(app, second));
	}

	@Test
	public void aFullUrlReadsTheAnchorMarkup() throws Exception {
		LookupActivity la = lookup();
		// The full URL is read as anchor markup, which gives magnet buttons only.
		show(la, 1).performClick();
		TestNet.finishTasks();
		List<String> rows = rows(la);
		assertEquals(2, rows.size());
		// dn carries the release name with its spaces as %20.
		assertTrue(rows.get(0), rows.get(0).matches("14593380 " + first + " \\| 14593381 magnet:\\?xt=urn:btih:[0-9a-f]{40}&dn=Show%201%20.*"));
		assertTrue(rows.get(1), rows.get(1).startsWith("14593480 " + second + " | 14593481 magnet:"));
	}

	private static void click(Activity a, int id) {
		a.findViewById(id).performClick();
	}

	@Test
	public void manageShowsEditsMovesDeletesAndSaves() {
		LookupActivity la = lookup();
		click(la, R.id.manageShowsButton);
		ManageShowsActivity ms = Robolectric.buildActivity(ManageShowsActivity.class, shadowOf(la).getNextStartedActivity()).setup().get();
		ListView lv = ms.getListView();
		EditText name = ms.findViewById(R.id.addShowNameET);
		// With no row selected these three buttons do nothing.
		click(ms, R.id.mgShowsUpButton);
		click(ms, R.id.mgShowsDownButton);
		click(ms, R.id.mgShowsDeleteButton);
		assertEquals("nothing selected", Arrays.asList(table, anchors, missing), TestNet.listed(ms));

		lv.performItemClick(null, 0, 0);
		assertEquals(id, ((EditText) ms.findViewById(R.id.addShowUrlET)).getText().toString());
		name.setText("Tables");
		// The typed name is not in the list yet; it is written back only when the selection moves.
		click(ms, R.id.mgShowsUpButton);
		assertEquals("the first stays", table, TestNet.listed(ms).get(0));
		lv.performItemClick(null, 2, 2);
		// Selecting row 2 applied the pending name to row 0.
		assertEquals("edits are kept", "Tables | " + id, TestNet.listed(ms).get(0));
		click(ms, R.id.mgShowsDownButton);
		assertEquals("the last stays", missing, TestNet.listed(ms).get(2));
		// missing moves up past anchors.
		click(ms, R.id.mgShowsUpButton);
		assertEquals(Arrays.asList("Tables | " + id, missing, anchors), TestNet.listed(ms));
		lv.performItemClick(null, 0, 0);
		// Tables moves down past missing, giving missing, Tables, anchors; deleting the selected
		// anchors then leaves two.
		click(ms, R.id.mgShowsDownButton);
		lv.performItemClick(null, 2, 2);
		click(ms, R.id.mgShowsDeleteButton);
		assertEquals(Arrays.asList(missing, "Tables | " + id), TestNet.listed(ms));

		lv.performItemClick(null, 0, 0);
		name.setText("Missed"); // and Save at once
		// Save first applies the name typed for the still-selected row, then stores the list.
		click(ms, R.id.mgShowsSaveButton);
		// The open Lookup screen's grid already shows the new names and order.
		assertEquals(Arrays.asList("Missed", "Tables"), texts(la.findViewById(R.id.lookupGrid)));
		List<String> stored = new ArrayList<>();
		for (FileSpec f : app.LoadInternetServers()) {
			stored.add(f.filename + "=" + f.title);
		}
		// Each show is stored as filename=title in list order.
		assertEquals(Arrays.asList("no-such-show=Missed", id + "=Tables"), stored);

		ms.onBackPressed();
		// After a save it takes two quick Back presses to leave; the first only shows this toast.
		assertEquals("Tap Back button twice quickly to move back", ShadowToast.getTextOfLatestToast());
		assertTrue(!ms.isFinishing());
		// Pressed again at once, the screen finishes.
		ms.onBackPressed();
		assertTrue(ms.isFinishing());
	}

	@Test
	public void addShowBringsTheShowToManageShows() {
		LookupActivity la = lookup();
		click(la, R.id.addShowsButton);
		AddShowActivity add = Robolectric.buildActivity(AddShowActivity.class, shadowOf(la).getNextStartedActivity()).setup().get();
		((EditText) add.findViewById(R.id.addShowNameET)).setText("New");
		((EditText) add.findViewById(R.id.addShowUrlET)).setText("4242");
		// The add screen finishes and starts Manage shows with the name and URL as extras.
		click(add, R.id.addShowButton);
		assertTrue(add.isFinishing());
		ManageShowsActivity ms = Robolectric.buildActivity(ManageShowsActivity.class, shadowOf(add).getNextStartedActivity()).setup().get();
		// The new show is appended after the saved ones.
		assertEquals(Arrays.asList(table, anchors, missing, "New | 4242"), TestNet.listed(ms));
		ms.onBackPressed();
		// With unsaved changes the toast warns about discarding them instead.
		assertEquals("Tap Back button twice quickly to discard changes", ShadowToast.getTextOfLatestToast());
		click(ms, R.id.mgShowsSaveButton);
		assertEquals("New", ((Button) show(la, 3)).getText().toString());
		// The fourth show lands under index 3 as url=name.
		assertEquals("4242=New", PreferenceManager.getDefaultSharedPreferences(app).getString("servers.3", null));
	}

	private static void decode(LookupActivity la, String decoder, String html) throws Exception {
		// The decoders are private and take a jsoup Document, so they are reached by reflection.
		Method m = LookupActivity.class.getDeclaredMethod(decoder, org.jsoup.nodes.Document.class);
		m.setAccessible(true);
		m.invoke(la, Jsoup.parse(html));
	}

	@Test
	public void decoder1ReadsTheLastReleasesTableOnly() throws Exception {
		LookupActivity la = lookup();
		String row = "<tr class='forum_header_border'><td><a href='/x'>%s</a></td><td><a href='magnet:?xt=%s'></a>"
				+ "<a href='http://h/%s.torrent'></a><a href='http://h/%s.html'></a></td></tr>";
		// Only the table headed exactly "Show Releases" is expected: its forum_header_border rows
		// give an undecoded title, a magnet and a .torrent link, while the .html link and the
		// forum_header row give nothing.
		decode(la, "Decoder1", "<table><tr><td>Show Releases (old)</td></tr>" + String.format(row, "Old", "o", "o", "o") + "</table>"
				+ "<table><tr><td>Show Releases</td></tr>" + String.format(row, "A%20B", "a", "a", "a")
				+ "<tr class='forum_header'><td><a href='/y'>Header</a><a href='magnet:?xt=h'></a></td></tr></table>"
				+ "<table><tr><td>Other</td></tr>" + String.format(row, "Later", "l", "l", "l") + "</table>");
		assertEquals(Arrays.asList("14593380 A%20B | 14593381 magnet:?xt=a | 14593382 http://h/a.torrent"), rows(la));
	}

	@Test
	public void decoder2DecodesNameAndMagnetOfEachAnchor() throws Exception {
		LookupActivity la = lookup();
		// Names and magnets in onclick are URL-decoded; anchors whose href is not '#', that have
		// no onclick, or whose onclick lacks name and magnet are skipped.
		decode(la, "Decoder2", "<a href='#' onclick=\"f({'name': 'A%20B', 'magnet': 'magnet%3A%3Fxt%3Da'})\">x</a>"
				+ "<a href='/page' onclick=\"f({'name': 'No', 'magnet': 'magnet:?xt=n'})\">y</a>"
				+ "<a href='#'>back to the top</a><a href='#' onclick=\"f({'id': 7})\">w</a>"
				+ "<a href='#' onclick=\"f({'name': 'C', 'magnet': 'magnet:?xt=c'})\">z</a>");
		// Skipped anchors take no row id, so C gets the second row's ids.
		assertEquals(Arrays.asList("14593380 A B | 14593381 magnet:?xt=a", "14593480 C | 14593481 magnet:?xt=c"), rows(la));
	}

	@Test
	public void internetServersSplitAtTheFirstEqualsAndSaveCutsTheRest() {
		android.content.SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(app);
		// servers.2 is removed, so loading stops there and servers.4 is never read.
		p.edit().putString("servers.0", "https://h/a=b=Name").putString("servers.1", "plain").remove("servers.2").putString("servers.4", "x").commit();
		List<FileSpec> s = app.LoadInternetServers();
		assertEquals(2, s.size());
		// The split is at the first '=': the URL keeps its part and the title takes the rest.
		assertEquals("https://h/a", s.get(0).filename);
		assertEquals("b=Name", s.get(0).title);
		assertEquals("plain", s.get(1).title);
		// Saving a one-entry list must leave only servers.0.
		app.SaveInternetServers(s.subList(0, 1));
		assertEquals(Arrays.asList("servers.0"), p.getAll().keySet().stream().filter(k -> k.startsWith("servers.")).toList());
	}
}

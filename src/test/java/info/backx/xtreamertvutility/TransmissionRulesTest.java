/*
 * Checks, under Robolectric, the two readers of the torrent daemon's JSON replies and the text and
 * progress bar of each list row. Replies are built as strings and fed through reply(), and
 * torrent() and row() build a single adapter row. JsonInterface throws on a duplicate torrent,
 * while JsonHelper reports success with no data.
 */
package info.backx.xtreamertvutility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.ListActivity;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The rules under the torrent screens: the readers of the daemon's replies and the list texts. */
@RunWith(RobolectricTestRunner.class)
public class TransmissionRulesTest {

	/**
	 * Reads the string's bytes in the platform charset, which leaves every reply here unchanged
	 * because they are all ASCII.
	 */
	private static InputStreamReader reply(String json) {
		return new InputStreamReader(new ByteArrayInputStream(json.getBytes()));
	}

	private static final String ADDED = "{\"arguments\":{\"torrent-added\":{\"hashString\":\"ab12\",\"id\":3,\"name\":\"Show\"}},\"result\":\"success\"}";
	private static final String DUPLICATE = "{\"arguments\":{\"torrent-duplicate\":{\"hashString\":\"ab12\",\"id\":3,\"name\":\"Show\"}},\"result\":\"success\"}";
	/**
	 * The priorities and wanted arrays run parallel to the files array, so file 1 has priority 1
	 * and wanted 0.
	 */
	private static final String FILES = "{\"arguments\":{\"torrents\":[{\"files\":[{\"bytesCompleted\":500,\"length\":1000,\"name\":\"S/a.mkv\"},"
			+ "{\"bytesCompleted\":0,\"length\":2000,\"name\":\"S/b.srt\"}],\"name\":\"S\",\"priorities\":[0,1],\"wanted\":[1,0]}]},\"result\":\"success\"}";

	private static String list(int n) {
		StringBuilder sb = new StringBuilder("{\"arguments\":{\"torrents\":[");
		for (int i = 0; i < n; i++) {
			// A comma goes before each entry except the first. Every torrent is status 4, a
			// quarter done and 2097152 bytes (2 MB).
			sb.append(i == 0 ? "" : ",").append("{\"eta\":-1,\"id\":").append(i).append(",\"isFinished\":false,\"name\":\"Torrent number ")
					.append(i).append("\",\"percentDone\":0.25,\"rateDownload\":0,\"rateUpload\":0,\"status\":4,\"totalSize\":2097152}");
		}
		return sb.append("]},\"result\":\"success\"}").toString();
	}

	@Test
	public void jsonInterfaceReadsTheDaemonsReplies() throws IOException {
		TransmissionReport r = JsonInterface.ReadStartTorrentJsonStream(reply(ADDED));
		assertTrue(r.success);
		assertEquals("Show", r.data.get(0).name);
		assertEquals(3, r.data.get(0).id);
		assertEquals("ab12", r.data.get(0).hashString);
		try {
			JsonInterface.ReadStartTorrentJsonStream(reply(DUPLICATE));
			fail("a duplicate is not an added torrent");
		} catch (IOException expected) {
		}

		List<TransmissionData> l = JsonInterface.ReadListTorrentJsonStream(reply(list(2)));
		assertEquals(2, l.size());
		assertEquals("Torrent number 1", l.get(1).name);
		assertEquals(0.25, l.get(1).percentDone, 0);
		assertEquals(2097152, l.get(1).totalSize);
		assertEquals(4, l.get(1).status);

		List<TransmissionData> f = JsonInterface.ReadTorrentListFilesJsonStream(reply(FILES));
		// There are three entries: one for each file, then one more that carries the torrent's own
		// name, S.
		assertEquals(3, f.size());
		assertEquals("S/b.srt", f.get(1).name);
		// A file's id is its index in the files array, here 1.
		assertEquals(1, f.get(1).id);
		assertEquals(0, f.get(1).wanted);
		assertEquals(1, f.get(1).priority);
		assertEquals("S", f.get(2).name);
		// an unknown id gives no torrents
		assertTrue(JsonInterface.ReadTorrentListFilesJsonStream(reply("{\"arguments\":{\"torrents\":[]},\"result\":\"success\"}")).isEmpty());
	}

	@Test
	public void jsonHelperReadsWholeRepliesOfAnyLength() throws Exception {
		assertTrue(JsonHelper.ReadSuccessJson(reply("{\"arguments\":{},\"result\":\"success\"}")));
		assertFalse(JsonHelper.ReadSuccessJson(reply("{\"arguments\":{},\"result\":\"invalid argument\"}")));

		String longList = list(30);
		// Thirty entries give a reply longer than 3 KB, and the length is checked so this case
		// keeps its point.
		assertTrue(longList.length() > 3 * 1024);
		ArrayList<TransmissionData> l = JsonHelper.ReadListTorrentJsonStream(reply(longList));
		assertEquals(30, l.size());
		assertEquals("Torrent number 29", l.get(29).name);
		// a reply that arrives in short reads, as from a socket
		l = JsonHelper.ReadListTorrentJsonStream(new InputStreamReader(new ByteArrayInputStream(longList.getBytes()) {
			@Override
			public synchronized int read(byte[] b, int off, int len) {
				// Each read hands out at most 100 bytes and available() answers 0, so the reader
				// has to keep reading until the stream ends and rely on neither.
				return super.read(b, off, Math.min(len, 100));
			}

			@Override
			public synchronized int available() {
				return 0;
			}
		}));
		assertEquals(30, l.size());
		// a reply that fills the buffer exactly, so the next read meets the end of the stream
		String exact = String.format("%-1024s", "{\"arguments\":{},\"result\":\"success\"}");
		// The reply above is the success object padded with trailing spaces to exactly 1024
		// characters.
		assertTrue(JsonHelper.ReadSuccessJson(reply(exact)));

		TransmissionReport r = JsonHelper.ReadStartTorrentJsonStream(reply(ADDED));
		assertTrue(r.success);
		assertEquals("Show", r.data.get(0).name);
		// Unlike JsonInterface, JsonHelper treats a duplicate as a success and leaves data null.
		r = JsonHelper.ReadStartTorrentJsonStream(reply(DUPLICATE));
		assertTrue(r.success);
		assertNull(r.data);

		ArrayList<TransmissionData> f = JsonHelper.ReadTorrentListFilesJsonStream(reply(FILES));
		assertEquals(3, f.size());
		assertEquals(500, f.get(0).bytesCompleted);
		assertEquals(0, f.get(1).wanted);
	}

	/**
	 * The eta is in seconds and the size in bytes. Every torrent is 42 percent done with 512 bytes
	 * completed, and the progress checks below depend on that.
	 */
	private static TransmissionData torrent(double eta, long size, int status) {
		TransmissionData td = new TransmissionData();
		td.name = "T";
		td.eta = eta;
		td.totalSize = size;
		td.status = status;
		td.percentDone = 0.42;
		td.bytesCompleted = 512;
		return td;
	}

	private static View row(ListActivity a, TransmissionData td, boolean files) {
		List<TransmissionData> l = new ArrayList<>(List.of(td));
		// Wraps the torrent in a one-item list and asks for row 0 with no view to reuse. The files
		// flag chooses the file-row text over the torrent-row text.
		return new TransmissionAdapter(a, l, files).getView(0, null, new ListView(a));
	}

	private static String text(View row) {
		return ((TextView) row.findViewById(R.id.transmissionItem2)).getText().toString();
	}

	@Test
	public void adapterTextsShowEtaSizeStatusAndFiles() {
		// setup() runs the activity through its start-up so that it can serve as the context for
		// inflating rows.
		ListActivity a = Robolectric.buildActivity(ListActivity.class).setup().get();
		// 5400 s shows as 1.5 h, 3 << 20 bytes as 3 MB, and status 6 as seeding.
		assertEquals("ETA : 1.5 h, size : 3 MB, seeding", text(row(a, torrent(5400, 3 << 20, 6), false)));
		// 150 s shows in minutes as 2.5 m, 1000 bytes rounds down to 0 MB, and status 5 is queued.
		assertEquals("ETA : 2.5 m, size : 0 MB, queued", text(row(a, torrent(150, 1000, 5), false)));
		assertEquals("ETA : 30.0 s, size : 1 MB, stopped", text(row(a, torrent(30, 1 << 20, 0), false)));
		View torrentRow = row(a, torrent(-1, 0, 4), false);
		// A torrent row's bar takes percentDone of 0.42 as 42.
		assertEquals(42, ((ProgressBar) torrentRow.findViewById(R.id.progressBar1)).getProgress());

		TransmissionData file = torrent(0, 2048, 0);
		file.wanted = 1;
		View fileRow = row(a, file, true);
		// A file row shows wanted, priority and the size in bytes, in place of the ETA and status.
		assertEquals("wanted : 1, prio 0, size 2048", text(fileRow));
		// The file bar is bytesCompleted over totalSize, so 512 of 2048 gives 25.
		assertEquals(25, ((ProgressBar) fileRow.findViewById(R.id.progressBar1)).getProgress());
		file.totalSize = 0;
		// With a totalSize of 0, the file bar is expected to read 0.
		assertEquals(0, ((ProgressBar) row(a, file, true).findViewById(R.id.progressBar1)).getProgress());
	}
}

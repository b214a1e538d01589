package info.backx.xtreamertvutility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListAdapter;

import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/** Preferences, auto detect, mDNS scan and crude scan, against the box stand-in. */
@RunWith(RobolectricTestRunner.class)
public class NetworkScannerTest {

	@Test
	public void preferencesShowAndSaveTheSettings() {
		// Settings are checked through the application rather than the widgets, so the assertions
		// show what was stored, not only what the screen shows.
		XtreamerTVApplication app = (XtreamerTVApplication) RuntimeEnvironment.getApplication();
		ActivityController<XtreamerTVPreferencesActivity> c = Robolectric.buildActivity(XtreamerTVPreferencesActivity.class).setup();
		XtreamerTVPreferencesActivity p = c.get();
		EditText ip = p.findViewById(R.id.ipAddressEditText);
		EditText url = p.findViewById(R.id.serverUrlEditText);
		CheckBox quick = p.findViewById(R.id.quickDismissCheckBox);
		CheckBox titles = p.findViewById(R.id.showTitlesCheckBox);
		CheckBox sort = p.findViewById(R.id.sortBrowseCheckBox);
		// The defaults are an empty box address, the default server URL, quick dismiss and sorting
		// on, and titles off.
		assertEquals("", ip.getText().toString());
		assertEquals(XtreamerTVApplication.DEFAULT_SERVER_URL, url.getText().toString());
		assertTrue(quick.isChecked() && !titles.isChecked() && sort.isChecked());

		ip.setText("127.0.0.1");
		url.setText(TestNet.SITE);
		quick.setChecked(false);
		titles.setChecked(true);
		sort.setChecked(false);
		// Back without Save stores nothing
		c.get().onBackPressed();
		// A cancelled result together with a still-empty address shows that Back threw the edits
		// away.
		assertEquals(Activity.RESULT_CANCELED, shadowOf(p).getResultCode());
		assertEquals("", app.getLocalIP());

		// A fresh screen is built because Back finished the first one, so the same values are
		// entered again for Save to store.
		p = Robolectric.buildActivity(XtreamerTVPreferencesActivity.class).setup().get();
		((EditText) p.findViewById(R.id.ipAddressEditText)).setText("127.0.0.1");
		((EditText) p.findViewById(R.id.serverUrlEditText)).setText(TestNet.SITE);
		((CheckBox) p.findViewById(R.id.quickDismissCheckBox)).setChecked(false);
		((CheckBox) p.findViewById(R.id.showTitlesCheckBox)).setChecked(true);
		((CheckBox) p.findViewById(R.id.sortBrowseCheckBox)).setChecked(false);
		p.findViewById(R.id.savePreferencesButton).performClick();
		// After Save the screen finishes with RESULT_OK, and each of the five settings reads back
		// from the application with its edited value.
		assertEquals(Activity.RESULT_OK, shadowOf(p).getResultCode());
		assertTrue(p.isFinishing());
		assertEquals("127.0.0.1", app.getLocalIP());
		assertEquals(TestNet.SITE, app.getServerUrl());
		assertFalse(app.getQuickDismiss());
		assertTrue(app.getShowTitles());
		assertFalse(app.getSortBrowse());
	}

	/**
	 * Gives each scanner row as the FileSpec title, a space and its filename, which is the form
	 * that the scan tests search for.
	 */
	private static List<String> rows(NetworkScanner s) {
		ListAdapter a = s.getListAdapter();
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < a.getCount(); i++) {
			FileSpec f = (FileSpec) a.getItem(i);
			rows.add(f.title + " " + f.filename);
		}
		return rows;
	}

	@Test
	public void autoDetectScansAndFillsInTheAddress() {
		XtreamerTVPreferencesActivity p = Robolectric.buildActivity(XtreamerTVPreferencesActivity.class).setup().get();
		p.findViewById(R.id.autoDetectButton).performClick();
		ShadowActivity.IntentForResult scan = shadowOf(p).getNextStartedActivityForResult();
		// The scanner is launched for a result with request code 6, and the preferences screen
		// fills its address field from that result.
		assertEquals(6, scan.requestCode);
		assertEquals(NetworkScanner.class.getName(), scan.intent.getComponent().getClassName());

		// The scanner is started with the very intent the preferences screen sent, so its result
		// pairs with that pending request.
		NetworkScanner s = Robolectric.buildActivity(NetworkScanner.class, scan.intent).setup().get();
		s.findViewById(R.id.networkScanButton).performClick();
		// Rows found over mDNS carry the name XtreamerTV.local, while the crude scan below gives
		// XtreamerTV, so the row text tells which path found the box.
		TestNet.until("the box over mDNS", () -> rows(s).contains("XtreamerTV.local 10.77.0.1"));
		s.findViewById(R.id.networkSelectButton).performClick();
		assertFalse("Select with no row keeps the scanner open", s.isFinishing());
		// Clicking row 0 chooses the box; a second press of Select then finishes the scanner with
		// the result.
		s.getListView().performItemClick(null, 0, 0);
		s.findViewById(R.id.networkSelectButton).performClick();
		assertTrue(s.isFinishing());
		Intent result = shadowOf(s).getResultIntent();

		// Passing the scanner's result code and intent back to the preferences screen is what
		// writes the found address into its IP field.
		shadowOf(p).receiveResult(scan.intent, shadowOf(s).getResultCode(), result);
		assertEquals("10.77.0.1", ((EditText) p.findViewById(R.id.ipAddressEditText)).getText().toString());
	}

	@Test
	public void crudeScanFindsTheBoxOnItsSubnet() {
		NetworkScanner s = Robolectric.buildActivity(NetworkScanner.class).setup().get();
		s.findViewById(R.id.crudeScanButton).performClick();
		TestNet.until("the box at 10.77.0.1", () -> rows(s).contains("XtreamerTV 10.77.0.1"));
		// A single row shows that the crude scan reports the box once and adds no other host.
		assertEquals(1, rows(s).size());
	}

	// ---- DiscoverServer's decoding, through its socket

	private static final byte[] HEADER = { 0, 0, (byte) 0x84, 0, 0, 0, 0, 1, 0, 0, 0, 1 };
	private static final byte[] PTR_ANSWER = { 6, '_', 'b', 'l', 'a', 'p', 'i', 4, '_', 't', 'c', 'p', 5, 'l', 'o', 'c',
			'a', 'l', 0, 0, 12, 0, 1, 0, 0, 0, 120, 0, 6, 3, 'b', 'o', 'x', (byte) 0xc0, 12 };

	/**
	 * Joins the byte arrays, in order, into one datagram payload.
	 */
	private static byte[] packet(byte[]... parts) {
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		for (byte[] p : parts) {
			out.write(p, 0, p.length);
		}
		return out.toByteArray();
	}

	/**
	 * Appends a fixed record tail to the given name bytes, ending in 10, 77, 0 and the address
	 * argument; the assertions read this as 10.77.0.address.
	 */
	private static byte[] aRecord(byte[] name, int address) {
		return packet(name, new byte[] { 0, 1, 0, 1, 0, 0, 0, 120, 0, 4, 10, 77, 0, (byte) address });
	}

	@Test
	public void discoveryReadsEveryRecordOfAReply() throws Exception {
		// The list is synchronized because the listener runs on DiscoverServer's receiving thread
		// while the test thread reads it.
		List<String> found = Collections.synchronizedList(new ArrayList<>());
		DiscoverServer ds = new DiscoverServer(RuntimeEnvironment.getApplication());
		ds.addListener(s -> found.add(s.name + " " + s.address.getHostAddress()));
		// An uncompressed name that the assertions expect back as qq.local.
		byte[] inline = { 2, 'q', 'q', 5, 'l', 'o', 'c', 'a', 'l', 0 };
		// All four packets share the header and the PTR answer and differ only in their A record,
		// which ends in 9, 2, 3 and 4 respectively.
		byte[] query = packet(HEADER, PTR_ANSWER, aRecord(inline, 9));
		query[2] = 0; // flags 0: a query, such as our own looped back
		// This A record's name is a compression pointer into the PTR answer; the expected entry
		// reads it as box.
		byte[] pointer = packet(HEADER, PTR_ANSWER, aRecord(new byte[] { (byte) 0xc0, 41 }, 2));
		byte[] cut = packet(HEADER, PTR_ANSWER, aRecord(inline, 3));
		cut = java.util.Arrays.copyOf(cut, cut.length - 2); // the A record runs past the packet
		byte[] last = packet(HEADER, PTR_ANSWER, aRecord(inline, 4));
		try (MulticastSocket out = new MulticastSocket()) {
			InetAddress group = InetAddress.getByName(DiscoverServer.MultiCastDnsIP);
			for (byte[] b : new byte[][] { query, pointer, cut, last }) {
				out.send(new DatagramPacket(b, b.length, group, DiscoverServer.MultiCastDnsPort));
				Thread.sleep(100);
			}
		}
		// Only the last packet is awaited, so the exact-list check below then shows that the query
		// and the cut packet added nothing and the pointer packet added one entry.
		TestNet.until("the last reply", () -> found.contains("qq.local 10.77.0.4"));
		ds.stop();
		assertEquals(List.of("box 10.77.0.2", "qq.local 10.77.0.4"), found);
	}

	@Test
	public void systemInfoReadsKeysInAnyOrderAndTheDnsArray() {
		SystemStatus sst = new SystemStatus((XtreamerTVApplication) RuntimeEnvironment.getApplication());
		// DNS comes first and holds an array, and newlines fall between some keys and values, so
		// the parser must match each value by its key name rather than by position.
		String xml = "<?xml version=\"1.0\"?><plist version=\"1.0\"><dict>\n"
				+ "<key>DNS</key>\n<array>\n<string>10.0.0.53</string>\n</array>\n"
				+ "<key>Model</key><string>M1</string>\n<key>BoxName</key>\n<string>Living room</string>\n"
				+ "<key>LocalAddress</key><string>10.0.0.7</string><key>ID</key><string>42</string>\n"
				+ "</dict></plist>";
		sst.ReadSystemInfo(new InputStreamReader(new ByteArrayInputStream(xml.getBytes())));
		// The DNS field takes the single string inside the array.
		assertEquals("10.0.0.53", sst.DNS);
		assertEquals("M1", sst.Model);
		assertEquals("Living room", sst.BoxName);
		assertEquals("10.0.0.7", sst.LocalAddress);
		assertEquals("42", sst.ID);
	}
}

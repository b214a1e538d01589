/*
 * Exercises the remote control screen against the box at 127.0.0.1. Before each test, a film and
 * its poster are written into the media folder, and the box is told to play the film. open()
 * builds the screen and waits for the application's short-query thread, after which until and
 * untilTitleAndPoster poll app.sst and the views until the box's reported state shows. The button
 * and bar tests check the mode, time text and volume the box reports back. The later tests call
 * SystemStatus directly to parse a sample reply, play and look up movies, and fetch posters.
 */
package info.backx.xtreamertvutility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/** The remote control against the box stand-in. */
@RunWith(RobolectricTestRunner.class)
public class RemoteControlTest {
	private XtreamerTVApplication app;
	/**
	 * Kept so that leave() can pause the screen; a test that destroys the screen itself sets it to
	 * null.
	 */
	private ActivityController<RemoteControlActivity> controller;
	private RemoteControlActivity rc;

	/**
	 * The path has no extension: play() adds .mkv for the film and .jpg for the poster beside it.
	 */
	private static final String FILM = "/Holiday Videos/Beach Day 2024";

	/** Puts name.mkv and a poster of the given width, name.jpg, on the box, and plays it. */
	private void play(String name, int width) throws Exception {
		// The leading slash in the name still resolves under MEDIA, and the same name is what
		// PlayMovie sends to the box.
		File film = new File(TestNet.MEDIA, name + ".mkv");
		film.getParentFile().mkdirs();
		Files.write(film.toPath(), new byte[1000]);
		// Only the width varies, so untilTitleAndPoster can tell one poster from another by its
		// bitmap width; the height is always 60.
		ImageIO.write(new BufferedImage(width, 60, BufferedImage.TYPE_INT_RGB), "jpg", new File(TestNet.MEDIA, name + ".jpg"));
		assertTrue(new SystemStatus(app).PlayMovie(new FileSpec(null, name + ".mkv")));
	}

	@Before
	public void playAFilmWithItsPoster() throws Exception {
		app = (XtreamerTVApplication) RuntimeEnvironment.getApplication();
		// The address is stored before play(), because SystemStatus reads it from the preferences
		// to reach the box.
		TestNet.setBox(app, "127.0.0.1");
		play(FILM, 40);
	}

	@After
	public void leave() {
		if (controller != null) {
			// Pausing leaves the screen as a user who goes away would.
			controller.pause();
		}
	}

	private void open() {
		controller = Robolectric.buildActivity(RemoteControlActivity.class).setup();
		rc = controller.get();
		// Nothing is read from app.sst until app.sqh is set.
		TestNet.until("the short-query thread", () -> app.sqh != null);
	}

	private String text(int id) {
		return ((TextView) rc.findViewById(id)).getText().toString();
	}

	private void until(String mode, String time) {
		// The time is matched as a prefix, so "00:00" also matches text that goes on with a
		// remaining-time line.
		TestNet.until(mode + " at " + time, () -> mode.equals(app.sst.mode) && text(R.id.timeTextView).startsWith(time));
	}

	private void seekBar(int id, int progress) {
		SeekBar bar = rc.findViewById(id);
		bar.setProgress(progress);
		// The stop-tracking call is made by hand, as at the end of a user's drag; setProgress by
		// itself does not make it.
		shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
	}

	private void untilTitleAndPoster(String title, int width) {
		// The pattern variable binds the drawable only when it is a BitmapDrawable, so a
		// placeholder drawable or the other poster's width keeps the wait going.
		TestNet.until(title + " and its poster", () -> text(R.id.titleTextView).equals(title)
				&& ((ImageButton) rc.findViewById(R.id.movieImageButton)).getDrawable() instanceof BitmapDrawable poster
				&& poster.getBitmap().getWidth() == width);
	}

	/** Scrolls the screen as a user does until the whole view shows. */
	private void scrollTo(int id) {
		View v = rc.findViewById(id);
		v.requestRectangleOnScreen(new Rect(0, 0, v.getWidth(), v.getHeight()), true);
		TestNet.until("the view on the screen", () -> {
			Rect r = new Rect();
			// The visible rect has the view's full height only once no part of the view is cut off
			// by the screen edge.
			return v.getGlobalVisibleRect(r) && r.height() == v.getHeight();
		});
	}

	@Test
	public void showsTitlePosterTimeAndVolume() throws Exception {
		open();
		untilTitleAndPoster("Beach Day 2024", 40);
		// The text is the elapsed time, a newline, and the remaining time in parentheses; at the
		// start of this film the remaining time is 01:30:00.
		until("play", "00:00\n(-01:30:00)");
		assertEquals("Pause", text(R.id.PausePlayButton));
		assertEquals(100, ((SeekBar) rc.findViewById(R.id.volumeSeekBar)).getProgress());

		// the box moves on to another file while the screen shows
		play("/Documentaries/planet_ocean", 80);
		// The new title and the 80-pixel poster appear without reopening the screen, so the screen
		// follows what the box plays.
		untilTitleAndPoster("planet_ocean", 80);
		// Destroys the screen and checks that the thread held in its rt field ends; controller is
		// then cleared so that leave() does not pause a destroyed screen.
		TestNet.closeEndsThread(controller, "rt");
		controller = null;
	}

	@Test
	public void buttonsAndBarsCommandTheBox() {
		open();
		until("play", "00:00");
		// Both views are first brought wholly on screen, as a user would see them before touching.
		scrollTo(R.id.volumeSeekBar);
		scrollTo(R.id.PausePlayButton);
		rc.findViewById(R.id.PausePlayButton).performClick();
		until("pause", "00:00");
		assertEquals("Play", text(R.id.PausePlayButton));
		rc.findViewById(R.id.PausePlayButton).performClick();
		until("play", "00:00");

		rc.findViewById(R.id.TimePlusButton2).performClick();
		rc.findViewById(R.id.TimePlusButton1).performClick();
		// Together the two plus buttons move the time from 00:00 to 01:15, leaving 01:30:00 −
		// 01:15 = 01:28:45.
		until("play", "01:15\n(-01:28:45)");
		rc.findViewById(R.id.TimeMinusButton2).performClick();
		// Minus button 2 takes 01:15 back to 00:15, a step of one minute.
		until("play", "00:15");
		rc.findViewById(R.id.TimeMinusButton3).performClick();
		until("play", "00:00");

		seekBar(R.id.timeSeekBar, 50);
		// Half the bar on a 90-minute film is 45:00 played and 45:00 left.
		until("play", "45:00\n(-45:00)");
		assertEquals(50, ((SeekBar) rc.findViewById(R.id.timeSeekBar)).getProgress());

		seekBar(R.id.volumeSeekBar, 30);
		// volume.v3 holds the current volume that the box reports, as the sample-reply test shows.
		TestNet.until("volume 30", () -> app.sst.volume.v3 == 30f);
		rc.findViewById(R.id.muteButton).performClick();
		// Mute has to bring both the box's volume and the bar to zero.
		TestNet.until("muted", () -> app.sst.volume.v3 == 0f && ((SeekBar) rc.findViewById(R.id.volumeSeekBar)).getProgress() == 0);

		// stopped, nothing plays: a zero length resets the bar
		rc.findViewById(R.id.stopButton).performClick();
		// seek.v2 holds the reported length; after Stop it drops to 0.
		TestNet.until("stopped", () -> "stop".equals(app.sst.mode) && app.sst.seek.v2 == 0f);
		TestNet.until("the bar reset", () -> ((SeekBar) rc.findViewById(R.id.timeSeekBar)).getProgress() == 0
				&& ((Button) rc.findViewById(R.id.PausePlayButton)).getText().toString().equals("Play"));
	}

	@Test
	public void asksForTheBoxAddressFirst() {
		TestNet.setBox(app, "");
		open();
		ShadowActivity.IntentForResult prefs = shadowOf(rc).getNextStartedActivityForResult();
		// With no address stored, opening the screen first starts the preferences screen for a
		// result with request code 9.
		assertEquals(9, prefs.requestCode);
		TestNet.setBox(app, "127.0.0.1");
		// The address is stored before the OK result arrives, so the screen can reach the box and
		// show the title.
		shadowOf(rc).receiveResult(prefs.intent, Activity.RESULT_OK, null);
		TestNet.until("the title", () -> text(R.id.titleTextView).equals("Beach Day 2024"));
	}

	/**
	 * The seek and volume entries are nested dicts with start, end and current values; audio and
	 * subtitle hold integers.
	 */
	private static final String SAMPLE = "<!DOCTYPE plist PUBLIC \"-//Apple Computer//DTD PLIST 1.0//EN\" \"http://www.apple.com/DTDs/PropertyList-1.0.dtd\">\n"
			+ "<plist version=\"1.0\">\n<dict>\n<key>path</key>\n<string>/tmp/a.jpg</string>\n<key>mode</key>\n<string>play</string>\n"
			+ "<key>status</key>\n<dict>\n<key>seek</key>\n<dict>\n<key>start</key>\n<real>0</real>\n<key>end</key>\n<real>522</real>\n"
			+ "<key>current</key>\n<real>520.36126089096069</real>\n</dict>\n<key>volume</key>\n<dict>\n<key>start</key>\n<real>0</real>\n"
			+ "<key>end</key>\n<real>100</real>\n<key>current</key>\n<real>100</real>\n</dict>\n<key>audio</key>\n<dict>\n<key>current</key>\n"
			+ "<integer>0</integer>\n</dict>\n<key>subtitle</key>\n<dict>\n<key>current</key>\n<integer>65535</integer>\n</dict>\n</dict>\n</dict>\n</plist>";

	@Test
	public void systemStatusReadsTheSampleReply() {
		SystemStatus sst = new SystemStatus(app);
		sst.ReadSystemStatus(new InputStreamReader(new ByteArrayInputStream(SAMPLE.getBytes())));
		assertEquals("/tmp/a.jpg", sst.path);
		assertEquals("play", sst.mode);
		// start, end and current map to v1, v2 and v3; the current value is compared within 0.01
		// because the long decimal is held as a float.
		assertEquals(0f, sst.seek.v1, 0);
		assertEquals(522f, sst.seek.v2, 0);
		assertEquals(520.36f, sst.seek.v3, 0.01);
		assertEquals(100f, sst.volume.v2, 0);
		assertEquals(100f, sst.volume.v3, 0);
	}

	@Test
	public void movieNamesAreEncodedAndTheirPropsRead() throws Exception {
		// The spaces, parentheses and brackets must survive being sent to the box.
		String name = "/My Film (2) [x].mkv";
		Files.write(new File(TestNet.MEDIA, name).toPath(), new byte[10]);
		SystemStatus sst = new SystemStatus(app);
		assertTrue(sst.PlayMovie(new FileSpec(null, name)));
		sst.QuerySystemStatus();
		// The path the box reports back equals the name it was sent, so the encoding round-trips.
		assertEquals(name, sst.path);
		sst.QueryMovieProps();
		// The title is the file name without its leading slash and extension.
		assertEquals("My Film (2) [x]", sst.CurrentMovie.title);
		assertNull("no image beside it", sst.CurrentMovie.artwork);
		// A file the box does not have makes PlayMovie return false.
		assertTrue(!sst.PlayMovie(new FileSpec(null, "/missing.mkv")));
	}

	@Test
	public void posterNeedsAnAbsoluteArtworkAndAWholeImage() throws Exception {
		SystemStatus sst = new SystemStatus(app);
		// An image named like the film beside it becomes the artwork, given as an absolute path.
		sst.QueryMovieProps(sst.CurrentMovie, FILM + ".mkv");
		assertEquals(FILM + ".jpg", sst.CurrentMovie.artwork);
		assertNotNull(sst.QueryPoster());
		// A null, the text "null" and a name with no folder all give no poster; only the absolute
		// path from above fetched one.
		for (String art : new String[] { null, "null", "Beach Day 2024.jpg" }) {
			sst.CurrentMovie.artwork = art;
			assertNull(art, sst.QueryPoster());
		}

		// a reply shorter than its declared length
		HttpServer short_ = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 1);
		// Declares 5000 bytes but sends only the poster file, so QueryPoster must give null rather
		// than a partial image.
		short_.createContext("/", ex -> {
			ex.sendResponseHeaders(200, 5000);
			ex.getResponseBody().write(Files.readAllBytes(new File(TestNet.MEDIA, FILM + ".jpg").toPath()));
			ex.close();
		});
		short_.start();
		try {
			// Port 0 let the system choose a free port, and the box address carries it as
			// host:port.
			TestNet.setBox(app, "127.0.0.1:" + short_.getAddress().getPort());
			sst.CurrentMovie.artwork = FILM + ".jpg";
			assertNull(sst.QueryPoster());
		} finally {
			// Stopping in finally frees the port even when the assertion fails.
			short_.stop(0);
		}
	}
}

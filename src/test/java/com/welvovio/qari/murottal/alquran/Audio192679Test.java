/*
 * Drives Audio192679 under Robolectric with only AudioService bound through ServiceHost, and
 * checks its playlist manager, its playback controls and its track info dialog. open() builds the
 * activity and drains queued work with services.run(); setUp calls it once, and a test calls it
 * again after destroying the screen to see a second visit. The playlist test relies on what the
 * first visit leaves behind: the manager writes Audio192679_playlist.json to the files dir with
 * status SAVED, and the next open reads it back as FRESH. trackInfo() goes through the context
 * menu by hand and returns whichever dialog was shown last.
 */
package com.welvovio.qari.murottal.alquran;

import static com.welvovio.qari.murottal.alquran.ServiceHost.contextMenu;
import static com.welvovio.qari.murottal.alquran.ServiceHost.item;
import static com.welvovio.qari.murottal.alquran.ServiceHost.list;
import static com.welvovio.qari.murottal.alquran.ServiceHost.row;
import static com.welvovio.qari.murottal.alquran.ServiceHost.text;
import static com.welvovio.qari.murottal.alquran.ServiceHost.tagFile;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;
import java.io.File;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The screen as the app joins it: its playlist manager and AudioService run. */
@RunWith(RobolectricTestRunner.class)
public class Audio192679Test {

	private ServiceHost services;
	private AudioService player;
	private ActivityController<Audio192679> controller;
	private Audio192679 screen;

	/** The stand-in server on port 8089, routed to this test's own on a free port (see ServiceHost). */
	@BeforeClass
	public static void startServer() throws Exception {
		ServiceHost.startServer();
	}

	@AfterClass
	public static void stopServer() {
		ServiceHost.stopServer();
	}

	@Before
	public void setUp() throws Exception {
		// Bound before open(), so the screen finds the player when setup() runs it through its
		// lifecycle.
		services = ServiceHost.forScreens(90000);
		player = services.bind(AudioService.class, AudioService.ACTION_START);
		open();
	}

	@After
	public void tearDown() {
		controller.pause().stop().destroy();
	}

	/**
	 * Sets both controller and screen, so a test that reopens the screen must call this rather
	 * than build the activity itself.
	 */
	private void open() throws Exception {
		controller = Robolectric.buildActivity(Audio192679.class).setup();
		screen = controller.get();
		services.run();
	}

	/** Chooses Track info in the row's context menu; the dialog then shown. */
	private Dialog trackInfo(int position) throws Exception {
		Menu menu = contextMenu(screen, position);
		// Menu.FIRST is 1, so the first item must be in group 6.
		assertEquals(Menu.FIRST + 5, menu.getItem(0).getGroupId());
		screen.onContextItemSelected(menu.getItem(0));
		services.run();
		// This is the latest dialog, not always the info dialog: when the lookup fails, it is
		// still the ProgressDialog that was shown while waiting.
		return ShadowDialog.getLatestDialog();
	}

	@Test
	public void listsThePlaylistItsManagerExpandsAndSavesThenLoadsItBack() throws Exception {
		assertEquals("Listening", screen.getTitle().toString());
		String[] titles = { "Salam", "Remote tone", "Live from the server", "Episode 1", "Episode 2" };
		for (int i = 0; i < titles.length; i++) {
			assertEquals(titles[i], ((TextView) row(screen, i).findViewById(R.id.track_row_title)).getText().toString());
		}
		assertEquals(titles.length, list(screen).getAdapter().getItemCount());
		// SAVED right after the first visit, once the expanded list has been written to the file
		// checked next.
		assertEquals(PlaylistStatus.SAVED, Audio192679_PlaylistManager.readStatus(screen));
		assertTrue(new File(screen.getFilesDir(), "Audio192679_playlist.json").isFile());

		// A full destroy and a new activity, so the second visit can only get its list from the
		// saved file.
		controller.pause().stop().destroy();
		services.run();
		open();
		// read back from its file, not expanded again
		assertEquals(PlaylistStatus.FRESH, Audio192679_PlaylistManager.readStatus(screen));
		assertEquals("Episode 2", item(screen, 4).title);
	}

	@Test
	public void aTappedRowPlaysAndTheControlsDriveTheService() throws Exception {
		// The title view reads No track before anything plays.
		assertEquals("No track", text(screen, R.id.track_title));
		row(screen, 1).performClick();
		services.run();
		assertEquals(AudioService.PlaybackState.Playing, player.getState());
		// The screen's title and total time reflect the service's current item; 1:30 is the
		// expected total time of the remote tone.
		assertEquals("Remote tone", text(screen, R.id.track_title));
		assertEquals("1:30", text(screen, R.id.time_total));
		// The tapped row shows the current-track marker.
		assertEquals(View.VISIBLE, row(screen, 1).findViewById(R.id.track_current).getVisibility());

		// State is read right after each click without services.run(), so services.click must
		// leave the change done by the time it returns.
		services.click(screen, R.id.pause);
		assertEquals(AudioService.PlaybackState.Paused, player.getState());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
		// Next moves from row 1 to row 2, the live stream.
		services.click(screen, R.id.next);
		assertEquals("Live from the server", player.getCurrentItem().title);
		services.click(screen, R.id.indicator_repeat);
		assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
		assertEquals(Playlist.RepeatMode.ONE_TRACK, player.getRepeatMode());
		services.click(screen, R.id.indicator_shuffle);
		assertEquals(Playlist.ShuffleMode.SHUFFLE, player.getShuffleMode());
	}

	@Test
	public void liveStreamInfoThenAFailedStatusPageThenNoInfoWithoutAskingAgain() throws Exception {
		Dialog info = trackInfo(2);
		assertEquals("Live from the server\n\nSurah Al-Fatihah, recited", text(info, R.id.title_text));
		assertEquals("On the air\nListeners: 3 (7 unique)\nMost listeners: 12\nRoom for listeners: 100\nBitrate: 128 kbit/s",
				text(info, R.id.shoutcast_text));
		assertEquals("The server's live stream.", text(info, R.id.description_text));
		info.dismiss();

		// Points the stream at a uri whose status page the test expects to fail.
		item(screen, 2).uri = "http://127.0.0.1:1/stream";
		// no info dialog: a toast says why
		assertTrue(trackInfo(2) instanceof ProgressDialog);
		assertEquals("Unable to get the track info", ShadowToast.getTextOfLatestToast());
		Bundle state = new Bundle();
		controller.saveInstanceState(state);
		assertEquals("http://127.0.0.1:1/stream", state.getString("LastBad7Html"));

		// The remembered failing uri is not looked up again, so the dialog opens with the plain
		// title and the description.
		info = trackInfo(2);
		assertEquals("Live from the server", text(info, R.id.title_text));
		assertNull(text(info, R.id.shoutcast_text));
		assertEquals("The server's live stream.", text(info, R.id.description_text));
	}

	@Test
	public void theTagsOfARemoteFileAndAnAssetWithoutTagsAndTheirRestoreAfterRecreation() throws Exception {
		String uri = item(screen, 1).uri;
		tagFile(uri, "Al-Ikhlas", "Reciter", "Juz Amma", "2001");
		Dialog info = trackInfo(1);
		assertEquals("Remote tone", text(info, R.id.title_text));
		assertEquals("Reciter", text(info, R.id.artist_text));
		assertEquals("Juz Amma", text(info, R.id.album_text));
		assertEquals("2001", text(info, R.id.year_text));
		assertNull(text(info, R.id.shoutcast_text));

		info.dismiss();
		// Recreation makes a new activity instance, so screen must be fetched again before use.
		controller.recreate();
		screen = controller.get();
		services.run();
		// the system shows the saved dialog again (Robolectric leaves that to the test)
		screen.showDialog(2);
		assertEquals("Juz Amma", text(ShadowDialog.getLatestDialog(), R.id.album_text));

		// The asset has no tags, so only the item's title and description are shown.
		info = trackInfo(0);
		assertEquals("Salam", text(info, R.id.title_text));
		assertNull(text(info, R.id.artist_text));
		assertEquals("A short tone in the app.", text(info, R.id.description_text));
	}
}

package com.welvovio.qari.murottal.alquran;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;
import com.android.internal.view.menu.ContextMenuBuilder;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.Collections;
import java.util.List;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/** The screen as the app joins it: its playlist manager, AudioService and the cache service run. */
@RunWith(RobolectricTestRunner.class)
public class Audio187752Test {

	private ServiceHost services;
	private AudioService player;
	private AudioCacheService cache;
	private ActivityController<Audio187752> controller;
	private Audio187752 screen;

	private static final ProxySelector systemProxies = ProxySelector.getDefault();

	/** Requests to the tracks' port 8089 go to this test's own server on a free port, as to a proxy. */
	@BeforeClass
	public static void startServer() throws Exception {
		final Proxy server = new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", StubServer.start(0)));
		ProxySelector.setDefault(new ProxySelector() {
			@Override
			public List<Proxy> select(URI uri) {
				return Collections.singletonList(uri.getPort() == 8089 ? server : Proxy.NO_PROXY);
			}

			@Override
			public void connectFailed(URI uri, SocketAddress address, IOException e) {
			}
		});
	}

	@AfterClass
	public static void stopServer() {
		ProxySelector.setDefault(systemProxies);
		StubServer.stop();
	}

	@Before
	public void setUp() throws Exception {
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(90000, 0));
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		services = new ServiceHost();
		player = services.bind(AudioService.class, AudioService.ACTION_START);
		cache = services.bind(AudioCacheService.class, "com.welvovio.qari.murottal.alquran.AudioCache.action.START");
	}

	@After
	public void tearDown() {
		controller.pause().stop().destroy();
	}

	private void open(Intent intent) throws Exception {
		controller = Robolectric.buildActivity(Audio187752.class, intent).setup();
		screen = controller.get();
		services.run();
	}

	private RecyclerView list() {
		RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 2000);
		return list;
	}

	private View row(int position) {
		return list().findViewHolderForAdapterPosition(position).itemView;
	}

	private AudioItem item(int position) {
		return ((AudioListAdapter) list().getAdapter()).getItem(position);
	}

	/** The row's context menu, as a long press builds it. */
	private Menu contextMenu(int position) {
		ContextMenuBuilder menu = new ContextMenuBuilder(screen);
		row(position).createContextMenu(menu);
		return menu;
	}

	private boolean select(Menu menu, int group) throws Exception {
		for (int i = 0; i < menu.size(); i++) {
			if (menu.getItem(i).getGroupId() == group) {
				screen.onContextItemSelected(menu.getItem(i));
				services.run();
				return true;
			}
		}
		return false;
	}

	private Dialog trackInfo(int position) throws Exception {
		// Robolectric prepares a managed dialog only when it creates it: a new one for each lookup
		screen.removeDialog(2);
		assertTrue(select(contextMenu(position), 6));
		return ShadowDialog.getLatestDialog();
	}

	private static String text(Dialog dialog, int id) {
		TextView view = (TextView) dialog.findViewById(id);
		return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
	}

	@Test
	public void listsItsTracksWithTheFeedExpandedAndPlaysATappedRow() throws Exception {
		open(null);
		assertEquals("Murottal", screen.getTitle().toString());
		String[] titles = { "Takbir", "Murottal from the server", "Live murottal", "Episode 1", "Episode 2" };
		assertEquals(titles.length, list().getAdapter().getItemCount());
		for (int i = 0; i < titles.length; i++) {
			assertEquals(titles[i], item(i).title);
		}
		assertEquals(PlaylistStatus.SAVED, Audio187752_PlaylistManager.readStatus(screen));

		row(0).performClick();
		services.run();
		assertEquals(AudioService.PlaybackState.Playing, player.getState());
		assertEquals("Takbir", player.getCurrentItem().title);
		assertEquals("Takbir", ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
	}

	@Test
	public void eachStartPinsTheDownloadedTracksWhileTheirFilesCanBeUsed() throws Exception {
		open(null);
		String uri = item(1).uri;
		cache.download(uri, false);
		services.run();
		controller.pause().stop().restart().start().resume();
		services.run();
		assertTrue(cache.getItem(uri).pinned);
		controller.pause().stop();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		controller.restart().start().resume();
		services.run();
		assertFalse(cache.getItem(uri).pinned);
	}

	@Test
	public void theTrackOfTheIntentPlaysOnceTheListIsLoaded() throws Exception {
		open(new Intent().putExtra("AutoPlayTrack", 1));
		assertEquals(AudioService.PlaybackState.Playing, player.getState());
		assertEquals("Murottal from the server", player.getCurrentItem().title);
	}

	@Test
	public void trackInfoOfAFileShowsItsArtistAlbumAndYearAndOfAMissingAssetTheItemAlone() throws Exception {
		open(null);
		String uri = item(1).uri;
		ShadowMediaMetadataRetriever.addMetadata(uri, MediaMetadataRetriever.METADATA_KEY_TITLE, "Al-Ikhlas");
		ShadowMediaMetadataRetriever.addMetadata(uri, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Reciter");
		ShadowMediaMetadataRetriever.addMetadata(uri, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Juz Amma");
		ShadowMediaMetadataRetriever.addMetadata(uri, MediaMetadataRetriever.METADATA_KEY_YEAR, "2020");
		Dialog info = trackInfo(1);
		assertEquals("Murottal from the server", text(info, R.id.title_text));
		assertEquals("Reciter", text(info, R.id.artist_text));
		assertEquals("Juz Amma", text(info, R.id.album_text));
		assertEquals("2020", text(info, R.id.year_text));
		assertNull(text(info, R.id.shoutcast_text));

		item(0).uri = "Audio187752/missing.wav";
		info = trackInfo(0);
		assertEquals("Takbir", text(info, R.id.title_text));
		assertEquals("A half-second tone that comes with the app.", text(info, R.id.description_text));
		assertNull(text(info, R.id.artist_text));
	}

	@Test
	public void trackInfoOfALiveStreamShowsItsStatusPageAndRemembersAFailingOne() throws Exception {
		open(null);
		Dialog info = trackInfo(2);
		assertEquals("Live murottal\n\nSurah Al-Fatihah, recited", text(info, R.id.title_text));
		assertTrue(text(info, R.id.shoutcast_text).startsWith("On the air\nListeners: 3 (7 unique)"));

		item(2).uri = "http://127.0.0.1:1/stream";
		info = trackInfo(2);
		assertEquals("Live murottal", text(info, R.id.title_text));
		assertNull(text(info, R.id.shoutcast_text));
		Bundle state = new Bundle();
		controller.saveInstanceState(state);
		assertEquals("http://127.0.0.1:1/stream", state.getString("LastBad7Html"));
	}

	@Test
	public void aProgressDialogWithNoTrackToAskAboutClosesWithAMessage() throws Exception {
		open(null);
		screen.showDialog(3);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Unable to get the track info", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aRowOffersItsInfoAndTheThreeSoundsAndSetsTheAlarm() throws Exception {
		open(null);
		Menu menu = contextMenu(0);
		assertEquals(4, menu.size());
		assertNull(shadowOf(screen).getOptionsMenu().findItem(R.id.share));
		shadowOf(screen).clickMenuItem(R.id.goto_current_track);
		assertEquals("There is no current track", ShadowToast.getTextOfLatestToast());

		shadowOf((AppOpsManager) screen.getSystemService(Context.APP_OPS_SERVICE))
				.setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), screen.getPackageName(), AppOpsManager.MODE_ALLOWED);
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		screen.onContextItemSelected(menu.getItem(3));
		Intent set = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(SetRingtoneService.class.getName(), set.getComponent().getClassName());
		assertEquals(RingtoneManager.TYPE_ALARM, set.getIntExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, 0));
		assertEquals("Takbir", ((AudioItem) set.getParcelableExtra(SetRingtoneService.EXTRA_AUDIO_ITEM)).title);
	}
}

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
import android.os.Bundle;
import android.os.Environment;
import android.os.Process;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import com.android.internal.view.menu.ContextMenuBuilder;
import java.io.File;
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

/**
 * The screen as the app joins it, with its playlist manager, AudioService and the cache service
 * running; where it works as Audio173558 does, Audio173558Test covers the branches.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio192878Test {

	private ServiceHost services;
	private AudioService player;
	private AudioCacheService cache;
	private ActivityController<Audio192878> controller;
	private Audio192878 screen;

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
		open(new Intent());
	}

	@After
	public void tearDown() {
		controller.pause().stop().destroy();
		services.destroy();
	}

	private void open(Intent intent) throws Exception {
		controller = Robolectric.buildActivity(Audio192878.class, intent).setup();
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

	private void click(int id) throws Exception {
		screen.findViewById(id).performClick();
		services.run();
	}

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
	public void listsItsTracksWithTheFeedExpandedAndOffersInfoAndSoundsButNoShare() throws Exception {
		assertEquals("Recitations for every day", screen.getTitle().toString());
		String[] titles = { "Morning", "Tone from the server", "Live recitation", "Episode 1", "Episode 2" };
		assertEquals(titles.length, list().getAdapter().getItemCount());
		for (int i = 0; i < titles.length; i++) {
			assertEquals(titles[i], item(i).title);
		}
		assertEquals(PlaylistStatus.SAVED, Audio192878_PlaylistManager.readStatus(screen));
		assertTrue(new File(screen.getFilesDir(), "Audio192878_playlist.json").isFile());

		Menu menu = contextMenu(0);
		StringBuilder groups = new StringBuilder();
		for (int i = 0; i < menu.size(); i++) {
			groups.append(menu.getItem(i).getGroupId());
		}
		assertEquals("6123", groups.toString());
		assertNull(shadowOf(screen).getOptionsMenu().findItem(R.id.share));
		assertTrue(shadowOf(screen).getOptionsMenu().findItem(R.id.refresh).isVisible());
	}

	@Test
	public void playsTheLaunchTrackOnceThenATappedRowAndTheTransportButtons() throws Exception {
		controller.pause().stop().destroy();
		open(new Intent().putExtra("AutoPlayTrack", 1));
		assertEquals(AudioService.PlaybackState.Playing, player.getState());
		assertEquals("Tone from the server", player.getCurrentItem().title);
		assertEquals("Tone from the server", ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
		assertEquals("1:30", ((TextView) screen.findViewById(R.id.time_total)).getText().toString());

		row(0).performClick();
		services.run();
		assertEquals("Morning", player.getCurrentItem().title);
		click(R.id.pause);
		assertEquals(AudioService.PlaybackState.Paused, player.getState());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
		click(R.id.next);
		assertEquals("Tone from the server", player.getCurrentItem().title);
		click(R.id.prev);
		assertEquals("Morning", player.getCurrentItem().title);
		click(R.id.indicator_repeat);
		assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
		assertEquals(Playlist.RepeatMode.ONE_TRACK, player.getRepeatMode());
		click(R.id.indicator_shuffle);
		assertEquals(Playlist.ShuffleMode.SHUFFLE, player.getShuffleMode());
	}

	@Test
	public void trackInfoOfALiveStreamShowsItsStatusPageAndAFailingPageIsNotAskedAgain() throws Exception {
		Dialog info = trackInfo(2);
		assertEquals("Live recitation\n\nSurah Al-Fatihah, recited", text(info, R.id.title_text));
		assertTrue(text(info, R.id.shoutcast_text).startsWith("On the air\nListeners: 3 (7 unique)"));
		assertNull(text(info, R.id.artist_text));

		item(2).uri = "http://127.0.0.1:1/stream";
		info.dismiss();
		info = trackInfo(2);
		assertEquals("Live recitation", text(info, R.id.title_text));
		assertNull(text(info, R.id.shoutcast_text));
		Bundle state = new Bundle();
		controller.saveInstanceState(state);
		assertEquals("http://127.0.0.1:1/stream", state.getString("LastBad7Html"));
	}

	@Test
	public void trackInfoOfAFileShowsItsTagsAndOfAMissingAssetOnlyTheItem() throws Exception {
		ShadowMediaMetadataRetriever.addMetadata(item(1).uri, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Reciter");
		ShadowMediaMetadataRetriever.addMetadata(item(1).uri, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Juz Amma");
		ShadowMediaMetadataRetriever.addMetadata(item(1).uri, MediaMetadataRetriever.METADATA_KEY_YEAR, "2020");
		ShadowMediaMetadataRetriever.addMetadata(item(1).uri, MediaMetadataRetriever.METADATA_KEY_TITLE, "Al-Ikhlas");
		Dialog info = trackInfo(1);
		assertEquals("Tone from the server", text(info, R.id.title_text));
		assertEquals("Reciter", text(info, R.id.artist_text));
		assertEquals("Juz Amma", text(info, R.id.album_text));
		assertEquals("2020", text(info, R.id.year_text));
		assertEquals("A short tone downloaded from the server.", text(info, R.id.description_text));
		assertNull(text(info, R.id.shoutcast_text));

		item(0).uri = "Audio192878/missing.wav";
		info.dismiss();
		info = trackInfo(0);
		assertEquals("Morning", text(info, R.id.title_text));
		assertNull(text(info, R.id.artist_text));
		assertEquals("A short tone that comes with the app.", text(info, R.id.description_text));

		// the progress dialog with no track to look up goes, saying so
		info.dismiss();
		screen.showDialog(3);
		services.run();
		assertEquals("Unable to get the track info", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void setsATrackAsAlarmSoundOnceSettingsAndStorageMayBeWritten() throws Exception {
		shadowOf((AppOpsManager) screen.getSystemService(Context.APP_OPS_SERVICE))
				.setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), screen.getPackageName(), AppOpsManager.MODE_ALLOWED);
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		screen.onContextItemSelected(contextMenu(0).getItem(3));
		Intent set = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(SetRingtoneService.class.getName(), set.getComponent().getClassName());
		assertEquals(4, set.getIntExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, 0));
		assertEquals("Morning", ((AudioItem) set.getParcelableExtra(SetRingtoneService.EXTRA_AUDIO_ITEM)).title);
	}

	@Test
	public void refreshExpandsTheListAgainWhileItsActionShowsProgress() throws Exception {
		MenuItem refresh = shadowOf(screen).getOptionsMenu().findItem(R.id.refresh);
		assertTrue(shadowOf(screen).clickMenuItem(R.id.refresh));
		assertTrue(refresh.isActionViewExpanded());
		services.run();
		assertFalse(refresh.isActionViewExpanded());
		assertEquals(5, list().getAdapter().getItemCount());
	}

	@Test
	public void theCacheServiceIsBoundAndSyncedWithTheList() throws Exception {
		// a download whose file has gone is no longer taken as downloaded
		cache.setStatus(item(1).uri, CacheItem.CacheState.DOWNLOADED);
		controller.stop().restart().start();
		services.run();
		assertEquals(CacheItem.CacheState.NONE, cache.getStatus(item(1).uri));
	}
}

package com.welvovio.qari.murottal.alquran;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/**
 * The screen as the app joins it, where it differs from Audio173558: its track info helpers, the
 * tags it shows, the failing status page it remembers, and the cache service it syncs.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio192267Test {

	private ServiceHost services;
	private AudioService player;
	private AudioCacheService cache;
	private ActivityController<Audio192267> controller;
	private Audio192267 screen;

	private static final ProxySelector systemProxies = ProxySelector.getDefault();

	/** Requests to the tracks' port 8089 go to this test's own stand-in server (as to a proxy). */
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
		controller = Robolectric.buildActivity(Audio192267.class).setup();
		screen = controller.get();
		services.run();
		list();
	}

	@After
	public void tearDown() {
		controller.pause().stop().destroy();
		services.destroy();
	}

	private RecyclerView list() {
		RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 2000);
		return list;
	}

	private AudioItem item(int position) {
		return ((AudioListAdapter) list().getAdapter()).getItem(position);
	}

	private Menu contextMenu(int position) {
		ContextMenuBuilder menu = new ContextMenuBuilder(screen);
		list().findViewHolderForAdapterPosition(position).itemView.createContextMenu(menu);
		return menu;
	}

	private Dialog trackInfo(int position) throws Exception {
		// Robolectric prepares a managed dialog only when it creates it: a new one for each lookup
		screen.removeDialog(2);
		Menu menu = contextMenu(position);
		assertEquals(6, menu.getItem(0).getGroupId());
		screen.onContextItemSelected(menu.getItem(0));
		services.run();
		return ShadowDialog.getLatestDialog();
	}

	private static String text(Dialog dialog, int id) {
		TextView view = (TextView) dialog.findViewById(id);
		return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
	}

	@Test
	public void listsItsTracksWithTheFeedExpandedAndPlaysOne() throws Exception {
		assertEquals("Selected recitations", screen.getTitle().toString());
		String[] titles = { "Basmala", "Recitation from the server", "Live recitation", "Episode 1", "Episode 2" };
		assertEquals(titles.length, list().getAdapter().getItemCount());
		for (int i = 0; i < titles.length; i++) {
			assertEquals(titles[i], item(i).title);
		}
		// track info and the three sounds are offered; sharing is off
		Menu menu = contextMenu(0);
		assertEquals(4, menu.size());
		assertEquals(3, menu.getItem(3).getGroupId());

		list().findViewHolderForAdapterPosition(1).itemView.performClick();
		services.run();
		assertEquals(AudioService.PlaybackState.Playing, player.getState());
		assertEquals("Recitation from the server", player.getCurrentItem().title);
		assertEquals("Recitation from the server", ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
	}

	@Test
	public void aPlayingTrackIsMarkedInTheCacheWhenTheScreenComesBack() throws Exception {
		list().findViewHolderForAdapterPosition(1).itemView.performClick();
		services.run();
		controller.pause().stop();
		controller.start().resume();
		services.run();
		assertEquals(CacheItem.CacheState.STREAMING, cache.getItem(item(1).uri).state);
	}

	@Test
	public void trackInfoOfALiveStreamAndOfOneWhosePageFailedBefore() throws Exception {
		Dialog info = trackInfo(2);
		assertEquals("Live recitation\n\nSurah Al-Fatihah, recited", text(info, R.id.title_text));
		assertTrue(text(info, R.id.shoutcast_text).startsWith("On the air\nListeners: 3 (7 unique)"));

		item(2).uri = "http://127.0.0.1:1/stream";
		info.dismiss();
		info = trackInfo(2);
		assertEquals("Live recitation", text(info, R.id.title_text));
		assertNull(text(info, R.id.shoutcast_text));
		Bundle state = new Bundle();
		controller.saveInstanceState(state);
		assertEquals("http://127.0.0.1:1/stream", state.getString("LastBad7Html"));
		// not asked again: no task runs, the dialog opens with the title and description alone
		int[] tasks = { 0 };
		ShadowPausedAsyncTask.overrideExecutor(task -> tasks[0]++);
		info.dismiss();
		info = trackInfo(2);
		assertEquals(0, tasks[0]);
		assertEquals("Live recitation", text(info, R.id.title_text));
		assertEquals("The server's live stream.", text(info, R.id.description_text));
	}

	@Test
	public void trackInfoOfARemoteFileShowsItsTagsAndOfAnAssetItsTitle() throws Exception {
		String uri = item(1).uri;
		ShadowMediaMetadataRetriever.addMetadata(uri, MediaMetadataRetriever.METADATA_KEY_TITLE, "Al-Ikhlas");
		ShadowMediaMetadataRetriever.addMetadata(uri, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Reciter");
		ShadowMediaMetadataRetriever.addMetadata(uri, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Juz Amma");
		ShadowMediaMetadataRetriever.addMetadata(uri, MediaMetadataRetriever.METADATA_KEY_YEAR, "2020");
		Dialog info = trackInfo(1);
		assertEquals("Recitation from the server", text(info, R.id.title_text));
		assertEquals("Reciter", text(info, R.id.artist_text));
		assertEquals("Juz Amma", text(info, R.id.album_text));
		assertEquals("2020", text(info, R.id.year_text));
		assertNull(text(info, R.id.shoutcast_text));

		info.dismiss();
		info = trackInfo(0);
		assertEquals("Basmala", text(info, R.id.title_text));
		assertNull(text(info, R.id.artist_text));
		assertEquals("A short recitation that comes with the app.", text(info, R.id.description_text));
	}

	@Test
	public void theProgressDialogWithNoTrackToLookUpSaysSo() {
		screen.showDialog(3);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Unable to get the track info", ShadowToast.getTextOfLatestToast());
	}
}

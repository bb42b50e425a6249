/*
 * Keeps one created controller per service class in running, made lazily by instance(), so the
 * binder from bind and the intents from run reach the same object until destroy. run alternates
 * between taking the next intent the shadow application recorded as started and idling the main
 * looper. The static helpers change process-wide state: route replaces the default ProxySelector
 * until stopServer restores it, and forScreens sets media, AsyncTask and storage shadows.
 */
package com.welvovio.qari.murottal.alquran;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.media.MediaMetadataRetriever;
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
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Runs the app's services under Robolectric as the system would: a bindService of a service
 * connects to its one running instance, and the intents started are delivered, in order, to that
 * instance (an IntentService handles each on a new one), with the local broadcasts in between.
 * For the screens' tests it also routes the stand-in server, and lays out and works their lists.
 */
final class ServiceHost {

	/** The action the screens bind the cache service with. */
	static final String CACHE_START = "com.welvovio.qari.murottal.alquran.AudioCache.action.START";

	/**
	 * Read when the class is first initialized, before any route call, so stopServer restores that
	 * selector.
	 */
	private static final ProxySelector systemProxies = ProxySelector.getDefault();

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Keyed by service class; entries are only ever added, one per class, never removed.
	 */
	private final Map<Class<?>, ServiceController<? extends Service>> running = new HashMap<Class<?>, ServiceController<? extends Service>>();

	/** Makes a bindService(new Intent(action, null, context, cls)) connect to cls's instance. */
	<T extends Service> T bind(Class<T> cls, String action) {
		T service = cls.cast(instance(cls));
		Intent intent = new Intent(action, null, app, cls);
		// onBind is called once, here, on the already created instance, and the binder it returns
		// is what a later bindService with this intent connects to.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, cls), service.onBind(intent));
		return service;
	}

	private Service instance(Class<?> cls) {
		// The first lookup for a class builds and creates its service; later ones, from bind or
		// run, get that same object.
		if (!running.containsKey(cls)) {
			running.put(cls, Robolectric.buildService(cls.asSubclass(Service.class)).create());
		}
		return running.get(cls).get();
	}

	/** Ends the running services, so none of them hears a later test's broadcasts. */
	void destroy() {
		for (ServiceController<? extends Service> service : running.values()) {
			service.destroy();
		}
	}

	/** Delivers the intents started so far, and those they lead to, until none is left. */
	void run() throws Exception {
		// Idling first lets work already posted, for example by a screen's setup or a click, run
		// and start its intents before the queue is read.
		shadowOf(Looper.getMainLooper()).idle();
		// Each pass handles one intent, then idles so what it posted may start more: a click
		// starts A, A starts B; pass one handles A, pass two B.
		for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; shadowOf(Looper.getMainLooper()).idle()) {
			Class<?> cls = Class.forName(intent.getComponent().getClassName());
			if (IntentService.class.isAssignableFrom(cls)) {
				// Each IntentService intent gets a fresh instance taken through onCreate,
				// onHandleIntent and onDestroy, so no state carries between intents.
				Robolectric.buildIntentService(cls.asSubclass(IntentService.class), intent).create().handleIntent().destroy();
			} else {
				// Other services get the intent on their shared instance, with flags 0 and startId
				// 1 every time.
				instance(cls).onStartCommand(intent, 0, 1);
			}
		}
	}

	/**
	 * The tracks and feeds name the stand-in server's port 8089: requests to it go to the test's own
	 * server on a free port (as to a proxy), so tests running side by side don't meet.
	 */
	static void startServer() throws Exception {
		route(new InetSocketAddress("127.0.0.1", StubServer.start(0)));
	}

	/** Sends the requests to port 8089 to the address, as to a proxy. */
	static void route(InetSocketAddress address) {
		final Proxy server = new Proxy(Proxy.Type.HTTP, address);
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

	static void stopServer() {
		ProxySelector.setDefault(systemProxies);
		StubServer.stop();
	}

	/** A host for a screen's services: each media lasts duration ms, AsyncTasks run at once, storage is mounted. */
	static ServiceHost forScreens(int duration) {
		// Every data source, whatever its name, reports duration ms and a preparation delay of 0.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(duration, 0));
		// Work handed to an AsyncTask executor runs on the calling thread before execute returns.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		return new ServiceHost();
	}

	/** The screen's list, measured and laid out so that its rows are there. */
	static RecyclerView list(Activity screen) {
		RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
		// A fixed 480 x 2000 px size; only rows that fit get view holders.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 2000);
		return list;
	}

	static View row(Activity screen, int position) {
		// Precondition: position is among the rows list() laid out; otherwise
		// findViewHolderForAdapterPosition gives null.
		return list(screen).findViewHolderForAdapterPosition(position).itemView;
	}

	static AudioItem item(Activity screen, int position) {
		return ((AudioListAdapter) list(screen).getAdapter()).getItem(position);
	}

	static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	/** The dialog's text, or null while it is hidden. */
	static String text(Dialog dialog, int id) {
		TextView view = (TextView) dialog.findViewById(id);
		return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
	}

	/** The row's context menu, as a long press builds it. */
	static Menu contextMenu(Activity screen, int position) {
		ContextMenuBuilder menu = new ContextMenuBuilder(screen);
		// Fills the menu through the row's context-menu callbacks and then its parents', as a long
		// press does.
		row(screen, position).createContextMenu(menu);
		return menu;
	}

	/** Picks the entry of the group in the row's context menu; false when the menu has none. */
	boolean select(Activity screen, int position, int group) throws Exception {
		Menu menu = contextMenu(screen, position);
		// Only the first entry in the group is picked; trackInfo asks for group Menu.FIRST + 5,
		// which is 6.
		for (int i = 0; i < menu.size(); i++) {
			if (menu.getItem(i).getGroupId() == group) {
				screen.onContextItemSelected(menu.getItem(i));
				run();
				return true;
			}
		}
		return false;
	}

	/** Chooses Track info in the row's context menu; the dialog then shown. */
	Dialog trackInfo(Activity screen, int position) throws Exception {
		// Robolectric prepares a managed dialog only when it creates it: a new one for each lookup
		screen.removeDialog(2);
		assertTrue(select(screen, position, Menu.FIRST + 5));
		return ShadowDialog.getLatestDialog();
	}

	void click(Activity screen, int id) throws Exception {
		screen.findViewById(id).performClick();
		run();
	}

	/** Gives the file at uri the title, artist, album and year tags that MediaMetadataRetriever reads. */
	static void tagFile(String uri, String title, String artist, String album, String year) {
		// Kept per uri string, so only a retriever whose data source is that same uri reads these
		// tags.
		ShadowMediaMetadataRetriever.addMetadata(uri, MediaMetadataRetriever.METADATA_KEY_TITLE, title);
		ShadowMediaMetadataRetriever.addMetadata(uri, MediaMetadataRetriever.METADATA_KEY_ARTIST, artist);
		ShadowMediaMetadataRetriever.addMetadata(uri, MediaMetadataRetriever.METADATA_KEY_ALBUM, album);
		ShadowMediaMetadataRetriever.addMetadata(uri, MediaMetadataRetriever.METADATA_KEY_YEAR, year);
	}
}

package com.welvovio.qari.murottal.alquran;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import java.util.HashMap;
import java.util.Map;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * Runs the app's services under Robolectric as the system would: a bindService of a service
 * connects to its one running instance, and the intents started are delivered, in order, to that
 * instance (an IntentService handles each on a new one), with the local broadcasts in between.
 */
final class ServiceHost {

	private final Application app = RuntimeEnvironment.getApplication();
	private final Map<Class<?>, ServiceController<? extends Service>> running = new HashMap<Class<?>, ServiceController<? extends Service>>();

	/** Makes a bindService(new Intent(action, null, context, cls)) connect to cls's instance. */
	<T extends Service> T bind(Class<T> cls, String action) {
		T service = cls.cast(instance(cls));
		Intent intent = new Intent(action, null, app, cls);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, cls), service.onBind(intent));
		return service;
	}

	private Service instance(Class<?> cls) {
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
		shadowOf(Looper.getMainLooper()).idle();
		for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; shadowOf(Looper.getMainLooper()).idle()) {
			Class<?> cls = Class.forName(intent.getComponent().getClassName());
			if (IntentService.class.isAssignableFrom(cls)) {
				Robolectric.buildIntentService(cls.asSubclass(IntentService.class), intent).create().handleIntent().destroy();
			} else {
				instance(cls).onStartCommand(intent, 0, 1);
			}
		}
	}
}

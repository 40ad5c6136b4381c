/*
 * Runs app services under Robolectric for tests. start builds a service and gives it one start
 * command. runStarted drains the intents the app queued and starts each one, except action-less
 * AudioCacheService intents, which bindCache serves. await and runUntil poll by idling the main
 * looper, for up to 20 seconds. Recorder keeps local broadcasts in a list, and resetBroadcasts
 * clears the LocalBroadcastManager singleton so the next getInstance builds a fresh one.
 */
package com.draderen.seanpauldailyoffical;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * Test helpers: Robolectric only records started services, so these start them as Android would,
 * and record the local broadcasts they answer with.
 */
final class Services {
	private Services() {
	}

	/** LocalBroadcastManager is a static singleton that would outlive the test's application. */
	static void resetBroadcasts() throws ReflectiveOperationException {
		// Nulling the private static field makes the next getInstance build a manager for the
		// current application, so call this before creating any Recorder.
		Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
		instance.setAccessible(true);
		instance.set(null, null);
	}

	static <T extends Service> T start(Class<T> serviceClass, Intent intent) {
		// create runs onCreate first, then startCommand passes flags 0 and start id 1, so every
		// start looks like a first start request.
		return Robolectric.buildService(serviceClass, intent).create().startCommand(0, 1).get();
	}

	/** Starts every service the app asked for, until none is left; Robolectric lists binds too. */
	@SuppressWarnings("unchecked")
	static void runStarted() {
		Application app = RuntimeEnvironment.getApplication();
		idle();
		// Idling after each start runs the work the service posted and queues any services it
		// started in turn; the loop ends when nothing is queued.
		for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; idle()) {
			String name = intent.getComponent().getClassName();
			// An intent that has an action is still started, even for the cache service.
			if (intent.getAction() == null && name.equals(AudioCacheService.class.getName())) {
				continue; // a screen's bind: bindCache answers it
			}
			try {
				start((Class<? extends Service>) Class.forName(name), intent);
			} catch (ClassNotFoundException e) {
				// A component that names no loadable class fails the test here.
				throw new AssertionError(e);
			}
		}
	}

	/** Robolectric binds to nothing by itself: this real AudioCacheService answers the binds. */
	static AudioCacheService bindCache() {
		Application app = RuntimeEnvironment.getApplication();
		AudioCacheService cache = Robolectric.buildService(AudioCacheService.class).create().get();
		// Once registered, every bind to this component gets this one binder from onBind(null).
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioCacheService.class), cache.onBind(null));
		return cache;
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Idles the main looper until the condition holds, as worker threads post to it. */
	static void await(BooleanSupplier condition) {
		// Checking after each idle lets results posted by worker threads be seen; the 5 ms sleep
		// gives those threads time to run.
		long end = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < end) {
			idle();
			if (condition.getAsBoolean()) {
				return;
			}
			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		// fail throws, so await returns normally only once the condition has held.
		fail("timed out");
	}

	/** Runs the services the app starts until the condition holds. */
	static void runUntil(BooleanSupplier condition) {
		await(() -> {
			// Each poll first starts newly queued services, so chains of service starts move
			// forward before the condition is checked.
			runStarted();
			return condition.getAsBoolean();
		});
	}

	/** Records the local broadcasts of the given actions. */
	static final class Recorder extends BroadcastReceiver {
		/**
		 * Copy-on-write lets find iterate while onReceive adds, without a
		 * ConcurrentModificationException.
		 */
		final List<Intent> received = new CopyOnWriteArrayList<>();

		Recorder(String... actions) {
			IntentFilter filter = new IntentFilter();
			for (String action : actions) {
				filter.addAction(action);
			}
			// An IntentFilter matches only if every category of the intent is in the filter, so
			// broadcasts that carry the default category still match.
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			// The receiver is registered from construction on and is never unregistered here.
			LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(this, filter);
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			received.add(intent);
		}

		/** Waits for the first broadcast of the action. */
		Intent await(String action) {
			Services.await(() -> find(action) != null);
			// Finds again because the supplier does not keep its result; this returns the earliest
			// broadcast of that action.
			return find(action);
		}

		Intent find(String action) {
			for (Intent intent : received) {
				if (action.equals(intent.getAction())) {
					return intent;
				}
			}
			return null;
		}
	}
}

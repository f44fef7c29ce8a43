package com.pelvitec.asimov.update.wakelock;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.text.TextUtils;

import com.pelvitec.asimov.update.logging.Logger;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps one reference-counted partial wake lock per target service class name. A service started
 * through this class must pass its intent to releaseServiceWakelock.
 */
class WakeLockManagerImpl implements WakeLockManager {

	private static final Logger log = Logger.getLogger(WakeLockManagerImpl.class);

	private final WakeLockWrapperFactory factory;

	private WakeLockManagerImpl() {
		this(WakeLockWrapperFactoryImpl.getInstance());
	}

	/**
	 * Default constructor.
	 * 
	 * @param factory
	 *            The {@link WakeLockWrapperFactory} to use internally.
	 */
	WakeLockManagerImpl(WakeLockWrapperFactory factory) {
		this.factory = factory;
	}

	/**
	 * The holder class creates the singleton lazily and thread-safely on the first getInstance
	 * call.
	 */
	private static class ManagerHolder {
		public final static WakeLockManagerImpl INSTANCE = new WakeLockManagerImpl();
	}

	/**
	 * Retrieve the {@link WakeLockManager} singleton instance.
	 * 
	 * @return The {@link WakeLockManager} instance
	 */
	static WakeLockManager getInstance() {
		return ManagerHolder.INSTANCE;
	}

	/**
	 * {@inheritDoc}
	 */

	@Override
	public ComponentName startServiceWithWakelock(
			Intent intent,
			Context context) {

		if (intent.getComponent() == null) {
			throw new RuntimeException(
					"Component must be set for wakelocked intents");
		}

		if (intent.getComponent().getClass() == null) {
			throw new RuntimeException(
					"Component class must be set for wakelocked intents");
		}

		final String componentName = intent.getComponent().getClassName();

		// The lock is taken before startService so the device cannot sleep before the service
		// runs.
		acquireWakeLock(componentName, context);

		// The class name travels in the intent so the release finds the same cached wrapper.
		intent.putExtra("__HELD_WAKELOCK__", componentName);

		// A service that is not started never releases the lock, so it is released here.
		ComponentName started = null;
		try {
			started = context.startService(intent);
		} finally {
			if (started == null) {
				releaseWakeLock(componentName, context);
			}
		}
		return started;
	}

	@Override
	public void releaseServiceWakelock(
			Intent intent,
			Context context) {

		final String componentName = intent
				.getStringExtra("__HELD_WAKELOCK__");

		// Intents not started through this manager lack the extra and release nothing.
		if (!TextUtils.isEmpty(componentName)) {
			releaseWakeLock(componentName, context);
		}
	}

	/**
	 * Release a wakelock.
	 * 
	 * @param tag
	 *            A tag value for this wakelock
	 * @param context
	 *            The {@link Context}
	 */
	private void releaseWakeLock(
			String tag,
			Context context) {
		// The application context is passed because the wrapper is cached for the life of the
		// process.
		factory.create(tag, context.getApplicationContext()).release();
	}

	/**
	 * Acquire a wakelock.
	 * 
	 * @param tag
	 *            A tag value for this wakelock
	 * @param context
	 *            The {@link Context}
	 */
	private void acquireWakeLock(
			String tag,
			Context context) {
		factory.create(tag, context.getApplicationContext()).acquire();
	}

	private static class WakeLockWrapperImpl implements WakeLockWrapper {

		private String tag;

		private PowerManager.WakeLock wakeLock;

		private Context context;

		/**
		 * Default private constructor.
		 * 
		 * @param context
		 *            The {@link Context}
		 * @param tag
		 *            A tag value for this wakelock
		 */
		private WakeLockWrapperImpl(Context context,
				String tag) {

			this.context = context;

			// The prefix goes only into the PowerManager tag; the cache key stays the plain class
			// name.
			this.tag = "OCUP." + tag;

			this.wakeLock = null;
		}

		/**
		 * Created on first use. Synchronized so concurrent first calls share one lock.
		 */
		private synchronized PowerManager.WakeLock getWakeLock() {
			if (wakeLock == null) {
				PowerManager pm = (PowerManager) context
						.getSystemService(Context.POWER_SERVICE);
				wakeLock = pm
						.newWakeLock(
								PowerManager.PARTIAL_WAKE_LOCK,
								tag);
				// Each acquire needs a matching release; the lock stays held until the count
				// returns to zero.
				wakeLock.setReferenceCounted(true);
			}

			return wakeLock;
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public void acquire() {
			getWakeLock().acquire();
		}

		/**
		 * {@inheritDoc}
		 */

		@Override
		public void release() {
			try {
				PowerManager.WakeLock lock = getWakeLock();
				// Skips releasing a lock that is not held, which would throw. Surplus releases are
				// therefore ignored.
				if (lock.isHeld()) {
					lock.release();
				}
			} catch (Exception e) {
				log.error("Fail to release wakelock", e);
			}
		}

	}

	static class WakeLockWrapperFactoryImpl
	implements WakeLockWrapperFactory {

		private final ConcurrentHashMap<String, WakeLockWrapper> wrappers = new ConcurrentHashMap<String, WakeLockWrapper>();

		/**
		 * {@inheritDoc}
		 */

		@Override
		public WakeLockWrapper create(
				String tag,
				Context context) {
			// Wrappers are never removed, so acquire and release on one tag always reach the same
			// lock. The context from the first call for a tag is the one kept.
			WakeLockWrapper wrapper = wrappers.get(tag);
			if (wrapper == null) {
				WakeLockWrapper created = new WakeLockWrapperImpl(context, tag);
				wrapper = wrappers.putIfAbsent(tag, created);
				if (wrapper == null) {
					wrapper = created;
				}
			}
			return wrapper;
		}

		public static WakeLockWrapperFactory getInstance() {
			return FactoryHolder.INSTANCE;
		}

		private static class FactoryHolder {
			public final static WakeLockWrapperFactoryImpl INSTANCE = new WakeLockWrapperFactoryImpl();
		}
	}
}

package com.dalvivik.location;

import com.dalvivik.logger.impl.Logger;

import javax.microedition.location.Criteria;
import javax.microedition.location.LocationListener;
import javax.microedition.location.LocationProvider;

public class LocalLocationThread extends Thread {

	protected LocationListener listener;
	protected LocationProvider provider;
	public static final Logger logger = new Logger(LocalLocationThread.class.getName(), 0);
	
	public LocalLocationThread(LocationListener listener) {
		this.listener = listener;
	}
	
	public void run() {
		logger.debug("LocalLocationThread.run()");
		try {
			Criteria criteria = new Criteria();
			criteria.setHorizontalAccuracy(50);
			provider = LocationProvider.getInstance(criteria);
			// Updates come every 5 seconds. The -1 timeout and maximum age ask the provider for
			// its defaults.
			provider.setLocationListener(listener, 5, -1, -1);
		} catch (Exception e) {
			logger.logException("Exception in LocalLocationThread.run():"
					+ e.toString(), e);
		}
	}

	public final void stopListening() {
		// Deregisters on a separate thread so the caller does not block. That thread first waits
		// for run to end, so a provider that run is still obtaining is deregistered too. It does
		// nothing when run never obtained a provider.
		new Thread() {
			public final void run() {
				try {
					LocalLocationThread.this.join();
				} catch (InterruptedException e) {
					// Nothing interrupts this thread.
				}
				if (provider != null) {
					try {
						// A null listener cancels the updates registered in run.
						provider.setLocationListener(null, -1, -1, -1);
						provider = null;
						logger.info("Location listening stopped.");
					} catch (Exception e) {
						logger
								.logException(
										"Exception in LocalLocationThread.stopLocationListener()",
										e);
					}
				}
			}
		}.start();
	}
}

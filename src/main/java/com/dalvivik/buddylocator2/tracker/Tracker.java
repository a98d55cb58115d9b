package com.dalvivik.buddylocator2.tracker;

/**
 * A position source that runs on its own thread until stopped and tells its listeners each
 * position and state. The Bluetooth tracker is also handed the service URL and the reconnect flag.
 */
public abstract class Tracker implements Runnable {
	private TrackerListener[] listeners = new TrackerListener[0];
	protected String url;
	protected Boolean reconnectOnEof;

	public final void setListeners(TrackerListener[] listeners) {
		this.listeners = listeners;
	}

	public final void setUrl(String url) {
		this.url = url;
	}

	public final void setReconnectOnEof(Boolean reconnectOnEof) {
		this.reconnectOnEof = reconnectOnEof;
	}

	public abstract void stop();

	protected final void firePosition(ProviderEvent event) {
		for (int i = 0; i < listeners.length; i++) {
			listeners[i].onProviderEvent(event);
		}
	}

	protected final void fireState(int state) {
		for (int i = 0; i < listeners.length; i++) {
			listeners[i].onProviderStateChanged(state);
		}
	}
}

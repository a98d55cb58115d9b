package net.fenvatro.map;

public interface PlaceListener {
	/**
	 * The locations have been loaded.
	 */
	public void onPlacesLoaded(LocationInfo loader);
	/**
	 * The locations have been updated.
	 */
	public void onPlacesUpdated(LocationInfo loader);
}

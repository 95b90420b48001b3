/*
 * Declares what a store of bookmarked flights offers: lookup, insert, remove, update, listing,
 * reload and listener notification.
 */
package cgn.app.util;

import cgn.app.model.Flight;

import java.util.List;

/**
 * bookmarked flights interface.
 */
public interface BookmarkListener {
	boolean flightExists(Flight flight);
	void insertFlight(Flight flight);
	void removeFlight(Flight flight);
	List<Flight> getFlights();
	void refreshBookmarks();
	void updateFlight(Flight flight);
	void notifyListeners();
}

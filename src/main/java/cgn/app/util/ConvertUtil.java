/*
 * Static helpers that convert between raw strings, dates and model lists for display. They parse
 * integers leniently, flatten country and destination lists to string arrays, filter destinations
 * by country, and turn RFC date strings into compact year-month-day strings.
 */
package cgn.app.util;

import android.util.Log;

import cgn.app.model.Country;
import cgn.app.model.Destination;
import cgn.app.xml.DateTool;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ConvertUtil {
	/**
	 * Returns 0 for any unparseable or null input, so a real 0 cannot be told apart from a
	 * failure.
	 */
	public static int parseInt(String str) {
		int number = 0;
		
		try {
			number = Integer.parseInt(str);
		} catch (Exception e) {}
		
		return number;
	}

	/**
	 * true gives country names and false gives country codes, both in list order; a null list
	 * returns null.
	 */
	public static String[] getCountriesAsStringArray(List<Country> countries, boolean names) {
		if (countries == null) {
			return null;
		}
		String[] countryNames = new String[countries.size()];

		for (int i = 0; i < countries.size(); i++) {
			countryNames[i] = names ? countries.get(i).getName() : countries.get(i).getCountryCode();
		}
		
		return countryNames;
	}
	
	/**
	 * With no selected country, or one with an empty code, returns the given list itself rather
	 * than a copy. Otherwise it builds a new list of destinations whose country matches the code
	 * or is empty. With a "DE" filter, destinations with "DE" or "" pass and one with "FR" does
	 * not.
	 */
	public static ArrayList<Destination> getDestinationByCountry(ArrayList<Destination> allDestinations, Country selectedCountry) {
		ArrayList<Destination> destinations = allDestinations;
		
		if (selectedCountry != null && !"".equals( selectedCountry.getCountryCode())) {
			if (allDestinations == null) {
				return null;
			}

			destinations = new ArrayList<Destination>();

			for (int i = 0; i < allDestinations.size(); i++) {
				Destination d = allDestinations.get(i);
				if (selectedCountry.getCountryCode().equals( d.getCountry()) ||
					"".equals(d.getCountry())) {
					destinations.add(d);
				}
			}
		}
		return destinations;
	}
	
	public static String[] getDestinationsAsStringArray(List<Destination> destinations) {
		if (destinations == null) {
			return null;
		}
		ArrayList<String> list = new ArrayList<String>();
		String[] destinationNames = null;

		for (int i = 0; i < destinations.size(); i++) {
			Destination destination = destinations.get(i);
			list.add(destination.getName());
		}
		
		destinationNames = list.toArray(new String[0]);
		
		return destinationNames;
	}
	
	/**
	 * Logs and returns null when rfcdate cannot be parsed.
	 */
	public static Date getFromRFCDate(String rfcdate) {
		Date date = null;
		
		try {
			date = DateTool.rfcFormat.parse(rfcdate);
		} catch (Exception e) {
			Log.e("CGN", "getTime", e);
		}
		
		return date;
	}
	
	/**
	 * Formats as a four-digit year, two-digit month and two-digit day with no separators; a null
	 * date gives an empty string.
	 */
	public static String getYYYYMMDDDate(Date date) {
		if (date == null) {
			return "";
		}
		return String.format("%1$tY%1$tm%1$td", date);
	}
	
	/**
	 * An unparseable RFC string becomes a null date and so ends as an empty string.
	 */
	public static String getYYYYMMDDDFromRFCDate(String rfcdate) {
		Date date = getFromRFCDate(rfcdate);
		return getYYYYMMDDDate(date);
	}
}

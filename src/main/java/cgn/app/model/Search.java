/*
 * Carries the parameters of one flight search: mode, country code, destination, flight number,
 * date and number of days. These line up with the arguments of CGNClient.doSearch, whose param
 * helper leaves any null argument out of the query, so a field that is never set does not narrow
 * the search. The object survives saved state as a Parcelable.
 */
package cgn.app.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One flight search as the search form sets it; fields left null are not searched for.
 */
public class Search implements Parcelable {
	private String mode;
	private String countrycode;
	private String destination;
	private String flightnumber;
	private String date;
	private String searchdays;

	public Search() {
	}

	public String getMode() {
		return mode;
	}

	public void setMode(String mode) {
		this.mode = mode;
	}

	public String getCountrycode() {
		return countrycode;
	}

	public void setCountrycode(String countrycode) {
		this.countrycode = countrycode;
	}

	public String getDestination() {
		return destination;
	}

	public void setDestination(String destination) {
		this.destination = destination;
	}

	public String getFlightnumber() {
		return flightnumber;
	}

	public void setFlightnumber(String flightnumber) {
		this.flightnumber = flightnumber;
	}

	/**
	 * The day searched, as yyyyMMdd.
	 */
	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public String getSearchdays() {
		return searchdays;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Six strings are written in declaration order, and the Parcel constructor must read them
		// back in the same order. writeString accepts null, so fields that were unset stay null
		// after restoring.
		dest.writeString(mode);
		dest.writeString(countrycode);
		dest.writeString(destination);
		dest.writeString(flightnumber);
		dest.writeString(date);
		dest.writeString(searchdays);
	}

	protected Search(Parcel in) {
		mode = in.readString();
		countrycode = in.readString();
		destination = in.readString();
		flightnumber = in.readString();
		date = in.readString();
		searchdays = in.readString();
	}

	public static final Creator<Search> CREATOR = new Creator<Search>() {
		@Override
		public Search createFromParcel(Parcel in) {
			return new Search(in);
		}

		@Override
		public Search[] newArray(int size) {
			return new Search[size];
		}
	};
}

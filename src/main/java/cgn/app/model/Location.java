/*
 * Describes one place by title, numeric type and coordinates, and carries them through a Parcel
 * for saved state.
 */
package cgn.app.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A terminal (type 1) or car park (type 2) with its coordinates as the feed gives them.
 */
public class Location implements Parcelable {
	private String title;
	private int type;
	/**
	 * Latitude and longitude stay strings as received, so a caller that needs numbers must parse
	 * them and handle text that is not a number.
	 */
	private String lat;
	private String lng;

	public Location() {
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setType(int type) {
		this.type = type;
	}

	public void setLat(String lat) {
		this.lat = lat;
	}

	public void setLng(String lng) {
		this.lng = lng;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(title);
		// The type travels as an int between the title and the coordinate strings, and the
		// constructor reads the values in that same order.
		dest.writeInt(type);
		dest.writeString(lat);
		dest.writeString(lng);
	}

	protected Location(Parcel in) {
		title = in.readString();
		type = in.readInt();
		lat = in.readString();
		lng = in.readString();
	}

	public static final Creator<Location> CREATOR = new Creator<Location>() {
		@Override
		public Location createFromParcel(Parcel in) {
			return new Location(in);
		}

		@Override
		public Location[] newArray(int size) {
			return new Location[size];
		}
	};
}

/*
 * Holds one destination's id, name, country code and two counters, and flattens them into a Parcel
 * so a list of destinations can be kept in saved state.
 */
package cgn.app.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * An airport served from here, with its country code and its numbers of arrivals and departures;
 * an empty id stands for all destinations.
 */
public class Destination implements Parcelable {
	private String id;
	private String name;
	private String country;
	/**
	 * The arrival and departure counts are plain ints, so a count never set parcels as 0.
	 */
	private int arr;
	private int dep;

	public Destination() {
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getCountry() {
		return country;
	}

	public void setCountry(String country) {
		this.country = country;
	}

	public void setArr(int arr) {
		this.arr = arr;
	}

	public void setDep(int dep) {
		this.dep = dep;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Three strings are written, then two ints, and the Parcel constructor reads the same
	 * sequence. Any change in order or type here must be mirrored there, or values shift into the
	 * wrong fields.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(id);
		dest.writeString(name);
		dest.writeString(country);
		dest.writeInt(arr);
		dest.writeInt(dep);
	}

	protected Destination(Parcel in) {
		id = in.readString();
		name = in.readString();
		country = in.readString();
		arr = in.readInt();
		dep = in.readInt();
	}

	public static final Creator<Destination> CREATOR = new Creator<Destination>() {
		@Override
		public Destination createFromParcel(Parcel in) {
			return new Destination(in);
		}

		@Override
		public Destination[] newArray(int size) {
			return new Destination[size];
		}
	};
}

/*
 * Holds a country code and a display name with getters and setters, and packs both strings into a
 * Parcel so they can be restored from saved state.
 */
package cgn.app.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A country of the destination list; an empty code stands for all countries.
 */
public class Country implements Parcelable {
	private String countryCode;
	private String name;

	public Country() {
	}

	public String getCountryCode() {
		return countryCode;
	}

	public void setCountryCode(String countryCode) {
		this.countryCode = countryCode;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * The write order, code then name, must match the read order in the Parcel constructor, or the
	 * two fields swap on restore.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(countryCode);
		dest.writeString(name);
	}

	protected Country(Parcel in) {
		countryCode = in.readString();
		name = in.readString();
	}

	public static final Creator<Country> CREATOR = new Creator<Country>() {
		@Override
		public Country createFromParcel(Parcel in) {
			return new Country(in);
		}

		@Override
		public Country[] newArray(int size) {
			return new Country[size];
		}
	};
}

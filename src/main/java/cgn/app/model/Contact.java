/*
 * Holds the airport contact's name, email, telephone and fax as set by the caller, and flattens
 * them into a Parcel so the object can be kept in a Bundle.
 */
package cgn.app.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The airport's contact from the properties document; kept across a saved instance state.
 */
public class Contact implements Parcelable {
	private String name;
	private String email;
	private String tel;
	private String fax;

	public Contact() {
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public void setTel(String tel) {
		this.tel = tel;
	}

	public void setFax(String fax) {
		this.fax = fax;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * The four strings are written in a fixed order that the Parcel constructor reads back in the
	 * same order, so adding a field means changing both.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(name);
		dest.writeString(email);
		dest.writeString(tel);
		dest.writeString(fax);
	}

	protected Contact(Parcel in) {
		name = in.readString();
		email = in.readString();
		tel = in.readString();
		fax = in.readString();
	}

	public static final Creator<Contact> CREATOR = new Creator<Contact>() {
		@Override
		public Contact createFromParcel(Parcel in) {
			return new Contact(in);
		}

		@Override
		public Contact[] newArray(int size) {
			return new Contact[size];
		}
	};
}

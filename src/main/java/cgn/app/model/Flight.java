/*
 * Holds one flight record as a mutable bean and lets it cross Android component boundaries as a
 * Parcelable. Ordering, equality and hashing use only the parsed Date field. The separate rfcdate
 * string is reparsed through DateTool each time a display date or time is asked for. writeToParcel
 * and the Parcel constructor must list fields in the same order. update copies every field but id
 * from another instance, so an existing object can take fresh data in place.
 */
package cgn.app.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import cgn.app.xml.DateTool;

import java.util.Date;

/**
 * Natural order puts later dates first. Two flights with the same date compare as 0 and are equal,
 * so sorted or hashed collections treat them as one entry whatever their flight numbers.
 */
public class Flight implements Parcelable, Comparable<Flight> {
	private int id;
	private boolean departure;
	private Date date;
	private String flightnumber;
	private String planeType;
	private String destination;
	private String destination_expanded;
	private String status;
	private String mode;
	private String destination_countrycode;
	
	/**
	 * rfcdate and the fields below start as empty strings, while the fields above start as null;
	 * Parcel's writeString and readString carry either value through unchanged.
	 */
	private String rfcdate = "";
	private String expected = "";
	
	private String operating_carrier = "";
	private String operating_carrier_name = "";
	
	
	private String terminal = "";
	private String remark = "";
	private String checkin = "";
	private String boarding = "";
	private String bookinglink = "";
	private String gate = "";
	private String color = "";
	private String fontColor = "";
	
	/* destination image terminal show infos */
	private String terminalCheckin = "";
	private String terminalCheckinShort = "";
	private String terminalGate = "";
	private String terminalGateShort = "";
	
	public String getTerminalCheckin() {
		return terminalCheckin;
	}

	public void setTerminalCheckin(String terminalCheckin) {
		this.terminalCheckin = terminalCheckin;
	}

	public String getTerminalCheckinShort() {
		return terminalCheckinShort;
	}

	public void setTerminalCheckinShort(String terminalCheckinShort) {
		this.terminalCheckinShort = terminalCheckinShort;
	}

	public String getTerminalGate() {
		return terminalGate;
	}

	public void setTerminalGate(String terminalGate) {
		this.terminalGate = terminalGate;
	}

	public String getTerminalGateShort() {
		return terminalGateShort;
	}

	public void setTerminalGateShort(String terminalGateShort) {
		this.terminalGateShort = terminalGateShort;
	}

	public String getColor() {
		return color;
	}

	public void setColor(String color) {
		this.color = color;
	}

	public String getFontColor() {
		return fontColor;
	}

	public void setFontColor(String fontColor) {
		this.fontColor = fontColor;
	}
	
	public String getGate() {
		return gate;
	}

	public void setGate(String gate) {
		this.gate = gate;
	}
	
	/**
	 * Parses rfcdate, not the date field, on each call and reformats it with
	 * DateTool.airportFormat. Any exception during parsing or formatting is logged and replaced by
	 * "NA[" plus the current moment in the same format plus "]". Callers get a string rather than
	 * an exception for a bad rfcdate and can spot the fallback only by that prefix.
	 */
	public String getDateFormatted() {
		String dateFormatted = "";
		
		try {
			Date d = DateTool.rfcFormat.parse(rfcdate);
			dateFormatted = DateTool.airportFormat.format(d);
		} catch (Exception e) {
			Log.e("CGN", "getDateFormatted", e);
			dateFormatted = "NA["+DateTool.airportFormat.format(new Date())+"]";
		}
		
		return dateFormatted;
	}

	/**
	 * Same parse-and-fallback path as getDateFormatted, but formats with DateTool.timeFormat, so a
	 * bad rfcdate yields NA[...] around the current time.
	 */
	public String getTimeFormatted() {
		String timeFormatted = "";
		
		try {
			Date d = DateTool.rfcFormat.parse(rfcdate);
			timeFormatted = DateTool.timeFormat.format(d);
		} catch (Exception e) {
			Log.e("CGN", "getTimeFormatted", e);
			timeFormatted = "NA["+DateTool.timeFormat.format(new Date())+"]";
		}
		
		return timeFormatted;
	}
	
	public String getStatus() {
		return status;
	}

	public String getDestination() {
		return destination;
	}
	
	public Flight() {
		
	}

	/**
	 * Overwrites every field except id with the other flight's values, so an object already held
	 * elsewhere keeps its id while showing new data. The Date reference is shared, not copied, and
	 * a null argument throws NullPointerException.
	 */
	public void update(Flight flight) {
		this.departure = flight.departure;
		this.date = flight.date;
		this.flightnumber = flight.flightnumber;
		this.planeType = flight.planeType;
		this.destination = flight.destination;
		this.destination_expanded = flight.destination_expanded;
		this.status = flight.status;
		this.mode = flight.mode;
		this.destination_countrycode = flight.destination_countrycode;
		this.rfcdate = flight.rfcdate;
		this.expected = flight.expected;
		
		this.operating_carrier = flight.operating_carrier;
		this.operating_carrier_name = flight.operating_carrier_name;
		
		this.terminal = flight.terminal;
		this.remark = flight.remark;
		this.checkin = flight.checkin;
		this.boarding = flight.boarding;
		this.bookinglink = flight.bookinglink;
		this.gate = flight.gate;
		this.color = flight.color;
		this.fontColor = flight.fontColor;
		
		this.terminalCheckin = flight.terminalCheckin;
		this.terminalCheckinShort = flight.terminalCheckinShort;
		this.terminalGate = flight.terminalGate;
		this.terminalGateShort = flight.terminalGateShort;
	}

	/**
	 * Compares the other flight's date to this one's, reversing the usual order. If this flight is
	 * earlier the result is positive, so an ascending sort lists the latest flight first. A null
	 * argument returns 1; a null date on either side throws NullPointerException.
	 */
	@Override
	public int compareTo(Flight another) {
		if (another == null) {
			return 1;
		}
		return another.date.compareTo(this.date);
	}
	
	/**
	 * Hashes only the date to stay consistent with equals: the result is 31 * 1 plus the date's
	 * hash, or just 31 when the date is null.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((date == null) ? 0 : date.hashCode());
		return result;
	}
	
	/**
	 * Two flights are equal when they are the same class and their dates are both null or equal;
	 * every other field is ignored.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		Flight other = (Flight) obj;
		if (date == null) {
			if (other.date != null)
				return false;
		} else if (!date.equals(other.date))
			return false;
		return true;
	}

	@Override
	public String toString() {
		return "Flight [date=" + date + "]";
	}

	public Date getDate() {
		return date;
	}

	public void setDate(Date date) {
		this.date = date;
	}

	public String getFlightnumber() {
		return flightnumber;
	}

	public void setFlightnumber(String flightnumber) {
		this.flightnumber = flightnumber;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getDestination_expanded() {
		return destination_expanded;
	}

	public void setDestination_expanded(String destination_expanded) {
		this.destination_expanded = destination_expanded;
	}

	public void setDestination(String destination) {
		this.destination = destination;
	}

	public String getMode() {
		return mode;
	}

	/**
	 * Also sets departure: "D" or "d" marks a departure, and any other value an arrival. A null
	 * mode is stored first and then throws NullPointerException, leaving departure unchanged.
	 */
	public void setMode(String mode) {
		this.mode = mode;
		setDeparture(this.mode.equalsIgnoreCase("D"));
	}

	public boolean isDeparture() {
		return departure;
	}

	public void setDeparture(boolean departure) {
		this.departure = departure;
	}

	/**
	 * @return the rfcdate
	 */
	public String getRfcdate() {
		return rfcdate;
	}

	/**
	 * @param rfcdate the rfcdate to set
	 */
	public void setRfcdate(String rfcdate) {
		this.rfcdate = rfcdate;
	}

	/**
	 * @return the expected
	 */
	public String getExpected() {
		return expected;
	}

	/**
	 * @param expected the expected to set
	 */
	public void setExpected(String expected) {
		this.expected = expected;
	}

	/**
	 * @return the operating_carrier
	 */
	public String getOperating_carrier() {
		return operating_carrier;
	}

	/**
	 * @param operating_carrier the operating_carrier to set
	 */
	public void setOperating_carrier(String operating_carrier) {
		this.operating_carrier = operating_carrier;
	}

	/**
	 * @return the operating_carrier_name
	 */
	public String getOperating_carrier_name() {
		return operating_carrier_name;
	}

	/**
	 * @param operating_carrier_name the operating_carrier_name to set
	 */
	public void setOperating_carrier_name(String operating_carrier_name) {
		this.operating_carrier_name = operating_carrier_name;
	}

	/**
	 * @return the terminal
	 */
	public String getTerminal() {
		return terminal;
	}

	/**
	 * @param terminal the terminal to set
	 */
	public void setTerminal(String terminal) {
		this.terminal = terminal;
	}

	/**
	 * @return the remark
	 */
	public String getRemark() {
		return remark;
	}

	/**
	 * @param remark the remark to set
	 */
	public void setRemark(String remark) {
		this.remark = remark;
	}

	/**
	 * @return the checkin
	 */
	public String getCheckin() {
		return checkin;
	}

	/**
	 * @param checkin the checkin to set
	 */
	public void setCheckin(String checkin) {
		this.checkin = checkin;
	}

	/**
	 * @return the boarding
	 */
	public String getBoarding() {
		return boarding;
	}

	/**
	 * @param boarding the boarding to set
	 */
	public void setBoarding(String boarding) {
		this.boarding = boarding;
	}

	/**
	 * @return the bookinglink
	 */
	public String getBookinglink() {
		return bookinglink;
	}

	/**
	 * @param bookinglink the bookinglink to set
	 */
	public void setBookinglink(String bookinglink) {
		this.bookinglink = bookinglink;
	}

	/**
	 * @return the destination_countrycode
	 */
	public String getDestination_countrycode() {
		return destination_countrycode;
	}

	/**
	 * @param destination_countrycode the destination_countrycode to set
	 */
	public void setDestination_countrycode(String destination_countrycode) {
		this.destination_countrycode = destination_countrycode;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	/**
	 * sets plane type.
	 * @param planeType
	 */
	public void setPlaneType(String planeType) {
		this.planeType = planeType;
	}

	/**
	 * returns the planeType
	 * @return planeType
	 */
	public String getPlaneType() {
		return planeType;
	}

	/**
	 * The parcel holds no file descriptors, so no content flags are reported.
	 */
	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Writes fields in a fixed order that the Parcel constructor reads back one for one. Adding,
	 * removing or reordering a field here without the same change there shifts every later value.
	 * departure is written as one byte, 1 or 0.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(id);
		dest.writeByte((byte) (departure ? 1 : 0));
		// A null date is written as -1 milliseconds so the reader can restore null.
		dest.writeLong(date != null ? date.getTime() : -1L);
		dest.writeString(flightnumber);
		dest.writeString(planeType);
		dest.writeString(destination);
		dest.writeString(destination_expanded);
		dest.writeString(status);
		dest.writeString(mode);
		dest.writeString(destination_countrycode);
		dest.writeString(rfcdate);
		dest.writeString(expected);
		dest.writeString(operating_carrier);
		dest.writeString(operating_carrier_name);
		dest.writeString(terminal);
		dest.writeString(remark);
		dest.writeString(checkin);
		dest.writeString(boarding);
		dest.writeString(bookinglink);
		dest.writeString(gate);
		dest.writeString(color);
		dest.writeString(fontColor);
		dest.writeString(terminalCheckin);
		dest.writeString(terminalCheckinShort);
		dest.writeString(terminalGate);
		dest.writeString(terminalGateShort);
		
	}
	
	/**
	 * Rebuilds a Flight by reading the parcel in exactly the order writeToParcel used; string
	 * fields come back null where they were null when written.
	 */
	protected Flight(Parcel in) {
		id = in.readInt();
		departure = in.readByte() != 0;
		long tmpDate = in.readLong();
		// -1 maps back to a null date; any other value becomes a new Date at that count of epoch
		// milliseconds.
		date = tmpDate == -1 ? null : new Date(tmpDate);
		flightnumber = in.readString();
		planeType = in.readString();
		destination = in.readString();
		destination_expanded = in.readString();
		status = in.readString();
		mode = in.readString();
		destination_countrycode =in.readString();
		rfcdate = in.readString();
		expected = in.readString();
		operating_carrier = in.readString();
		operating_carrier_name = in.readString();
		terminal = in.readString();
		remark = in.readString();
		checkin = in.readString();
		boarding = in.readString();
		bookinglink = in.readString();
		gate = in.readString();
		color = in.readString();
		fontColor = in.readString();
		terminalCheckin = in.readString();
		terminalCheckinShort = in.readString();
		terminalGate = in.readString();
		terminalGateShort = in.readString();
	  }
	
	/**
	 * Android's Parcelable contract requires this public static CREATOR to rebuild Flight objects,
	 * and arrays of them, from a parcel.
	 */
	public static final Creator<Flight> CREATOR = new Creator<Flight>() {
        @Override
        public Flight createFromParcel(Parcel in) {
            return new Flight(in);
        }

        @Override
        public Flight[] newArray(int size) {
            return new Flight[size];
        }
    };
}

/*
 * Parses a flight schedule XML document rooted at "schedule" into Flight objects plus paging data.
 * The flights element's attributes supply count, nextpage and direction; each flight element
 * starts a new Flight from its nr and flightmode attributes, the text of its child elements fills
 * the remaining fields, and the flight's end appends it to flightList. currentFlight carries the
 * flight being built between callbacks. flightList is emptied at every parse, but count, nextpage,
 * direction and the waiting-time text keep their earlier values when a new document lacks the
 * elements that set them.
 */
package cgn.app.xml;

import android.sax.Element;
import android.sax.EndElementListener;
import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.sax.StartElementListener;
import android.util.Xml;

import cgn.app.model.Flight;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class FlightSearchParser {

	private Flight currentFlight;
	private List<Flight> flightList = new ArrayList<Flight>();

	private int count;
	private boolean nextpage;
	private String direction;
	private String HTMLWaitingtime;

	public void parse(String xml) {
		RootElement root = new RootElement("schedule");
		Element flights = root.getChild("flights");
		Element waitingtime = root.getChild("waitingtime");
		Element flight = flights.getChild("flight");

		flights.setStartElementListener(new StartElementListener() {

			@Override
			public void start(Attributes attributes) {
				// Integer.parseInt throws NumberFormatException when count is absent (null) or not
				// numeric; that is not a SAXException, so the catch in parse does not handle it.
				count = Integer.parseInt(attributes.getValue("", "count"));
				// Boolean.valueOf yields true only for "true" in any letter case; a missing
				// attribute (null) or any other text gives false.
				nextpage = Boolean.valueOf(attributes.getValue("", "nextpage"));
				direction = attributes.getValue("", "direction");

			}
		});

		if (waitingtime != null) {
			waitingtime.setEndTextElementListener(new EndTextElementListener() {

				@Override
				public void end(String body) {
					HTMLWaitingtime = body;
				}
			});
		}

		flight.setEndElementListener(new EndElementListener() {

			@Override
			public void end() {
				flightList.add(currentFlight);

			}
		});

		// Registering this after the end listener does not change callback order: the start still
		// fires first and replaces currentFlight, so every child listener below writes into the
		// flight now being parsed.
		flight.setStartElementListener(new StartElementListener() {

			@Override
			public void start(Attributes attributes) {
				currentFlight = new Flight();
				currentFlight.setFlightnumber(attributes.getValue("", "nr"));
				currentFlight.setMode(attributes.getValue("", "flightmode"));
			}
		});

		// A flightnumber child ends after the start callback read the nr attribute, so its text
		// overwrites that value; nr="A" with <flightnumber>B</flightnumber> leaves the flight
		// number B.
		flight.getChild("flightnumber").setEndTextElementListener(
				new EndTextElementListener() {

					@Override
					public void end(String body) {
						currentFlight
								.setFlightnumber(body);
					}
				});

		flight.getChild("plane_type").setEndTextElementListener(
				new EndTextElementListener() {

					@Override
					public void end(String body) {
						currentFlight
								.setPlaneType(body);
					}
				});

		flight.getChild("destination").setEndTextElementListener(
				new EndTextElementListener() {

					@Override
					public void end(String body) {
						currentFlight.setDestination(body);
					}
				});
		flight.getChild("destination_expanded")
				.setEndTextElementListener(new EndTextElementListener() {

					@Override
					public void end(String body) {
						currentFlight.setDestination_expanded(body);
					}
				});
		flight.getChild("destination_countrycode").setEndTextElementListener(
				new EndTextElementListener() {

					@Override
					public void end(String body) {
						currentFlight.setDestination_countrycode(body);
					}
				});
		flight.getChild("rfcdate").setEndTextElementListener(
				new EndTextElementListener() {

					@Override
					public void end(String body) {
						currentFlight.setRfcdate(body);
					}
				});
		flight.getChild("expected").setEndTextElementListener(
				new EndTextElementListener() {

					@Override
					public void end(String body) {
						currentFlight.setExpected(body);
					}
				});
		flight.getChild("operating_carrier").setEndTextElementListener(
				new EndTextElementListener() {

					@Override
					public void end(String body) {
						currentFlight.setOperating_carrier(body);
					}
				});
		flight.getChild("operating_carrier_name").setEndTextElementListener(
				new EndTextElementListener() {

					@Override
					public void end(String body) {
						currentFlight
								.setOperating_carrier_name(body);
					}
				});
		flight.getChild("terminal").setEndTextElementListener(
				new EndTextElementListener() {

					@Override
					public void end(String body) {
						currentFlight.setTerminal(body);
					}
				});
		flight.getChild("terminal_checkin").setEndTextElementListener(
				new EndTextElementListener() {

					@Override
					public void end(String body) {
						currentFlight.setTerminalCheckin(body);
					}
				});

		flight.getChild("terminal_checkin_short").setEndTextElementListener(
				new EndTextElementListener() {

					@Override
					public void end(String body) {
						currentFlight
								.setTerminalCheckinShort(body);
					}
				});

		flight.getChild("terminal_gate").setEndTextElementListener(
				new EndTextElementListener() {

					@Override
					public void end(String body) {
						currentFlight.setTerminalGate(body);
					}
				});

		flight.getChild("terminal_gate_short").setEndTextElementListener(
				new EndTextElementListener() {

					@Override
					public void end(String body) {
						currentFlight
								.setTerminalGateShort(body);
					}
				});

		flight.getChild("color").setEndTextElementListener(
				new EndTextElementListener() {

					@Override
					public void end(String body) {
						// A "#" is put in front of the element text, so a body of FF0000 is stored
						// as #FF0000; fontcolor below is handled the same way.
						currentFlight.setColor("#" + body);
					}
				});

		flight.getChild("fontcolor").setEndTextElementListener(
				new EndTextElementListener() {

					@Override
					public void end(String body) {
						currentFlight.setFontColor("#" + body);
					}
				});

		flight.getChild("remark").setEndTextElementListener(
				new EndTextElementListener() {

					@Override
					public void end(String body) {
						currentFlight.setRemark(body);
					}
				});

		flight.getChild("gate").setEndTextElementListener(
				new EndTextElementListener() {

					@Override
					public void end(String body) {
						currentFlight.setGate(body);
					}
				});

		flight.getChild("checkin").setEndTextElementListener(
				new EndTextElementListener() {

					@Override
					public void end(String body) {
						currentFlight.setCheckin(body);
					}
				});

		flight.getChild("status").setEndTextElementListener(
				new EndTextElementListener() {

					@Override
					public void end(String body) {
						currentFlight.setStatus(body);
					}
				});

		flight.getChild("boarding").setEndTextElementListener(
				new EndTextElementListener() {

					@Override
					public void end(String body) {
						currentFlight.setBoarding(body);
					}
				});

		flight.getChild("bookinglink").setEndTextElementListener(
				new EndTextElementListener() {

					@Override
					public void end(String body) {
						currentFlight.setBookinglink(body);
					}
				});

		try {
			// Emptying the list first keeps flights from a previous call out of this result;
			// because getFlightList returns this same object, any list a caller obtained earlier
			// is emptied too.
			flightList.clear();
			// A SAXException ends parsing silently; flights completed before the error stay in
			// flightList.
			Xml.parse(xml, root.getContentHandler());
		} catch (SAXException e) {
		}
	}

	/**
	 * Returns the live field, not a copy, so the next parse clears and refills the same list.
	 */
	public List<Flight> getFlightList() {

		return flightList;
	}

	public int getCount() {
		return count;
	}

	/**
	 * False unless the last parsed flights element carried nextpage="true".
	 */
	public boolean isNextpage() {
		return nextpage;
	}

	public String getDirection() {
		return direction;
	}
}

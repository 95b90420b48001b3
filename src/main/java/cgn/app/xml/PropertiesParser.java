/*
 * Reads a "properties" XML document into a contact, a news ticker, terminal and parking map URLs,
 * a picture text and a list of geographic locations. parse registers text listeners for the
 * single-value elements, then helper methods wire the contact and ticker subtrees and, through two
 * calls, the terminal and car-park entries under geo. Contact and ticker are created when their
 * start tag is seen and filled by their children; each location is created on its start, filled
 * from name, lat and lng, given a type and appended at its end. A SAX error is logged and ends
 * parsing, and locationList is never cleared, so repeated parses append.
 */
package cgn.app.xml;

import android.sax.Element;
import android.sax.EndElementListener;
import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.sax.StartElementListener;
import android.util.Log;
import android.util.Xml;

import cgn.app.model.Contact;
import cgn.app.model.Location;
import cgn.app.model.Ticker;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class PropertiesParser {

	private Contact contact;
	private Ticker ticker;
	private ArrayList<Location> locationList = new ArrayList<Location>();
	private Location currentLocation;
	private String parkingMapUrl;
	private String terminalMapUrl;
	private String picofday;
	public String getParkingMapUrl() {
		return parkingMapUrl;
	}

	public String getTerminalMapUrl() {
		return terminalMapUrl;
	}

	public void parse(String xml) {
		RootElement root = new RootElement("properties");
		Element locations = root.getChild("geo");
		Element contactElement = root.getChild("contact");
		Element pic = root.getChild("picofday");
		Element tmap = root.getChild("terminalmap");
		Element pmap = root.getChild("parkingmap");
		Element tickerElement = root.getChild("ticker");
		pic.setEndTextElementListener(new EndTextElementListener() {

			@Override
			public void end(String body) {
				picofday = body;
			}
		});
		tmap.setEndTextElementListener(new EndTextElementListener() {

			@Override
			public void end(String body) {
				terminalMapUrl = body;
			}
		});
		pmap.setEndTextElementListener(new EndTextElementListener() {

			@Override
			public void end(String body) {
				parkingMapUrl = body;
			}
		});

		// Both helpers capture the fields contact and ticker, so these stay null when the document
		// has no contact or ticker element.
		setElementListenerContact(contactElement);
		setElementListenerTicker(tickerElement);
		// Both calls wire different paths under the same geo element, geo/terminals/terminal and
		// geo/carparks/carpark, so terminals and car parks land in one shared locationList in
		// document order.
		setElementListener("terminals", "terminal", locations);
		setElementListener("carparks", "carpark", locations);

		try {
			Xml.parse(xml, root.getContentHandler());
		} catch (SAXException e) {
			// Unlike the other parsers, a parse error is logged under the tag CGN with its stack
			// trace before returning.
			Log.e("CGN", e.toString(), e);
		}
	}

	/**
	 * Creates a Contact when the contact tag starts and fills name, email, tel and fax from the
	 * text of the matching children; a child missing from the document leaves that field unset.
	 */
	private void setElementListenerContact(Element contactElement) {

		contactElement.setStartElementListener(new StartElementListener() {

			@Override
			public void start(Attributes attributes) {
				contact = new Contact();

			}
		});
		final Element name = contactElement.getChild("name");
		name.setEndTextElementListener(new EndTextElementListener() {

			@Override
			public void end(String body) {
				// Relies on the contact start listener having run first, which holds because name
				// is nested inside contact.
				contact.setName(body);
			}
		});

		final Element email = contactElement.getChild("email");
		email.setEndTextElementListener(new EndTextElementListener() {

			@Override
			public void end(String body) {
				contact.setEmail(body);
			}
		});

		final Element tel = contactElement.getChild("tel");
		tel.setEndTextElementListener(new EndTextElementListener() {

			@Override
			public void end(String body) {
				contact.setTel(body);
			}
		});

		final Element fax = contactElement.getChild("fax");
		fax.setEndTextElementListener(new EndTextElementListener() {

			@Override
			public void end(String body) {
				contact.setFax(body);
			}
		});

		contactElement.setEndElementListener(new EndElementListener() {

			@Override
			public void end() {

			}
		});
	}

	/**
	 * Creates a Ticker on its start tag and copies the background, color, news and url child text
	 * into it unchanged, without the "#" prefix the flight parser adds to colors.
	 */
	private void setElementListenerTicker(Element tickerElement) {

		tickerElement.setStartElementListener(new StartElementListener() {

			@Override
			public void start(Attributes attributes) {
				ticker = new Ticker();

			}
		});
		final Element background = tickerElement.getChild("background");
		background.setEndTextElementListener(new EndTextElementListener() {

			@Override
			public void end(String body) {
				ticker.setBackground(body);
			}
		});

		final Element color = tickerElement.getChild("color");
		color.setEndTextElementListener(new EndTextElementListener() {

			@Override
			public void end(String body) {
				ticker.setColor(body);
			}
		});

		final Element news = tickerElement.getChild("news");
		news.setEndTextElementListener(new EndTextElementListener() {

			@Override
			public void end(String body) {
				ticker.setNews(body);
			}
		});

		final Element url = tickerElement.getChild("url");
		url.setEndTextElementListener(new EndTextElementListener() {

			@Override
			public void end(String body) {
				ticker.setUrl(body);
			}
		});

		tickerElement.setEndElementListener(new EndElementListener() {

			@Override
			public void end() {

			}
		});

	}

	/**
	 * Wires the listeners for locations at the path locations/levelOne/levelTwo; levelTwo is read
	 * later inside the end listener to pick the location type.
	 */
	private void setElementListener(String levelOne, String levelTwo,
			Element locations) {
		Element locationsElement = locations.getChild(levelOne);
		Element locationElement = locationsElement.getChild(levelTwo);

		locationElement.setStartElementListener(new StartElementListener() {

			@Override
			public void start(Attributes attributes) {
				// Terminal and car-park paths share currentLocation; each start replaces it, so
				// the child listeners below fill only the location being parsed.
				currentLocation = new Location();

			}
		});

		locationElement.setEndElementListener(new EndElementListener() {

			@Override
			public void end() {
				// The type is set only when a name element supplied a title: a terminal with a
				// name gets 1 and a carpark with a name gets 2, while an entry without a name
				// keeps Location's default type but is still added.
				if (currentLocation.getTitle() != null) {
					// terminal elements are terminals (1), the rest car parks (2)
					if ("terminal".equals(levelTwo)) {
						currentLocation.setType(1);
					} else {
						currentLocation.setType(2);
					}
				}
				locationList.add(currentLocation);
			}
		});

		Element name = locationElement.getChild("name");
		name.setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				currentLocation.setTitle(body);
			}
		});

		Element lat = locationElement.getChild("lat");
		lat.setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				// Latitude and longitude are stored as the raw element text, with no numeric
				// conversion here.
				currentLocation.setLat(body);
			}
		});

		Element lng = locationElement.getChild("lng");
		lng.setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				currentLocation.setLng(body);
			}
		});

	}

	/**
	 * Null if the last parsed document had no contact element.
	 */
	public Contact getContact() {
		return contact;
	}

	/**
	 * Returns the live list, which keeps growing across repeated parse calls on the same instance.
	 */
	public ArrayList<Location> getLocationList() {
		return locationList;
	}

}

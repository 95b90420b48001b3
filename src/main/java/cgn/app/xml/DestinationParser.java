/*
 * Turns an "airport" XML document into a list of countries and a list of destinations using
 * Android SAX element callbacks. parse wires three listeners per record type: the start listener
 * creates a fresh object from the element's attributes, the end-text listener sets its name from
 * the element's text, and the end listener appends it to its list. currentCountry and
 * currentDestination carry the object being built between those callbacks. The lists are never
 * cleared, so calling parse again on the same instance appends to earlier results, and the getters
 * return these same live lists.
 */
package cgn.app.xml;

import android.sax.Element;
import android.sax.EndElementListener;
import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.sax.StartElementListener;
import android.util.Xml;

import cgn.app.model.Country;
import cgn.app.model.Destination;
import cgn.app.util.ConvertUtil;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class DestinationParser {

	private ArrayList<Country> countryList = new ArrayList<Country>();
	private ArrayList<Destination> destinationList = new ArrayList<Destination>();

	private Country currentCountry;
	private Destination currentDestination;

	public void parse(String xml) {
		RootElement root = new RootElement("airport");

		Element countries = root.getChild("countries");
		Element country = countries.getChild("country");

		country.setStartElementListener(new StartElementListener() {

			@Override
			public void start(Attributes attributes) {

				currentCountry = new Country();
				// getValue("", "id") looks the attribute up with an empty namespace URI, which
				// matches unqualified attributes; an absent id yields null.
				currentCountry.setCountryCode(attributes.getValue("", "id"));

			}
		});

		country.setEndTextElementListener(new EndTextElementListener() {

			@Override
			public void end(String body) {
				// body is the text content of the country element, so the country's display name
				// is its element text, e.g. <country id="DE">Germany</country> gives code DE and
				// name Germany.
				currentCountry.setName(body);

			}
		});

		country.setEndElementListener(new EndElementListener() {

			@Override
			public void end() {

				countryList.add(currentCountry);

			}
		});

		Element destinations = root.getChild("destinations");
		Element destination = destinations.getChild("destination");

		destination.setStartElementListener(new StartElementListener() {

			@Override
			public void start(Attributes attributes) {

				currentDestination = new Destination();
				currentDestination.setId(attributes.getValue("", "id"));
				// An absent arr or dep attribute makes getValue return null, which is passed
				// unchanged to ConvertUtil.parseInt.
				currentDestination.setArr(ConvertUtil.parseInt(attributes
						.getValue("", "arr")));
				currentDestination.setDep(ConvertUtil.parseInt(attributes
						.getValue("", "dep")));
				currentDestination
						.setCountry(attributes.getValue("", "country"));

			}
		});

		destination.setEndTextElementListener(new EndTextElementListener() {

			@Override
			public void end(String body) {
				currentDestination.setName(body);

			}
		});

		destination.setEndElementListener(new EndElementListener() {

			@Override
			public void end() {

				// Runs after the start and end-text callbacks for this element, so the destination
				// is added with its attributes and name already set.
				destinationList.add(currentDestination);

			}
		});

		try {
			// Xml.parse fires the listeners above in document order; a SAXException stops parsing
			// silently and keeps whatever records were already added.
			Xml.parse(xml, root.getContentHandler());
		} catch (SAXException e) {
		}
	}

	public ArrayList<Destination> getDestinationList() {
		return destinationList;
	}

	public ArrayList<Country> getCountryList() {
		return countryList;
	}

}

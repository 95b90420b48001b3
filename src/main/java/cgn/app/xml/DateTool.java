/*
 * Holds shared date formatters that parse and print US-locale text; the static block pins the
 * RFC-style and airport formats to the CET zone, while timeFormat keeps the JVM default zone.
 */
package cgn.app.xml;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

public class DateTool {
	public final static Locale LOCALE_US = Locale.US;
	public final static TimeZone CET_ZONE = TimeZone.getTimeZone("CET");
	
	public final static SimpleDateFormat rfcFormat = new SimpleDateFormat(
			"EEE, dd MMM yyyy HH:mm:ss", LOCALE_US);
	public final static SimpleDateFormat airportFormat = new SimpleDateFormat(
			"dd.MM.yyyy HH:mm", LOCALE_US);
	public final static SimpleDateFormat timeFormat = new SimpleDateFormat(
			"HH:mm", LOCALE_US);
	
	static {
		rfcFormat.setTimeZone(CET_ZONE);
		airportFormat.setTimeZone(CET_ZONE);
	}
}

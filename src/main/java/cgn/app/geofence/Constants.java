package cgn.app.geofence;

import com.google.android.gms.maps.model.LatLng;

import java.util.HashMap;
import java.util.Map;

/**
 * The landmarks around the airport whose geofences the app registers, keyed by request id.
 */
public final class Constants {

	public static final Map<String, LatLng> CGN_AREA_LANDMARKS = new HashMap<String, LatLng>();

	static {
		CGN_AREA_LANDMARKS.put("AIRPORT", new LatLng(50.8659, 7.1427));
		CGN_AREA_LANDMARKS.put("TERMINAL_1", new LatLng(50.8785, 7.1224));
		CGN_AREA_LANDMARKS.put("TERMINAL_2", new LatLng(50.8772, 7.1195));
	}

	private Constants() {
	}
}

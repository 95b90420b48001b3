/*
 * Turns JSON text into app data: image names from the "props" object, geofence texts from "geo",
 * and a Ticker from "ticker". Each method parses the whole string on its own and reads only the
 * keys it knows. On malformed JSON it logs the error and returns what it has so far: an empty map,
 * or null for the ticker.
 */
package cgn.app.json;

import android.util.Log;

import cgn.app.model.Ticker;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class JSONParser {
	/**
	 * Collects up to six entries, three from props.header_flight and three from
	 * props.terminal_map. A group's keys are present only when its parent object exists. A present
	 * parent with a missing child key still stores an empty string, because optString returns ""
	 * for absent keys.
	 */
	public Map<String, String> parseProperties(String json) {
		Map<String, String> images = new HashMap<String, String>();
		
		try {
			JSONObject jObject = new JSONObject(json);
			if (jObject != null) {
				JSONObject props = jObject.optJSONObject("props");
				if (props != null) {
					JSONObject headerFlight = props.optJSONObject("header_flight");
					
					if (headerFlight != null) {
						images.put("headerimg", headerFlight.optString("headerimg"));
						images.put("headerimg2x", headerFlight.optString("headerimg2x"));
						images.put("headerimg3x", headerFlight.optString("headerimg3x"));
					}
					
					JSONObject terminalMap = props.optJSONObject("terminal_map");
					if (terminalMap != null) {
						// The terminal map uses the same headerimg key names in the JSON as the
						// header, but is stored under terminalmap keys so both image sets can
						// share one map.
						images.put("terminalmap", terminalMap.optString("headerimg"));
						images.put("terminalmap2x", terminalMap.optString("headerimg2x"));
						images.put("terminalmap3x", terminalMap.optString("headerimg3x"));
					}
				}
			}
		} catch (JSONException e) {
			 Log.v("CGN", "Error"+ e.getMessage());
		}
		
		return images;
	}
	
	/**
	 * Returns all three of title, text and url from the geo object, or none of them; absent keys
	 * inside geo map to empty strings.
	 */
	public Map<String,String> parseGeofence(String json) {
		Map<String, String> geo = new HashMap<String, String>();
		
		try {
			JSONObject jObject = new JSONObject(json);
			if (jObject != null) {
				JSONObject geoData = jObject.optJSONObject("geo");
				
				if (geoData != null) {
					geo.put("title", geoData.optString("title"));
					geo.put("text", geoData.optString("text"));
					geo.put("url", geoData.optString("url"));
				}
			}
		} catch (JSONException e) {
			 Log.v("CGN", "Error"+ e.getMessage());
		}
		
		return geo;
	}
	
	/**
	 * Returns null both when the JSON is malformed and when it has no ticker object, so callers
	 * must check for null. A ticker that is present is always marked active.
	 */
	public Ticker parseTicker(String json) {
		Ticker ticker = null;
		
		try {
			JSONObject jObject = new JSONObject(json);
			if (jObject != null) {
				JSONObject props = jObject.optJSONObject("ticker");
				
				if (props != null) {
					ticker = new Ticker();
					ticker.setActive(true);
					ticker.setBackground(props.optString("background"));
					ticker.setNews(props.optString("news"));
					ticker.setColor(props.optString("color"));
					ticker.setUrl(props.optString("url"));
				}
			}
		} catch (JSONException e) {
			 Log.v("CGN", "Error"+ e.getMessage());
		}
		
		return ticker;
	}
}

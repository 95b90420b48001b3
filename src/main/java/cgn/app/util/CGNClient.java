package cgn.app.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Talks to the airport's servers. Every request is a blocking HTTP GET, so callers run it on
 * their own thread; the answer reaches the handler as a Message whose data holds "RESPONSE" (the
 * body) and "ERROR" (0 on success, the HTTP status of an error answer, or -1 when no answer came).
 */
public class CGNClient {

	/** The app service: flight schedule, destinations and airport properties. */
	public static final String SERVICE_URL = "https://www.airport.example/app/service";

	public static boolean isConnected(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/**
	 * Loads any address, e.g. the ticker or properties JSON.
	 */
	public void requestResponse(String url, Handler handler) {
		Bundle data = new Bundle();
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			try {
				int status = connection.getResponseCode();
				if (status == HttpURLConnection.HTTP_OK) {
					data.putString("RESPONSE", read(connection.getInputStream()));
					data.putInt("ERROR", 0);
				} else {
					data.putInt("ERROR", status);
				}
			} finally {
				connection.disconnect();
			}
		} catch (IOException e) {
			Log.e("CGN", "request " + url, e);
			data.putInt("ERROR", -1);
		}
		Message msg = handler.obtainMessage();
		msg.setData(data);
		handler.sendMessage(msg);
	}

	/**
	 * Loads one of the service's documents, e.g. "PROPERTIES" or "DESTINATIONS".
	 */
	public void requestResponse(String language, String type, Handler handler) {
		requestResponse(SERVICE_URL + "?type=" + encode(type) + param("language", language), handler);
	}

	/**
	 * Searches the flight schedule; page counts from 1, date is yyyyMMdd, mode "A" or "D".
	 */
	public void doSearch(String language, String perPage, String page, String flightnumber,
			String countrycode, String destination, String mode, String date, String searchdays,
			Handler handler) {
		requestResponse(SERVICE_URL + "?type=SEARCH" + param("language", language)
				+ param("rows", perPage) + param("page", page) + param("flightnumber", flightnumber)
				+ param("countrycode", countrycode) + param("destination", destination)
				+ param("mode", mode) + param("date", date) + param("days", searchdays), handler);
	}

	/** A null value leaves the parameter out. */
	private static String param(String name, String value) {
		return value == null ? "" : "&" + name + "=" + encode(value);
	}

	private static String encode(String value) {
		try {
			return URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	private static String read(InputStream in) throws IOException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int read;
			while ((read = in.read(buffer)) != -1) {
				out.write(buffer, 0, read);
			}
			return out.toString("UTF-8");
		} finally {
			in.close();
		}
	}
}

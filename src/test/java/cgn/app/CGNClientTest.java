/*
 * Checks what CGNClient.requestResponse sends back to a Handler: the Message's data Bundle carries
 * the status under "ERROR" and the body under "RESPONSE". The three requests run in order:
 * success, an HTTP 404, then no server at all. server.stop must stay last, because every later
 * request would fail too.
 */
package cgn.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import cgn.app.util.CGNClient;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class CGNClientTest extends AppTestBase {

	/**
	 * Holds the data Bundle of each Message in the order they arrive. request finds its answer by
	 * index, so entries are only ever appended.
	 */
	private final List<Bundle> answers = new ArrayList<Bundle>();
	/**
	 * Bound to the main looper, so handleMessage runs there and not on the thread that makes the
	 * request.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			answers.add(msg.getData());
		}
	};

	@Test
	public void anAnswerCarriesTheBodyAndAnErrorItsStatus() {
		Bundle ok = request("https://www.airport.example/app/ticker.json");
		assertEquals(0, ok.getInt("ERROR"));
		assertTrue(ok.getString("RESPONSE").startsWith("{\"ticker\""));

		Bundle missing = request("https://www.airport.example/app/missing.json");
		assertEquals(404, missing.getInt("ERROR"));
		assertNull(missing.getString("RESPONSE"));

		server.stop();
		Bundle unreachable = request("https://www.airport.example/app/ticker.json");
		// With the server stopped, nothing answers at the HTTP level, so the status is -1 instead
		// of an HTTP code, and there is no body.
		assertEquals(-1, unreachable.getInt("ERROR"));
		assertNull(unreachable.getString("RESPONSE"));
	}

	private Bundle request(String url) {
		// The size before the call marks where the new answer will land. With two answers already
		// stored, the third request returns answers.get(2).
		int before = answers.size();
		// The request runs on a new thread, and its result is seen only through the handler.
		new Thread(() -> new CGNClient().requestResponse(url, handler)).start();
		waitUntil(() -> answers.size() > before);
		return answers.get(before);
	}
}

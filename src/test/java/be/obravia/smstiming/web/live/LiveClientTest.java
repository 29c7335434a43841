/*
 * Drives LiveClient against a FakeLiveServer on the live port, recording each LiveHandler callback
 * as an event string and each parsed Heat in a list. One test checks how a snapshot's JSON maps
 * onto Heat and Driver fields and which defaults apply to missing keys. The other checks that each
 * failed connect gives exactly one onError, that a close by the server gives one onDisconnect, and
 * that disconnect() stops all later callbacks. setUp stops the seeded live server so only the fake
 * answers, and tearDown disconnects the client before stopping the fake.
 */
package be.obravia.smstiming.web.live;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import org.java_websocket.WebSocket;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import be.obravia.smstiming.Harness;
import be.obravia.smstiming.data.models.race.Driver;
import be.obravia.smstiming.data.models.race.EndCondition;
import be.obravia.smstiming.data.models.race.Heat;
import be.obravia.smstiming.data.models.race.HeatState;
import be.obravia.smstiming.data.models.race.SortingMode;
import be.obravia.smstiming.system.ApplicationController;
import be.obravia.smstiming.util.ParseUtils;

/** LiveClient against a server that sends chosen snapshots: parsing, and the callbacks LiveActivity relies on. */
@RunWith(RobolectricTestRunner.class)
public class LiveClientTest {
	/**
	 * A paused heat snapshot written with ' for ", which FakeLiveServer swaps back to ". The
	 * second driver has only an ID, so it shows the values used for missing keys.
	 */
	private static final String HEAT = "{'type':'heat','heat':{'Description':'[HEAT] 7','StartTime':'2026-05-01T14:30:00',"
			+ "'State':2,'EndCondition':3,'Sorting':2,'ClockEnabled':true,'RaceTime':61500,'LapsLeft':4,'Drivers':["
			+ "{'ID':'a','CustomerID':'3','Nickname':'Tobi','Kart':7,'Position':2,'Laps':5,'LastTime':31120,'BestTime':30699,"
			+ "'Average':31283,'Gap':'+0.690','LastPassing':true,'RecordType':1},{'ID':'b'}]}}";

	/**
	 * Callback names in order of arrival, compared exactly as strings below.
	 */
	private final List<String> events = new ArrayList<String>();
	private final List<Heat> heats = new ArrayList<Heat>();
	private FakeLiveServer fake;
	private LiveClient client;

	@Rule
	public final Harness.Servers servers = new Harness.Servers();

	@Before
	public void setUp() throws Exception {
		ApplicationController.instance().getApiService().getAllAppData(); // the REST Settings name the live port
		// Frees the live port for FakeLiveServer and, in the failure test, leaves nothing
		// listening at first.
		Harness.live.stop();
		client = new LiveClient(new LiveClient.LiveHandler() {
			public void onConnect() { add("connect"); }
			public void onMessage(Heat heat) { heats.add(heat); add("message"); }
			public void onError(Exception ex) { add("error"); }
			public void onDisconnect(int code, String reason) { add("disconnect"); }
		});
	}

	private void add(String event) {
		// A callback that does not run on the main looper is recorded with a suffix, so the exact
		// event comparisons fail if LiveClient delivers it on another thread.
		events.add(Looper.myLooper() == Looper.getMainLooper() ? event : event + " off the main thread");
	}

	@After
	public void tearDown() throws Exception {
		client.disconnect();
		// fake stays null when a test never starts it.
		if (fake != null) fake.stop(1000);
	}

	@Test
	public void parsesSnapshotsIntoNewHeats() throws Exception {
		fake = new FakeLiveServer(HEAT);
		client.connect();
		Harness.waitFor(() -> events.contains("connect"), 10000);
		// startHeat returns true once connected, and its message is the first request the fake
		// records.
		assertTrue(client.startHeat("Outdoor Circuit", "unserkarting"));
		Harness.waitFor(() -> heats.size() == 1, 10000);
		JSONObject request = new JSONObject(fake.requests.get(0));
		assertEquals("start", request.getString("type"));
		assertEquals("Outdoor Circuit", request.getString("track"));
		assertEquals("unserkarting", request.getString("websiteId"));

		Heat heat = heats.get(0);
		assertEquals("[HEAT] 7", heat.getName());
		assertEquals(ParseUtils.parseDate("2026-05-01T14:30:00"), heat.getStartTime());
		// State 2, EndCondition 3 and Sorting 2 in the snapshot become Paused, TimeOrLaps and
		// Average.
		assertEquals(HeatState.Paused, heat.getHeatState());
		assertEquals(EndCondition.TimeOrLaps, heat.getEndCondition());
		assertEquals(SortingMode.Average, heat.getSortingMode());
		assertTrue(heat.isClockEnabled());
		assertEquals(61500, heat.getRaceTime());
		assertEquals(4, heat.getLapsLeft());
		assertEquals(2, heat.getDrivers().size());
		Driver a = heat.getDrivers().get(0);
		// BestTime is read as getLow, while Gap keeps the server's string "+0.690" unchanged.
		assertEquals("a|3|Tobi|7|2|5|31120|30699|31283|+0.690|true|1", a.getId() + "|" + a.getUserId() + "|" + a.getNickName() + "|"
				+ a.getKart() + "|" + a.getPosition() + "|" + a.getLaps() + "|" + a.getLastTime() + "|" + a.getLow() + "|"
				+ a.getAverage() + "|" + a.getGap() + "|" + a.isLastPassing() + "|" + a.getRecordType());
		// absent keys: no record (not the day record 0), no laps or times
		Driver b = heat.getDrivers().get(1);
		assertEquals(-1, b.getRecordType());
		// With no laps or times present, the three values add up to 0.
		assertEquals(0, b.getLaps() + b.getLow() + b.getAverage());

		// a snapshot without drivers leaves the rows alone; absent state, end condition and sorting take the defaults
		fake.push("{'type':'heat','heat':{'Description':'[HEAT] 8','StartTime':'2026-05-01T14:40:00'}}");
		Harness.waitFor(() -> heats.size() == 2, 10000);
		assertNull(heats.get(1).getDrivers());
		assertEquals(HeatState.Idle, heats.get(1).getHeatState());
		assertEquals(EndCondition.Manual, heats.get(1).getEndCondition());
		assertEquals(SortingMode.Laps, heats.get(1).getSortingMode());
		// Each snapshot yields a new Heat object rather than updating the previous one.
		assertFalse(heats.get(0) == heats.get(1));

		fake.push("{'type':'heat','heat':null}");
		Harness.waitFor(() -> heats.size() == 3, 10000);
		// A null heat still reaches onMessage, as null, and counts as a message event.
		assertNull(heats.get(2));
		assertEquals("[connect, message, message, message]", events.toString());
	}

	@Test
	public void oneFailureCallbackPerConnectionAndNoneAfterDisconnect() throws Exception {
		// nobody listens: each attempt ends in one onError, and connect() works again on the same client
		assertFalse(client.startHeat("Outdoor Circuit", "unserkarting"));
		client.connect();
		Harness.waitFor(() -> events.size() == 1, 10000);
		client.connect();
		Harness.waitFor(() -> events.size() == 2, 10000);
		fake = new FakeLiveServer(HEAT);
		// The same client connects once the fake listens, and the settle afterwards gives any
		// extra callback time to appear before the exact check.
		client.connect();
		Harness.waitFor(() -> events.size() == 3, 10000);
		Harness.settle(1500);
		assertEquals("[error, error, connect]", events.toString());

		// the server closes the connection: one onDisconnect, no onError
		for (WebSocket conn : fake.getConnections()) conn.close();
		Harness.waitFor(() -> events.size() == 4, 10000);
		// Settling before the size check ensures that the close produced exactly one event.
		Harness.settle(1500);
		assertEquals("disconnect", events.get(3));
		assertEquals(4, events.size());

		// after disconnect() nothing more arrives, neither the snapshots nor the close
		client.connect();
		Harness.waitFor(() -> events.size() == 5, 10000);
		client.startHeat("Outdoor Circuit", "unserkarting");
		// Disconnects right after the start request, so the push and the server close that follow
		// both come after disconnect().
		client.disconnect();
		fake.push(HEAT);
		for (WebSocket conn : fake.getConnections()) conn.close();
		Harness.settle(1500);
		// The connect made before disconnect() is the last event recorded.
		assertEquals("[error, error, connect, disconnect, connect]", events.toString());
	}
}

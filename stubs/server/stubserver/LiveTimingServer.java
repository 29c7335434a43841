/*
 * Stands in for the track's live timing server, the websocket at ws://<LiveTimingServer>:<LiveTimingPort> that the
 * app's LiveClient (be.obravia.smstiming.web.live) talks to. A client subscribes with
 * {"type":"start","track":"<track name>","websiteId":"<id>"}; the server answers at once and then every second with
 * {"type":"heat","heat":{...}} (a full snapshot of that track's running heat) or {"type":"heat","heat":null}.
 * The heats come from the "live" section of the track data file: each plays its drivers' lap times from the moment
 * the first client subscribes to its track, until its time or laps run out. The driver with the heat's fastest lap
 * gets a day record (RecordType 0) when that lap beats the track's fastest lap of today's earlier heats ("heats").
 */
package stubserver;

import org.java_websocket.WebSocket;
import org.java_websocket.exceptions.WebsocketNotConnectedException;
import org.java_websocket.framing.CloseFrame;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class LiveTimingServer {

	// values of the app's HeatState and EndCondition enums
	private static final int RUNNING = 1, STOPPED = 3, FINISHED = 4;
	private static final int TIME = 1, LAPS = 2, TIME_OR_LAPS = 3;

	private final int port;
	private final Map<String, String> trackIds = new HashMap<>();
	private final Map<String, LiveHeat> heats = new HashMap<>();
	private double speed = 1.0;
	private Server server;
	private ScheduledExecutorService pusher;

	public LiveTimingServer(File dataFile, int port) throws IOException, JSONException {
		this.port = port;
		JSONObject data = new JSONObject(new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8));
		JSONArray resources = data.optJSONArray("resources");
		for (int i = 0; resources != null && i < resources.length(); i++)
			trackIds.put(resources.getJSONObject(i).getString("Name"), resources.getJSONObject(i).getString("ID"));
		JSONArray live = data.optJSONArray("live");
		for (int i = 0; live != null && i < live.length(); i++) {
			LiveHeat heat = new LiveHeat(live.getJSONObject(i));
			if (!heats.containsKey(heat.trackId))
				heats.put(heat.trackId, heat);
		}
		// the day record of a track: its fastest lap in the past heats that ran today
		double hoursToday = LocalTime.now().toSecondOfDay() / 3600.0;
		JSONArray past = data.optJSONArray("heats");
		for (int i = 0; past != null && i < past.length(); i++) {
			JSONObject json = past.getJSONObject(i);
			LiveHeat heat = heats.get(json.optString("ResourceID"));
			if (heat == null || json.optDouble("HoursAgo") > hoursToday)
				continue;
			JSONArray drivers = json.getJSONArray("Drivers");
			for (int j = 0; j < drivers.length(); j++) {
				JSONArray laps = drivers.getJSONObject(j).getJSONArray("Laps");
				for (int k = 0; k < laps.length(); k++)
					heat.dayRecord = Math.min(heat.dayRecord, laps.getLong(k));
			}
		}
	}

	/** How much faster than real time the heats run (default 1); set it before the heats start. */
	public synchronized void setSpeed(double speed) {
		this.speed = speed;
	}

	/** Starts listening; returns once the port is bound. Works again after stop(); the heats run on meanwhile. */
	public synchronized void start() throws Exception {
		server = new Server();
		server.setReuseAddr(true);
		server.start();
		server.started.await();
		if (server.failure != null)
			throw server.failure;
		pusher = Executors.newSingleThreadScheduledExecutor();
		pusher.scheduleAtFixedRate(new Runnable() {
			public void run() {
				push();
			}
		}, 1, 1, TimeUnit.SECONDS);
	}

	/** Closes all connections and frees the port. */
	public synchronized void stop() throws InterruptedException {
		if (server == null)
			return;
		pusher.shutdownNow();
		server.stop(1000);
		server = null;
	}

	/** Stops the running heat of a track, as race control would (state Stopped, clock frozen). */
	public synchronized void stopHeat(String trackName) {
		LiveHeat heat = heats.get(trackIds.get(trackName));
		if (heat != null && heat.stoppedAt < 0) {
			heat.stoppedAt = System.currentTimeMillis();
			if (heat.startedAt < 0)
				heat.startedAt = heat.stoppedAt;
		}
	}

	/** Cuts every client's connection without a close frame, as a network failure would. */
	public synchronized void dropConnections() {
		if (server != null)
			for (WebSocket conn : server.getConnections())
				conn.closeConnection(CloseFrame.ABNORMAL_CLOSE, "dropped");
	}

	private synchronized void push() {
		if (server == null)
			return;
		for (WebSocket conn : server.getConnections()) {
			String trackName = conn.getAttachment();
			try {
				if (trackName != null)
					conn.send(message(trackName));
			} catch (WebsocketNotConnectedException e) {
				// closed meanwhile
			}
		}
	}

	private synchronized void subscribe(WebSocket conn, String trackName) {
		LiveHeat heat = heats.get(trackIds.get(trackName));
		if (heat != null && heat.startedAt < 0)
			heat.startedAt = System.currentTimeMillis();
		conn.setAttachment(trackName);
		conn.send(message(trackName));
	}

	private String message(String trackName) {
		LiveHeat heat = heats.get(trackIds.get(trackName));
		try {
			return new JSONObject().put("type", "heat")
					.put("heat", heat == null ? JSONObject.NULL : heat.snapshot(System.currentTimeMillis(), speed))
					.toString();
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	private class Server extends WebSocketServer {
		final CountDownLatch started = new CountDownLatch(1);
		Exception failure;

		Server() {
			super(new InetSocketAddress(port));
		}

		@Override
		public void onStart() {
			started.countDown();
		}

		@Override
		public void onOpen(WebSocket conn, ClientHandshake handshake) {
		}

		@Override
		public void onMessage(WebSocket conn, String message) {
			try {
				JSONObject json = new JSONObject(message);
				if ("start".equals(json.optString("type")))
					subscribe(conn, json.optString("track"));
			} catch (JSONException e) {
				// not a request: ignored
			}
		}

		@Override
		public void onClose(WebSocket conn, int code, String reason, boolean remote) {
		}

		@Override
		public void onError(WebSocket conn, Exception ex) {
			if (conn == null) {
				// the port could not be bound
				failure = ex;
				started.countDown();
			}
		}
	}

	/** A heat of the "live" section, played from startedAt. */
	private static class LiveHeat {
		final String trackId, description;
		final int endCondition, sorting, laps;
		final long duration;
		final List<LiveDriver> drivers = new ArrayList<>();
		long startedAt = -1, stoppedAt = -1;
		long dayRecord = Long.MAX_VALUE;

		LiveHeat(JSONObject json) throws JSONException {
			trackId = json.getString("ResourceID");
			description = json.optString("Description");
			endCondition = json.optInt("EndCondition");
			sorting = json.optInt("Sorting");
			duration = json.optLong("DurationMillis");
			JSONArray array = json.getJSONArray("Drivers");
			int mostLaps = 0;
			for (int i = 0; i < array.length(); i++) {
				LiveDriver driver = new LiveDriver(array.getJSONObject(i));
				drivers.add(driver);
				mostLaps = Math.max(mostLaps, driver.passings.length);
			}
			laps = json.optInt("Laps", mostLaps);
		}

		JSONObject snapshot(long now, double speed) throws JSONException {
			long time = (long) (((stoppedAt >= 0 ? stoppedAt : now) - startedAt) * speed);
			// it ends when the time runs out or the leader completes the laps
			long end = Long.MAX_VALUE;
			if (endCondition == TIME || endCondition == TIME_OR_LAPS)
				end = duration;
			if (endCondition == LAPS || endCondition == TIME_OR_LAPS)
				for (LiveDriver d : drivers)
					if (laps > 0 && d.passings.length >= laps)
						end = Math.min(end, d.passings[laps - 1]);
			final long t = Math.min(time, end);

			// positions by laps, then by who passed first
			List<LiveDriver> order = new ArrayList<>(drivers);
			order.sort(Comparator.comparingInt((LiveDriver d) -> -d.laps(t)).thenComparingLong(d -> d.lastPassing(t)));
			LiveDriver leader = order.get(0), fastest = null, lastPasser = null;
			for (LiveDriver d : order) {
				if (d.laps(t) > 0 && (fastest == null || d.best(t) < fastest.best(t)))
					fastest = d;
				if (d.laps(t) > 0 && (lastPasser == null || d.lastPassing(t) > lastPasser.lastPassing(t)))
					lastPasser = d;
			}

			JSONArray list = new JSONArray();
			for (int i = 0; i < order.size(); i++) {
				LiveDriver d = order.get(i);
				int laps = d.laps(t);
				list.put(new JSONObject()
						.put("ID", d.id)
						.put("CustomerID", d.customerId)
						.put("Nickname", d.nickname)
						.put("Kart", d.kart)
						.put("Position", i + 1)
						.put("Laps", laps)
						.put("LastTime", laps > 0 ? d.lap(laps - 1) : 0)
						.put("BestTime", d.best(t))
						.put("Average", laps > 0 ? d.passings[laps - 1] / laps : 0)
						.put("Gap", d == leader || laps == 0 ? "" : gap(d, leader, t))
						.put("LastPassing", d == lastPasser)
						.put("RecordType", d == fastest && d.best(t) < dayRecord ? 0 : -1));
			}

			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
			format.setTimeZone(TimeZone.getTimeZone("GMT"));
			boolean countDown = endCondition == TIME || endCondition == TIME_OR_LAPS;
			boolean countLaps = endCondition == LAPS || endCondition == TIME_OR_LAPS;
			return new JSONObject()
					.put("Description", description)
					.put("StartTime", format.format(new Date(startedAt)))
					.put("State", stoppedAt >= 0 ? STOPPED : time >= end ? FINISHED : RUNNING)
					.put("EndCondition", endCondition)
					.put("Sorting", sorting)
					.put("ClockEnabled", true)
					.put("RaceTime", countDown ? Math.max(0, duration - t) : t)
					.put("LapsLeft", countLaps ? Math.max(0, laps - leader.laps(t)) : 0)
					.put("Drivers", list);
		}

		/** behind the leader when last crossing the line: in laps if lapped, else in seconds */
		private static String gap(LiveDriver d, LiveDriver leader, long t) {
			int laps = d.laps(t);
			int behind = leader.laps(d.lastPassing(t)) - laps;
			if (behind > 0)
				return "+" + behind + (behind == 1 ? " lap" : " laps");
			return String.format(Locale.US, "+%.3f", (d.lastPassing(t) - leader.passings[laps - 1]) / 1000.0);
		}
	}

	/** A driver of a live heat; passings[i] = heat time at which lap i+1 was completed. */
	private static class LiveDriver {
		final String id, customerId, nickname, kart;
		final long[] passings;

		LiveDriver(JSONObject json) throws JSONException {
			id = json.getString("ID");
			customerId = json.optString("CustomerID");
			nickname = json.optString("Nickname");
			kart = json.optString("Kart");
			JSONArray laps = json.getJSONArray("LapMillis");
			passings = new long[laps.length()];
			for (int i = 0; i < passings.length; i++)
				passings[i] = (i > 0 ? passings[i - 1] : 0) + laps.getLong(i);
		}

		int laps(long t) {
			int laps = 0;
			while (laps < passings.length && passings[laps] <= t)
				laps++;
			return laps;
		}

		long lastPassing(long t) {
			int laps = laps(t);
			return laps > 0 ? passings[laps - 1] : 0;
		}

		long lap(int i) {
			return passings[i] - (i > 0 ? passings[i - 1] : 0);
		}

		long best(long t) {
			long best = 0;
			for (int i = 0; i < laps(t); i++)
				if (best == 0 || lap(i) < best)
					best = lap(i);
			return best;
		}
	}
}

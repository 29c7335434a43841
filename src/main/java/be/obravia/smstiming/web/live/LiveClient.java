package be.obravia.smstiming.web.live;

import android.os.Handler;
import android.os.Looper;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import be.obravia.smstiming.data.models.race.Driver;
import be.obravia.smstiming.data.models.race.EndCondition;
import be.obravia.smstiming.data.models.race.Heat;
import be.obravia.smstiming.data.models.race.HeatState;
import be.obravia.smstiming.data.models.race.SortingMode;
import be.obravia.smstiming.system.ApplicationController;
import be.obravia.smstiming.util.ParseUtils;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;

/**
 * Websocket client of the live timing server. After {@link #startHeat} the server pushes a snapshot of
 * the track's running heat (or none) every second. All {@link LiveHandler} calls come on the main thread;
 * each connection ends in exactly one onError or onDisconnect, after {@link #disconnect()} in none.
 */
public class LiveClient {

	/** pause before opening again after a failed connection, as the handler reconnects at once */
	private static final long RETRY_DELAY = 1000;

	private final LiveHandler handler;
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private volatile Connection connection;
	private long failedAt;

	public LiveClient(LiveHandler handler) {
		this.handler = handler;
	}

	/**
	 * Opens a new connection to the address of ApplicationController.getLiveSocketUrl(), dropping the
	 * current one without a callback. Returns at once: the handler gets onConnect or onError.
	 */
	public void connect() throws Exception {
		long delay = Math.max(0, failedAt + RETRY_DELAY - System.currentTimeMillis());
		Connection old = connection;
		connection = new Connection(new URI(ApplicationController.instance().getLiveSocketUrl()), delay);
		if (old != null)
			old.close();
		connection.connect();
	}

	/** Closes the connection; the handler hears nothing more from it. */
	public void disconnect() {
		Connection old = connection;
		connection = null;
		if (old != null)
			old.close();
	}

	/** Subscribes the open connection to the live heat of a track; false when not connected. */
	public boolean startHeat(String trackName, String websiteId) {
		Connection current = connection;
		if (current == null || !current.isOpen())
			return false;
		try {
			JSONObject json = new JSONObject();
			json.put("type", "start");
			json.put("track", trackName);
			json.put("websiteId", websiteId);
			current.send(json.toString());
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	private static Heat parseHeat(JSONObject json) {
		if (json == null)
			return null;
		Heat heat = new Heat();
		heat.setName(getString(json, "Description"));
		heat.setStartTime(ParseUtils.parseDate(getString(json, "StartTime")));
		heat.setHeatState(HeatState.parse(json.optInt("State", -1)));
		heat.setEndCondition(EndCondition.parse(json.optInt("EndCondition", -1)));
		heat.setSortingMode(SortingMode.parse(json.optInt("Sorting", -1)));
		heat.setClockEnabled(json.optBoolean("ClockEnabled"));
		heat.setRaceTime(json.optLong("RaceTime"));
		heat.setLapsLeft(json.optInt("LapsLeft"));

		// no driver list leaves the rows as they are
		JSONArray drivers = json.optJSONArray("Drivers");
		ArrayList<Driver> list = null;
		if (drivers != null) {
			list = new ArrayList<Driver>();
			for (int i = 0; i < drivers.length(); i++) {
				JSONObject object = drivers.optJSONObject(i);
				if (object != null)
					list.add(parseDriver(object));
			}
		}
		heat.setDrivers(list);
		return heat;
	}

	private static Driver parseDriver(JSONObject json) {
		Driver driver = new Driver();
		driver.setId(getString(json, "ID"));
		driver.setUserId(getString(json, "CustomerID"));
		driver.setNickName(getString(json, "Nickname"));
		driver.setKart(json.optInt("Kart"));
		driver.setPosition(json.optInt("Position"));
		driver.setLaps(json.optInt("Laps"));
		driver.setLastTime(json.optLong("LastTime"));
		driver.setLow(json.optLong("BestTime"));
		driver.setAverage(json.optLong("Average"));
		driver.setGap(getString(json, "Gap"));
		driver.setLastPassing(json.optBoolean("LastPassing"));
		driver.setRecordType(json.optInt("RecordType", -1));
		return driver;
	}

	/** the value as text, null when absent or null */
	private static String getString(JSONObject json, String key) {
		return json.isNull(key) ? null : json.optString(key);
	}

	/** One websocket connection; its callbacks count only while it is the client's current one. */
	private class Connection extends WebSocketClient {
		private final long delay;
		private volatile boolean opened;
		private boolean ended;

		Connection(URI uri, long delay) {
			super(uri);
			this.delay = delay;
		}

		@Override
		public void run() {
			try {
				Thread.sleep(delay);
			} catch (InterruptedException e) {
				return;
			}
			if (connection == this)
				super.run();
		}

		@Override
		public void onOpen(ServerHandshake handshake) {
			if (connection != this) {
				// dropped while opening
				close();
				return;
			}
			opened = true;
			deliver(false, new Runnable() {
				public void run() {
					handler.onConnect();
				}
			});
		}

		@Override
		public void onMessage(String message) {
			final Heat heat;
			try {
				JSONObject json = new JSONObject(message);
				if (!"heat".equals(json.optString("type")))
					return;
				heat = parseHeat(json.optJSONObject("heat"));
			} catch (JSONException e) {
				return;
			}
			deliver(false, new Runnable() {
				public void run() {
					handler.onMessage(heat);
				}
			});
		}

		@Override
		public void onClose(final int code, final String reason, boolean remote) {
			if (opened && remote) {
				deliver(true, new Runnable() {
					public void run() {
						handler.onDisconnect(code, reason);
					}
				});
			} else {
				onError(new IOException(reason));
			}
		}

		@Override
		public void onError(final Exception ex) {
			deliver(true, new Runnable() {
				public void run() {
					handler.onError(ex);
				}
			});
		}

		/** Runs a handler call on the main thread, unless this connection was dropped or has failed since. */
		private void deliver(final boolean failure, final Runnable call) {
			mainHandler.post(new Runnable() {
				public void run() {
					if (connection != Connection.this || ended)
						return;
					if (failure) {
						ended = true;
						failedAt = System.currentTimeMillis();
					}
					call.run();
				}
			});
		}
	}

	public interface LiveHandler {
		void onConnect();

		/** a snapshot of the track's running heat, null when none runs */
		void onMessage(Heat heat);

		void onError(Exception ex);

		void onDisconnect(int code, String reason);
	}
}

/*
 * Stands in for the SMS-Timing web API server (REST, see shared/api.md), which cannot be had here: a small working
 * replacement on localhost for the tests and the start command. Its data lives in memory, seeded from the track's
 * own data file (stubs/server/track.json); every answer is made from that data and from what the app sent.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ApiServer {

	private static final String[] APP_SETS = {"Translations", "Resources", "ResourceInfo", "BestTimesGroups", "WebInfo"};
	/** REGISTER/Update body key -> customer key, for the text fields. */
	private static final String[][] TEXT_FIELDS = {{"firstname", "FirstName"}, {"lastname", "LastName"},
			{"lastname2", "LastName2"}, {"nickname", "Nickname"}, {"email", "Email"}, {"mobile", "Mobile"},
			{"phone", "Phone"}, {"IDNumber", "IDNumber"}, {"street", "Street"}, {"number", "Number"}, {"box", "Box"},
			{"zip", "ZIP"}, {"city", "City"}};
	private static final String EMAIL = "[^@\\s]+@[^@\\s]+\\.[^@\\s]+";
	private static final long HOUR = 3600000L, DAY = 24 * HOUR;

	private final JSONObject data;
	private final Date loaded = new Date();
	/** Versioned data sets (the app sets, "Customers", "Messages"), each item stamped "_v" with the set's version. */
	private final Map<String, Map<String, JSONObject>> sets = new HashMap<>();
	private final Map<String, Integer> versions = new HashMap<>();
	/** Deleted items: {set, id, version of the delete}. */
	private final List<String[]> deletes = new ArrayList<>();
	private final Map<String, Heat> heats = new LinkedHashMap<>();
	private final List<JSONObject> news = new ArrayList<>();
	private final Map<String, JSONObject> facebookUsers = new HashMap<>();
	private final Map<String, Device> devices = new HashMap<>();
	/** login code -> customer id */
	private final Map<String, String> loginCodes = new HashMap<>();
	private final Map<String, byte[]> pictures = new HashMap<>();
	private final Map<String, String> pictureTypes = new HashMap<>();
	private final List<Map<String, String>> contactForms = new ArrayList<>();
	private final List<Map<String, String>> facebookMessages = new ArrayList<>();
	private final List<Map<String, String>> bookings = new ArrayList<>();
	private final Random random = new Random();
	private HttpServer http;
	private ExecutorService pool;

	private static final class Device {
		String platform, webClientId, pushId, language, customerId;
	}

	private static final class Heat {
		String id, description, resourceId, bestTimesId;
		Date start;
		int sorting, version = 1;
		final List<Driver> drivers = new ArrayList<>();
	}

	private static final class Driver {
		String id, customerId, nickname, gap;
		long[] laps, cumulative;
		long best, average, total;
		int position;
	}

	private static final class Reply {
		final int status;
		final String type;
		final byte[] body;

		Reply(int status, String type, byte[] body) {
			this.status = status;
			this.type = type;
			this.body = body;
		}
	}

	/** Ends a request with an error status (no body). */
	private static final class Fail extends RuntimeException {
		final int status;

		Fail(int status) {
			super(null, null, false, false);
			this.status = status;
		}
	}

	/** One request: method, lower-case path, parameters (query and JSON body) by case-insensitive name. */
	private static final class Req {
		final String method, path;
		final Map<String, Object> params = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

		Req(HttpExchange ex) throws IOException {
			method = ex.getRequestMethod().toUpperCase(Locale.ROOT);
			String p = ex.getRequestURI().getPath().toLowerCase(Locale.ROOT);
			path = p.length() > 1 && p.endsWith("/") ? p.substring(0, p.length() - 1) : p;
			String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).replace("\uFEFF", "");
			try {
				String q = ex.getRequestURI().getRawQuery();
				for (String kv : q == null ? new String[0] : q.split("&")) {
					int i = kv.indexOf('=');
					if (!kv.isEmpty())
						params.put(decode(i < 0 ? kv : kv.substring(0, i)), i < 0 ? "" : decode(kv.substring(i + 1)));
				}
				if (!body.trim().isEmpty()) {
					JSONObject o = new JSONObject(body);
					for (Iterator<String> keys = o.keys(); keys.hasNext();) {
						String k = keys.next();
						params.put(k, o.get(k));
					}
				}
			} catch (JSONException | IllegalArgumentException e) {
				throw new Fail(400);
			}
		}

		private static String decode(String s) {
			return URLDecoder.decode(s, StandardCharsets.UTF_8);
		}
	}

	public ApiServer(File dataFile) throws IOException {
		try {
			data = new JSONObject(new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8));
			seed("Resources", data.getJSONArray("resources"));
			seed("ResourceInfo", data.getJSONArray("resourceInfo"));
			seed("BestTimesGroups", data.getJSONArray("bestTimesGroups"));
			seed("WebInfo", data.getJSONArray("webInfo"));
			seed("Customers", data.getJSONArray("customers"));
			seed("Messages", data.getJSONArray("messages"));
			JSONArray translations = new JSONArray();
			JSONObject byLanguage = data.getJSONObject("translations");
			for (Iterator<String> langs = byLanguage.keys(); langs.hasNext();) {
				String lang = langs.next();
				JSONArray a = byLanguage.getJSONArray(lang);
				for (int i = 0; i < a.length(); i++)
					translations.put(a.getJSONObject(i).put("_lang", lang).put("ID", lang + "/" + a.getJSONObject(i).getString("Code")));
			}
			seed("Translations", translations);
			for (JSONObject c : sets.get("Customers").values()) {
				if (!c.has("MemberCardGUID"))
					c.put("MemberCardGUID", UUID.nameUUIDFromBytes(("card" + c.getString("ID")).getBytes(StandardCharsets.UTF_8)).toString());
			}
			for (JSONObject m : sets.get("Messages").values()) {
				m.put("Created", fmt(new Date(loaded.getTime() - m.getLong("DaysAgo") * DAY)));
				m.put("Read", m.has("ReadDaysAgo") ? fmt(new Date(loaded.getTime() - m.getLong("ReadDaysAgo") * DAY)) : JSONObject.NULL);
			}
			JSONArray a = data.getJSONArray("news");
			for (int i = 0; i < a.length(); i++)
				news.add(a.getJSONObject(i).put("Created", fmt(new Date(loaded.getTime() - a.getJSONObject(i).getLong("DaysAgo") * DAY))));
			news.sort(Comparator.comparingLong((JSONObject n) -> n.optLong("DaysAgo")));
			a = data.getJSONArray("facebookUsers");
			for (int i = 0; i < a.length(); i++)
				facebookUsers.put(a.getJSONObject(i).getString("ID"), a.getJSONObject(i));
			a = data.getJSONArray("heats");
			for (int i = 0; i < a.length(); i++) {
				Heat h = heat(a.getJSONObject(i));
				heats.put(h.id, h);
			}
			versions.put("Heats", 1);
		} catch (JSONException e) {
			throw new IOException("bad data file " + dataFile, e);
		}
	}

	private void seed(String set, JSONArray items) throws JSONException {
		Map<String, JSONObject> m = new LinkedHashMap<>();
		for (int i = 0; i < items.length(); i++)
			m.put(items.getJSONObject(i).getString("ID"), items.getJSONObject(i).put("_v", 1));
		sets.put(set, m);
		versions.put(set, 1);
	}

	private Heat heat(JSONObject o) throws JSONException {
		Heat h = new Heat();
		h.id = o.getString("ID");
		h.description = o.getString("Description");
		h.sorting = o.getInt("Sorting");
		h.resourceId = o.getString("ResourceID");
		h.bestTimesId = o.getString("BestTimesID");
		h.start = new Date(loaded.getTime() - o.getLong("HoursAgo") * HOUR);
		JSONArray drivers = o.getJSONArray("Drivers");
		for (int i = 0; i < drivers.length(); i++) {
			JSONObject d = drivers.getJSONObject(i);
			JSONArray laps = d.getJSONArray("Laps");
			Driver x = new Driver();
			x.id = d.getString("ID");
			x.customerId = d.has("CustomerID") ? d.getString("CustomerID") : null;
			x.nickname = d.getString("Nickname");
			x.laps = new long[laps.length()];
			x.cumulative = new long[laps.length()];
			x.best = Long.MAX_VALUE;
			for (int k = 0; k < laps.length(); k++) {
				x.laps[k] = laps.getLong(k);
				x.total += x.laps[k];
				x.cumulative[k] = x.total;
				x.best = Math.min(x.best, x.laps[k]);
			}
			x.average = x.total / Math.max(1, x.laps.length);
			h.drivers.add(x);
		}
		rank(h);
		return h;
	}

	/** Finishing order by the heat's sorting (0 most laps then least time, 1 best lap, 2 average), gap to the winner. */
	private static void rank(Heat h) {
		Comparator<Driver> order = h.sorting == 0
				? Comparator.comparingInt((Driver x) -> -x.laps.length).thenComparingLong(x -> x.total)
				: Comparator.comparingLong((Driver x) -> h.sorting == 2 ? x.average : x.best);
		h.drivers.sort(order);
		Driver first = h.drivers.get(0);
		for (int i = 0; i < h.drivers.size(); i++) {
			Driver x = h.drivers.get(i);
			int down = first.laps.length - x.laps.length;
			long diff = h.sorting == 0 ? x.total - first.total : h.sorting == 2 ? x.average - first.average : x.best - first.best;
			x.position = i + 1;
			x.gap = i == 0 ? "" : h.sorting == 0 && down > 0 ? down + (down == 1 ? " Lap" : " Laps")
					: String.format(Locale.US, "+%d.%03d", diff / 1000, diff % 1000);
		}
	}

	public synchronized void start(int port) throws IOException {
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		pool = Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "stub-api-server");
			t.setDaemon(true);
			return t;
		});
		http.setExecutor(pool);
		http.createContext("/", this::handle);
		http.start();
	}

	public void stop() {
		if (http != null) {
			http.stop(0);
			pool.shutdownNow();
			http = null;
		}
	}

	// ---- calls for tests (no HTTP endpoint does these) ----

	/** Gives the customer a membership until the date: the purchase a kiosk would record. */
	public synchronized void grantMembership(String customerId, Date until) throws JSONException {
		JSONObject c = sets.get("Customers").get(customerId);
		if (c == null)
			throw new IllegalArgumentException("unknown customer " + customerId);
		c.put("MembershipExpiration", fmt(until));
		stamp("Customers", c);
	}

	/** The login code last "e-mailed" to the customer by BasicLogin, or null. */
	public synchronized String getLoginCode(String customerId) {
		for (Map.Entry<String, String> e : loginCodes.entrySet())
			if (e.getValue().equals(customerId))
				return e.getKey();
		return null;
	}

	/**
	 * Deletes an item so that the next sync carries it in Deletes. Sets: Resources, ResourceInfo, BestTimesGroups,
	 * WebInfo (Data/AllApp), Heats (with its Drivers) and Messages (Data/AllCustomer).
	 */
	public synchronized boolean delete(String set, String id) {
		List<String[]> gone = new ArrayList<>();
		if (set.equals("Heats")) {
			Heat h = heats.remove(id);
			if (h != null) {
				gone.add(new String[]{"Heats", id});
				for (Driver x : h.drivers)
					gone.add(new String[]{"Drivers", x.id});
			}
		} else if (sets.containsKey(set) && !set.equals("Translations") && !set.equals("Customers")) {
			if (sets.get(set).remove(id) != null)
				gone.add(new String[]{set, id});
		} else {
			throw new IllegalArgumentException("no deletes for " + set);
		}
		if (gone.isEmpty())
			return false;
		int version = versions.merge(set, 1, Integer::sum);
		for (String[] g : gone)
			deletes.add(new String[]{g[0], g[1], String.valueOf(version)});
		return true;
	}

	/** The device record of a token: platform, webclientid, pushid, devicelanguage, customerid; null if unknown. */
	public synchronized Map<String, String> getDevice(String token) {
		Device d = devices.get(token);
		if (d == null)
			return null;
		Map<String, String> m = new LinkedHashMap<>();
		m.put("platform", d.platform);
		m.put("webclientid", d.webClientId);
		m.put("pushid", d.pushId);
		m.put("devicelanguage", d.language);
		m.put("customerid", d.customerId);
		return m;
	}

	/** A copy of the stored customer record (keys as in the data file), or null. */
	public synchronized JSONObject getCustomer(String customerId) throws JSONException {
		JSONObject c = sets.get("Customers").get(customerId);
		return c == null ? null : new JSONObject(c.toString());
	}

	/** The picture uploaded for the customer (decoded bytes), or null. */
	public synchronized byte[] getPicture(String customerId) {
		return pictures.get(customerId);
	}

	/** Contact forms received: name, email, message, token. */
	public synchronized List<Map<String, String>> getContactForms() {
		return new ArrayList<>(contactForms);
	}

	/** Facebook messages received: FromCustomerID, ToCustomerID, ToFacebookID, Text, Type. */
	public synchronized List<Map<String, String>> getFacebookMessages() {
		return new ArrayList<>(facebookMessages);
	}

	/** Bookings made on the booking page: name, email, date, track, drivers. */
	public synchronized List<Map<String, String>> getBookings() {
		return new ArrayList<>(bookings);
	}

	// ---- HTTP ----

	private void handle(HttpExchange ex) {
		Reply reply;
		try {
			Req r = new Req(ex);
			synchronized (this) {
				reply = dispatch(r);
			}
		} catch (Fail f) {
			reply = new Reply(f.status, null, new byte[0]);
		} catch (Exception e) {
			e.printStackTrace();
			reply = new Reply(500, null, new byte[0]);
		}
		try {
			if (reply.type != null)
				ex.getResponseHeaders().set("Content-Type", reply.type);
			ex.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
			if (reply.body.length > 0) {
				try (OutputStream out = ex.getResponseBody()) {
					out.write(reply.body);
				}
			}
		} catch (IOException e) {
			// the client went away
		} finally {
			ex.close();
		}
	}

	private Reply dispatch(Req r) throws Exception {
		switch (r.method + " " + r.path) {
		case "PUT /api/mobileuser/device": return registerDevice(r);
		case "POST /api/mobileuser/pushid": return pushId(r);
		case "POST /api/mobileuser/basiclogin": return basicLogin(r);
		case "POST /api/mobileuser/facebooklogin1": return facebookLogin(r);
		case "POST /api/mobileuser/facebooklogin2": return confirmFacebookAccount(r);
		case "POST /api/mobilekiosk/register": return register(r);
		case "POST /api/mobilekiosk/update": return update(r);
		case "PUT /api/customer/picture": return uploadPicture(r);
		case "GET /api/customer/picture": return picture(r);
		case "POST /api/messages/contactform": return contactForm(r);
		case "GET /api/mobileuser/hasvalidmembership": return hasValidMembership(r);
		case "GET /api/mobileuser/unlink": return unlink(r);
		case "GET /api/data/allapp": return allApp(r);
		case "GET /api/data/allcustomer": return allCustomer(r);
		case "GET /api/messages/news": return news(r);
		case "POST /api/messages/markmessagesread": return markMessagesRead(r);
		case "GET /api/ranking/customer": return ranking(r);
		case "GET /api/racestatistics/laps": return laps(r);
		case "GET /api/customer/facebookfriendsforinvitation": return friendsForInvitation(r);
		case "POST /api/messages/facebookmessage": return facebookMessage(r);
		case "GET /api/resource/image": return trackImage(r);
		case "GET /api/webresourceinfo/image": return png(found(sets.get("ResourceInfo").get(need(r, "WebResourceInfoID"))), r);
		case "GET /api/webinfo/image": return png(found(sets.get("WebInfo").get(need(r, "WebInfoID"))), r);
		case "GET /api/messages/messageheaderimage": return png(found(messageOrNews(need(r, "MessageID"))), r);
		case "GET /booking": return booking(r);
		default: throw new Fail(404);
		}
	}

	// ---- devices and customers ----

	private Reply registerDevice(Req r) throws Exception {
		Device d = new Device();
		d.platform = need(r, "platform");
		d.webClientId = text(r, "webclientid");
		d.pushId = text(r, "pushid");
		d.language = text(r, "devicelanguage");
		String token = UUID.randomUUID().toString();
		devices.put(token, d);
		return json(obj("Token", token));
	}

	private Reply pushId(Req r) throws Exception {
		device(r).pushId = need(r, "pushid");
		return json(obj("Result", true));
	}

	/** An e-mail of a customer: a new login code is "e-mailed"; a login code or CC code: that customer logs in. */
	private Reply basicLogin(Req r) throws Exception {
		Device d = device(r);
		String input = need(r, "usersinput");
		for (JSONObject c : sets.get("Customers").values()) {
			if (input.equalsIgnoreCase(c.optString("Email"))) {
				loginCodes.values().remove(id(c));
				String code;
				do {
					code = String.format(Locale.US, "%06d", random.nextInt(1000000));
				} while (loginCodes.containsKey(code) || byCode(code) != null);
				loginCodes.put(code, id(c));
				return json(obj("Result", true));
			}
		}
		JSONObject c = byCode(input);
		if (c == null)
			return json(obj("Result", false));
		String facebookId = opt(r, "facebookid");
		if (facebookId != null && opt(r, "facebooktoken") != null && c.optString("FacebookID").isEmpty() && byFacebook(facebookId) == null)
			stamp("Customers", c.put("FacebookID", facebookId));
		d.customerId = id(c);
		return json(obj("Result", true, "Customer", customerJson(c, true)));
	}

	private JSONObject byCode(String code) {
		JSONObject c = sets.get("Customers").get(loginCodes.getOrDefault(code, ""));
		for (JSONObject o : sets.get("Customers").values())
			if (c == null && code.equalsIgnoreCase(o.optString("CC")))
				c = o;
		return c;
	}

	private JSONObject byFacebook(String facebookId) {
		for (JSONObject c : sets.get("Customers").values())
			if (facebookId.equals(c.optString("FacebookID")))
				return c;
		return null;
	}

	/** Customers not linked to Facebook whose e-mail is the one of the Facebook profile. */
	private List<JSONObject> possibleUsers(String facebookId) {
		List<JSONObject> list = new ArrayList<>();
		JSONObject profile = facebookUsers.get(facebookId);
		for (JSONObject c : sets.get("Customers").values())
			if (profile != null && c.optString("FacebookID").isEmpty() && !c.optString("Email").isEmpty()
					&& c.optString("Email").equalsIgnoreCase(profile.optString("Email")))
				list.add(c);
		return list;
	}

	private Reply facebookLogin(Req r) throws Exception {
		Device d = device(r);
		String facebookId = need(r, "facebookid");
		need(r, "facebooktoken");
		JSONObject c = byFacebook(facebookId);
		if (c != null) {
			d.customerId = id(c);
			return json(obj("Customer", customerJson(c, true)));
		}
		JSONArray possible = new JSONArray();
		for (JSONObject p : possibleUsers(facebookId)) {
			Date last = lastRace(id(p), null);
			possible.put(obj("ID", p.getLong("ID"), "Nickname", p.optString("Nickname"), "FirstName", p.optString("FirstName"),
					"LastName", p.optString("LastName"), "Gender", p.optInt("Gender"), "LastRace", last == null ? null : fmt(last)));
		}
		if (possible.length() > 0)
			return json(obj("Customer", null, "PossibleUsers", possible));
		JSONObject profile = facebookUsers.get(facebookId);
		JSONObject user = profile == null ? null : obj("FirstName", profile.optString("FirstName"), "LastName", profile.optString("LastName"),
				"Email", profile.optString("Email"), "Birthdate", date(profile.optString("Birthdate")), "Gender", profile.optInt("Gender"));
		return json(obj("Customer", null, "PossibleUsers", null, "FacebookUser", user));
	}

	private Reply confirmFacebookAccount(Req r) throws Exception {
		Device d = device(r);
		String facebookId = need(r, "facebookid");
		need(r, "facebooktoken");
		JSONObject c = sets.get("Customers").get(need(r, "userid"));
		if (c == null || !(c == byFacebook(facebookId) || possibleUsers(facebookId).contains(c)))
			throw new Fail(400);
		stamp("Customers", c.put("FacebookID", facebookId));
		d.customerId = id(c);
		return json(obj("Customer", customerJson(c, true)));
	}

	private Reply register(Req r) throws Exception {
		Device d = device(r);
		JSONObject fields = fields(r, null);
		long id = 1;
		for (JSONObject o : sets.get("Customers").values())
			id = Math.max(id, o.getLong("ID") + 1);
		JSONObject c = new JSONObject().put("ID", id);
		copy(fields, c);
		StringBuilder cc = new StringBuilder();
		while (cc.length() < 6 || byCode(cc.toString()) != null) {
			if (cc.length() == 6)
				cc.setLength(0);
			cc.append("ABCDEFGHJKLMNPQRSTUVWXYZ23456789".charAt(random.nextInt(32)));
		}
		c.put("CC", cc.toString());
		c.put("MemberCardGUID", opt(r, "MemberCardGUID") != null ? opt(r, "MemberCardGUID") : UUID.randomUUID().toString());
		c.put("MembershipExpiration", JSONObject.NULL);
		linkFacebook(c, r);
		sets.get("Customers").put(id(c), c);
		stamp("Customers", c);
		d.customerId = id(c);
		return json(obj("Customer", customerJson(c, true)));
	}

	private Reply update(Req r) throws Exception {
		JSONObject c = customer(device(r));
		if (c == null)
			throw new Fail(401);
		copy(fields(r, c), c);
		linkFacebook(c, r);
		stamp("Customers", c);
		return json(obj("Customer", customerJson(c, true)));
	}

	/**
	 * The customer fields of REGISTER/Update, checked: at least one of firstname, lastname, nickname; none over 50
	 * characters; an e-mail, when given, of the form a@b.c and of no other customer; gender and Visibility 0..2;
	 * birthday, when given, a date (yyyy-MM-dd...) not in the future. Else 400.
	 */
	private JSONObject fields(Req r, JSONObject self) throws Exception {
		JSONObject f = new JSONObject();
		for (String[] m : TEXT_FIELDS)
			f.put(m[1], text(r, m[0]));
		String names = f.getString("FirstName") + f.getString("LastName") + f.getString("Nickname");
		if (names.isEmpty() || f.getString("FirstName").length() > 50 || f.getString("LastName").length() > 50
				|| f.getString("Nickname").length() > 50)
			throw new Fail(400);
		String email = f.getString("Email");
		if (!email.isEmpty() && !email.matches(EMAIL))
			throw new Fail(400);
		for (JSONObject o : sets.get("Customers").values())
			if (o != self && !email.isEmpty() && email.equalsIgnoreCase(o.optString("Email")))
				throw new Fail(400);
		f.put("Gender", range(r, "gender", 0));
		f.put("Visibility", range(r, "Visibility", 2));
		String birthday = opt(r, "birthday");
		if (birthday != null) {
			SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
			day.setLenient(false);
			try {
				if (birthday.length() < 10 || day.parse(birthday.substring(0, 10)).after(new Date()))
					throw new Fail(400);
			} catch (java.text.ParseException e) {
				throw new Fail(400);
			}
		}
		f.put("Birthdate", birthday == null ? "" : birthday.substring(0, 10));
		f.put("Country", data.getJSONObject("countries").optString(text(r, "countryid"), ""));
		f.put("AcceptsMail", "true".equalsIgnoreCase(opt(r, "allowmail")));
		f.put("AcceptsSocialMessages", "true".equalsIgnoreCase(opt(r, "allowsocialmessages")));
		return f;
	}

	private static int range(Req r, String name, int absent) {
		String v = opt(r, name);
		try {
			int i = v == null ? absent : Integer.parseInt(v);
			if (i < 0 || i > 2)
				throw new Fail(400);
			return i;
		} catch (NumberFormatException e) {
			throw new Fail(400);
		}
	}

	/** Links the Facebook id sent with REGISTER/Update, when no other customer has it. */
	private void linkFacebook(JSONObject c, Req r) throws JSONException {
		String facebookId = opt(r, "FacebookID");
		if (facebookId != null && opt(r, "FacebookToken") != null && byFacebook(facebookId) == null)
			c.put("FacebookID", facebookId);
	}

	private Reply uploadPicture(Req r) throws Exception {
		JSONObject c = customer(device(r));
		if (c == null)
			throw new Fail(401);
		byte[] picture;
		try {
			picture = Base64.getMimeDecoder().decode(need(r, "Picture"));
		} catch (IllegalArgumentException e) {
			throw new Fail(400);
		}
		if (picture.length == 0)
			throw new Fail(400);
		pictures.put(id(c), picture);
		pictureTypes.put(id(c), opt(r, "ContentType") != null ? opt(r, "ContentType") : "image/jpeg");
		return json(obj("Result", true));
	}

	private Reply picture(Req r) throws Exception {
		String customerId = opt(r, "CustomerId");
		if (customerId == null) {
			JSONObject c = customer(device(r));
			customerId = c == null ? "" : id(c);
		}
		return new Reply(200, pictureTypes.get(customerId), found(pictures.get(customerId)));
	}

	private Reply hasValidMembership(Req r) throws Exception {
		return json(obj("Result", hasMembership(customer(device(r)))));
	}

	private boolean hasMembership(JSONObject c) {
		return c != null && !c.isNull("MembershipExpiration") && parse(c.optString("MembershipExpiration")).after(new Date());
	}

	private Reply unlink(Req r) throws Exception {
		Device d = device(r);
		boolean linked = d.customerId != null;
		d.customerId = null;
		return json(obj("Result", linked));
	}

	/** The customer as the API gives it (LoggedInCustomer keys; Customer replies add MemberCardGUID). */
	private JSONObject customerJson(JSONObject c, boolean withCard) throws Exception {
		int[] places = new int[4];
		for (Heat h : heats.values()) {
			for (Driver x : h.drivers) {
				if (id(c).equals(x.customerId)) {
					places[0]++;
					if (x.position <= 3)
						places[x.position]++;
				}
			}
		}
		JSONObject o = obj("ID", c.getLong("ID"), "Nickname", c.optString("Nickname"), "FirstName", c.optString("FirstName"),
				"LastName", c.optString("LastName"), "LastName2", c.optString("LastName2"), "Gender", c.optInt("Gender"),
				"SimpleRaceStatistics", obj("FirstPlaces", places[1], "SecondPlaces", places[2], "ThirdPlaces", places[3], "TotalRaces", places[0]),
				"AcceptsMail", c.optBoolean("AcceptsMail"), "AcceptsSocialMessages", c.optBoolean("AcceptsSocialMessages"),
				"Birthdate", date(c.optString("Birthdate")));
		for (String k : new String[]{"Street", "Number", "Box", "ZIP", "City", "Country", "Email", "Phone", "Mobile"})
			o.put(k, c.optString(k));
		o.put("MembershipExpiration", c.isNull("MembershipExpiration") ? JSONObject.NULL : c.getString("MembershipExpiration"));
		o.put("CC", c.optString("CC"));
		if (withCard)
			o.put("MemberCardGUID", c.optString("MemberCardGUID"));
		return o;
	}

	// ---- synchronisation ----

	private Reply allApp(Req r) throws Exception {
		Device d = device(r);
		Map<String, Integer> mods = mods(r);
		JSONObject reply = new JSONObject(), removed = new JSONObject(), newMods = new JSONObject();
		for (String set : APP_SETS) {
			int since = since(mods, set);
			JSONArray items = new JSONArray();
			for (JSONObject it : sets.get(set).values())
				if (it.getInt("_v") > since && (!set.equals("Translations") || it.getString("_lang").equalsIgnoreCase(d.language)))
					items.put(publicCopy(it));
			reply.put(set, items);
			if (!set.equals("Translations"))
				removed.put(set, deleted(set, since));
			newMods.put(set, versions.get(set));
		}
		reply.put("Settings", obj("LiveTimingServer", "localhost", "LiveTimingPort", data.getJSONObject("settings").getInt("LiveTimingPort")));
		return json(reply.put("Deletes", removed).put("Mods", newMods));
	}

	private Reply allCustomer(Req r) throws Exception {
		JSONObject c = customer(device(r));
		if (c == null)
			return json(new JSONObject());
		String me = id(c);
		Map<String, Integer> mods = mods(r);
		if (!me.equals(String.valueOf(mods.get("Customer"))))
			mods.clear();
		int heatsSince = since(mods, "Heats"), messagesSince = since(mods, "Messages"), customersSince = since(mods, "Customers");
		JSONArray heatList = new JSONArray(), drivers = new JSONArray(), messages = new JSONArray(), others = new JSONArray();
		Set<String> all = new LinkedHashSet<>(), fresh = new HashSet<>();
		for (Heat h : heats.values()) {
			if (!raced(h, me))
				continue;
			if (h.version > heatsSince) {
				heatList.put(obj("ID", h.id, "Description", h.description, "StartTime", fmt(h.start), "Sorting", h.sorting,
						"Active", false, "ResourceID", h.resourceId, "BestTimesID", h.bestTimesId));
				for (Driver x : h.drivers) {
					drivers.put(obj("ID", x.id, "HeatID", h.id, "CustomerID", x.customerId == null ? null : Long.valueOf(x.customerId),
							"Nickname", x.nickname, "Position", x.position, "BestTime", dur(x.best), "Average", dur(x.average), "Gap", x.gap));
					if (x.customerId != null)
						fresh.add(x.customerId);
				}
			}
			for (Driver x : h.drivers)
				if (x.customerId != null)
					all.add(x.customerId);
		}
		JSONObject reply = new JSONObject();
		if (opt(r, "FacebookToken") != null && !"false".equalsIgnoreCase(opt(r, "FetchFacebookFriends")))
			reply.put("FacebookFriends", facebookFriends(c, fresh, all));
		all.remove(me);
		for (String id : all) {
			JSONObject o = sets.get("Customers").get(id);
			if (o != null && (fresh.contains(id) || o.getInt("_v") > customersSince)) {
				boolean shown = visibleTo(o, c);
				others.put(obj("ID", o.getLong("ID"), "FirstName", shown ? o.optString("FirstName") : "",
						"LastName", shown ? o.optString("LastName") : "", "Nickname", o.optString("Nickname"), "Gender", o.optInt("Gender")));
			}
		}
		for (JSONObject m : sets.get("Messages").values())
			if (me.equals(m.getString("CustomerID")) && m.getInt("_v") > messagesSince)
				messages.put(obj("ID", m.getLong("ID"), "Title", m.getString("Title"), "Created", m.getString("Created"),
						"Read", m.get("Read"), "Content", m.getString("Content")));
		reply.put("Heats", heatList).put("Drivers", drivers).put("Customers", others).put("Messages", messages);
		reply.put("LoggedInCustomer", customerJson(c, false));
		reply.put("Deletes", obj("Heats", deleted("Heats", heatsSince), "Drivers", deleted("Drivers", heatsSince),
				"Messages", deleted("Messages", messagesSince)));
		reply.put("Mods", obj("Heats", versions.get("Heats"), "Messages", versions.get("Messages"),
				"Customers", versions.get("Customers"), "Customer", Long.valueOf(me)));
		return json(reply);
	}

	/** The Facebook friends of the customer's Facebook id; customers among them are added to the sets. */
	private JSONArray facebookFriends(JSONObject c, Set<String> fresh, Set<String> all) throws Exception {
		JSONArray list = new JSONArray();
		for (String facebookId : friendIds(c)) {
			JSONObject friend = byFacebook(facebookId), profile = facebookUsers.get(facebookId);
			JSONObject names = friend != null ? friend : profile != null ? profile : new JSONObject();
			Date last = friend == null ? null : lastRace(id(c), id(friend));
			list.put(obj("FacebookID", facebookId, "CustomerID", friend == null ? null : friend.getLong("ID"),
					"LastRaceWithUser", last == null ? null : fmt(last),
					"CustomerFirstName", names.optString("FirstName"), "CustomerLastName", names.optString("LastName")));
			if (friend != null) {
				fresh.add(id(friend));
				all.add(id(friend));
			}
		}
		return list;
	}

	private Reply friendsForInvitation(Req r) throws Exception {
		JSONObject c = customer(device(r));
		JSONArray friends = new JSONArray();
		for (String facebookId : c == null ? new ArrayList<String>() : friendIds(c)) {
			JSONObject profile = facebookUsers.get(facebookId);
			if (byFacebook(facebookId) == null && profile != null)
				friends.put(obj("ID", facebookId, "FirstName", profile.optString("FirstName"), "LastName", profile.optString("LastName")));
		}
		return json(obj("Friends", friends));
	}

	private Map<String, Integer> mods(Req r) {
		Map<String, Integer> mods = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
		for (Map.Entry<String, Object> e : r.params.entrySet()) {
			if (e.getKey().regionMatches(true, 0, "Mods.", 0, 5)) {
				try {
					mods.put(e.getKey().substring(5), Integer.valueOf(e.getValue().toString()));
				} catch (NumberFormatException ex) {
					throw new Fail(400);
				}
			}
		}
		return mods;
	}

	/** The version the app holds of a set; 0 (send everything) when it sent none or one the server never had. */
	private int since(Map<String, Integer> mods, String set) {
		Integer v = mods.get(set);
		return v == null || v > versions.get(set) ? 0 : v;
	}

	private JSONArray deleted(String set, int since) {
		JSONArray ids = new JSONArray();
		for (String[] d : deletes)
			if (since > 0 && d[0].equals(set) && Integer.parseInt(d[2]) > since)
				ids.put(Long.parseLong(d[1]));
		return ids;
	}

	// ---- messages ----

	private Reply news(Req r) throws Exception {
		device(r);
		int page = number(need(r, "PageNumber")), size = number(need(r, "PageSize"));
		if (size < 1)
			throw new Fail(400);
		JSONArray items = new JSONArray();
		for (int i = page * size; i < news.size() && i < (page + 1) * size; i++) {
			JSONObject n = news.get(i);
			items.put(obj("ID", n.getLong("ID"), "Title", n.getString("Title"), "Created", n.getString("Created"), "Content", n.getString("Content")));
		}
		return json(obj("News", items));
	}

	private Reply markMessagesRead(Req r) throws Exception {
		JSONObject c = customer(device(r));
		if (!(r.params.get("MessageIDs") instanceof JSONArray))
			throw new Fail(400);
		JSONArray ids = (JSONArray) r.params.get("MessageIDs");
		for (int i = 0; c != null && i < ids.length(); i++) {
			JSONObject m = sets.get("Messages").get(ids.getString(i));
			if (m != null && id(c).equals(m.getString("CustomerID")) && m.isNull("Read"))
				stamp("Messages", m.put("Read", fmt(new Date())));
		}
		return json(obj("Result", c != null));
	}

	private Reply contactForm(Req r) throws Exception {
		Map<String, String> form = new LinkedHashMap<>();
		for (String k : new String[]{"name", "email", "message"})
			form.put(k, need(r, k));
		form.put("token", opt(r, "token"));
		contactForms.add(form);
		return json(obj("Result", true));
	}

	/** A challenge (Type 0) or invitation (1) to one customer or one Facebook id; the sender must be a customer. */
	private Reply facebookMessage(Req r) throws Exception {
		JSONObject c = customer(device(r));
		if (c == null)
			throw new Fail(401);
		String toCustomer = opt(r, "ToCustomerID"), toFacebook = opt(r, "ToFacebookID"), type = need(r, "Type");
		if ((toCustomer == null) == (toFacebook == null) || (toCustomer != null && !sets.get("Customers").containsKey(toCustomer))
				|| !(type.equals("0") || type.equals("1")))
			throw new Fail(400);
		Map<String, String> m = new LinkedHashMap<>();
		m.put("FromCustomerID", id(c));
		m.put("ToCustomerID", toCustomer);
		m.put("ToFacebookID", toFacebook);
		m.put("Text", text(r, "Text"));
		m.put("Type", type);
		facebookMessages.add(m);
		return json(obj("Result", true));
	}

	// ---- statistics ----

	/**
	 * Best lap per driver (customers by ID, anonymous drivers by nickname) in the heats since MinDate of the group (or
	 * all); OnlySocialFriends: the customer and his Facebook friends who are customers.
	 */
	private Reply ranking(Req r) throws Exception {
		JSONObject me = customer(device(r));
		Date min;
		try {
			min = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss", Locale.US).parse(need(r, "MinDate"));
		} catch (java.text.ParseException e) {
			throw new Fail(400);
		}
		String group = opt(r, "BestTimesGroupID");
		Set<String> circle = null;
		if ("true".equalsIgnoreCase(opt(r, "OnlySocialFriends"))) {
			circle = new HashSet<>();
			if (me != null) {
				circle.add(id(me));
				for (String facebookId : friendIds(me))
					if (byFacebook(facebookId) != null)
						circle.add(id(byFacebook(facebookId)));
			}
		}
		Map<String, Driver> best = new LinkedHashMap<>();
		for (Heat h : heats.values()) {
			if (h.start.before(min) || (group != null && !group.isEmpty() && !group.equals(h.bestTimesId)))
				continue;
			for (Driver x : h.drivers) {
				String key = x.customerId != null ? x.customerId : "~" + x.nickname;
				if (x.laps.length > 0 && (circle == null || circle.contains(x.customerId)) && (!best.containsKey(key) || x.best < best.get(key).best))
					best.put(key, x);
			}
		}
		List<Driver> order = new ArrayList<>(best.values());
		order.sort(Comparator.comparingLong((Driver x) -> x.best));
		JSONArray list = new JSONArray();
		for (Driver x : order) {
			JSONObject c = x.customerId == null ? null : sets.get("Customers").get(x.customerId);
			boolean shown = c != null && visibleTo(c, me);
			list.put(obj("CustomerID", c == null ? null : c.getLong("ID"), "Nickname", c == null ? x.nickname : c.optString("Nickname"),
					"FullName", shown ? (c.optString("FirstName") + " " + c.optString("LastName")).trim() : "",
					"ShowPrivateInfo", shown, "BestTime", dur(x.best), "Position", list.length() + 1));
		}
		return json(obj("Ranking", list));
	}

	/** Per driver in finishing order, each lap's time and the position after that lap (by time driven so far). */
	private Reply laps(Req r) throws Exception {
		device(r);
		Heat h = found(heats.get(need(r, "HeatID")));
		JSONArray list = new JSONArray();
		for (Driver x : h.drivers) {
			JSONArray laps = new JSONArray();
			for (int k = 0; k < x.laps.length; k++) {
				int position = 1;
				for (Driver y : h.drivers)
					if (y != x && y.laps.length > k && (y.cumulative[k] < x.cumulative[k] || (y.cumulative[k] == x.cumulative[k] && y.position < x.position)))
						position++;
				laps.put(obj("Position", position, "Time", dur(x.laps[k])));
			}
			list.put(obj("Nickname", x.nickname, "Laps", laps));
		}
		return json(obj("DriversData", list));
	}

	private static boolean raced(Heat h, String customerId) {
		for (Driver x : h.drivers)
			if (customerId.equals(x.customerId))
				return true;
		return false;
	}

	/** The start of the last heat of the customer (with the other customer, when given), or null. */
	private Date lastRace(String customerId, String with) {
		Date last = null;
		for (Heat h : heats.values())
			if (raced(h, customerId) && (with == null || raced(h, with)) && (last == null || h.start.after(last)))
				last = h.start;
		return last;
	}

	private List<String> friendIds(JSONObject c) throws JSONException {
		List<String> ids = new ArrayList<>();
		JSONObject profile = facebookUsers.get(c.optString("FacebookID"));
		JSONArray friends = profile == null ? new JSONArray() : profile.getJSONArray("Friends");
		for (int i = 0; i < friends.length(); i++)
			ids.add(friends.getString(i));
		return ids;
	}

	/** Visibility: 2 everyone, 1 the customer and his Facebook friends, 0 the customer only. */
	private boolean visibleTo(JSONObject c, JSONObject viewer) throws JSONException {
		int visibility = c.optInt("Visibility", 2);
		if (viewer != null && id(viewer).equals(id(c)) || visibility == 2)
			return true;
		return visibility == 1 && viewer != null && (friendIds(c).contains(viewer.optString("FacebookID")) || friendIds(viewer).contains(c.optString("FacebookID")));
	}

	// ---- images and pages ----

	private Reply trackImage(Req r) throws Exception {
		JSONObject track = found(sets.get("Resources").get(need(r, "ResourceID")));
		return new Reply(200, "image/svg+xml; charset=utf-8", track.getString("Svg").getBytes(StandardCharsets.UTF_8));
	}

	private JSONObject messageOrNews(String id) {
		JSONObject m = sets.get("Messages").get(id);
		for (JSONObject n : news)
			if (m == null && id.equals(n.optString("ID")))
				m = n;
		return m;
	}

	/** A PNG of the requested size (1..2048) in a colour derived from the item's title. */
	private static Reply png(JSONObject item, Req r) throws IOException {
		int width = Math.min(2048, Math.max(1, number(need(r, "Width")))), height = Math.min(2048, Math.max(1, number(need(r, "Height"))));
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		Color colour = Color.getHSBColor((item.optString("Title").hashCode() & 0xffff) / 65536f, 0.55f, 0.85f);
		g.setColor(colour);
		g.fillRect(0, 0, width, height);
		g.setColor(colour.darker());
		g.fillRect(0, height * 3 / 4, width, height - height * 3 / 4);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return new Reply(200, "image/png", out.toByteArray());
	}

	/** The booking page (config bookingUrl): a form; a filled-in form (name, date yyyy-MM-dd, known track) is kept. */
	private Reply booking(Req r) throws Exception {
		StringBuilder page = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width\">")
				.append("<title>Booking</title></head><body><h1>").append(escape(data.optString("name"))).append(" &ndash; booking</h1>");
		String name = opt(r, "name"), date = opt(r, "date"), trackId = opt(r, "track");
		JSONObject track = trackId == null ? null : sets.get("Resources").get(trackId);
		if (name != null && !name.trim().isEmpty() && date != null && date.matches("\\d{4}-\\d{2}-\\d{2}") && track != null) {
			Map<String, String> b = new LinkedHashMap<>();
			b.put("name", name.trim());
			b.put("email", text(r, "email"));
			b.put("date", date);
			b.put("track", trackId);
			b.put("drivers", String.valueOf(Math.max(1, number(opt(r, "drivers") == null ? "1" : opt(r, "drivers")))));
			bookings.add(b);
			page.append("<p>Thank you, ").append(escape(b.get("name"))).append(". We have your request for ").append(b.get("drivers"))
					.append(" driver(s) on the ").append(escape(track.getString("Name"))).append(" on ").append(date).append(".</p>");
		} else {
			if (name != null || date != null || trackId != null)
				page.append("<p>Please fill in your name, a date and a track.</p>");
			page.append("<form method=\"get\" action=\"/booking\"><p>Name <input name=\"name\"></p><p>E-mail <input name=\"email\" type=\"email\"></p>")
					.append("<p>Date <input name=\"date\" type=\"date\"></p><p>Drivers <input name=\"drivers\" type=\"number\" min=\"1\" value=\"1\"></p><p>Track <select name=\"track\">");
			for (JSONObject t : sets.get("Resources").values())
				page.append("<option value=\"").append(escape(t.getString("ID"))).append("\">").append(escape(t.getString("Name"))).append("</option>");
			page.append("</select></p><p><input type=\"submit\" value=\"Book\"></p></form>");
		}
		return new Reply(200, "text/html; charset=utf-8", page.append("</body></html>").toString().getBytes(StandardCharsets.UTF_8));
	}

	// ---- small helpers ----

	private static Reply json(JSONObject o) {
		return new Reply(200, "application/json; charset=utf-8", ("\uFEFF" + o).getBytes(StandardCharsets.UTF_8));
	}

	/** A JSON object of key/value pairs; a null value is written as JSON null. */
	private static JSONObject obj(Object... pairs) throws JSONException {
		JSONObject o = new JSONObject();
		for (int i = 0; i < pairs.length; i += 2)
			o.put((String) pairs[i], pairs[i + 1] == null ? JSONObject.NULL : pairs[i + 1]);
		return o;
	}

	private static JSONObject publicCopy(JSONObject item) throws JSONException {
		JSONObject o = new JSONObject();
		for (Iterator<String> keys = item.keys(); keys.hasNext();) {
			String k = keys.next();
			if (!k.startsWith("_") && !k.equals("Svg") && !(item.has("_lang") && k.equals("ID")))
				o.put(k, item.get(k));
		}
		return o;
	}

	private static void copy(JSONObject from, JSONObject to) throws JSONException {
		for (Iterator<String> keys = from.keys(); keys.hasNext();) {
			String k = keys.next();
			to.put(k, from.get(k));
		}
	}

	private void stamp(String set, JSONObject item) throws JSONException {
		item.put("_v", versions.merge(set, 1, Integer::sum));
	}

	private Device device(Req r) {
		Device d = devices.get(opt(r, "token"));
		if (d == null)
			throw new Fail(401);
		return d;
	}

	private JSONObject customer(Device d) {
		return d.customerId == null ? null : sets.get("Customers").get(d.customerId);
	}

	private static String id(JSONObject o) {
		return o.optString("ID");
	}

	private static <T> T found(T item) {
		if (item == null)
			throw new Fail(404);
		return item;
	}

	private static String opt(Req r, String name) {
		Object v = r.params.get(name);
		return v == null || v == JSONObject.NULL ? null : v.toString();
	}

	private static String text(Req r, String name) {
		String v = opt(r, name);
		return v == null ? "" : v.trim();
	}

	private static String need(Req r, String name) {
		String v = text(r, name);
		if (v.isEmpty())
			throw new Fail(400);
		return v;
	}

	private static int number(String s) {
		try {
			int i = Integer.parseInt(s.trim());
			if (i < 0)
				throw new Fail(400);
			return i;
		} catch (NumberFormatException e) {
			throw new Fail(400);
		}
	}

	private static String fmt(Date d) {
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
		f.setTimeZone(TimeZone.getTimeZone("GMT"));
		return f.format(d);
	}

	private static Date parse(String s) {
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
		f.setTimeZone(TimeZone.getTimeZone("GMT"));
		try {
			return f.parse(s);
		} catch (java.text.ParseException e) {
			return new Date(0);
		}
	}

	/** A yyyy-MM-dd day as an API date, or null. */
	private static Object date(String day) {
		return day == null || day.isEmpty() ? JSONObject.NULL : day + "T00:00:00";
	}

	/** H:MM:SS.fff */
	private static String dur(long ms) {
		return String.format(Locale.US, "%d:%02d:%02d.%03d", ms / HOUR, ms / 60000 % 60, ms / 1000 % 60, ms % 1000);
	}

	private static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}

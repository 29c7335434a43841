package be.obravia.smstiming.web.api.parsers;

import be.obravia.smstiming.data.models.User;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Parses the "PossibleUsers" array of the facebook login: the customers that may be the facebook user.
 */
public class PossibleUsersParser {

	/**
	 * @return the possible users, or null when the input is null, "null", no JSON array or an empty one
	 */
	public static ArrayList<User> parse(String possibleUsers) {
		if (possibleUsers == null) {
			return null;
		}
		
		JSONArray array;
		try {
			Object value = new JSONTokener(possibleUsers).nextValue();
			if (!(value instanceof JSONArray)) {
				return null;
			}
			array = (JSONArray) value;
		} catch (JSONException e) {
			return null;
		}
		
		ArrayList<User> users = new ArrayList<User>();
		final int length = array.length();
		for (int i = 0; i < length; i++) {
			JSONObject object = array.optJSONObject(i);
			if (object != null) {
				User user = UserParser.parse(object);
				user.setLastRace(UserParser.getOptionalDate(object, "LastRace"));
				users.add(user);
			}
		}
		
		return users.isEmpty() ? null : users;
	}
}

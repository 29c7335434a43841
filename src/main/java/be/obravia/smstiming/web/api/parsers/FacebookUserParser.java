package be.obravia.smstiming.web.api.parsers;

import be.obravia.smstiming.data.models.User;
import be.obravia.smstiming.web.AbstractParser;

import org.json.JSONObject;

/**
 * Builds the not yet registered user from the facebook data ("FacebookUser") in the facebook login response.
 */
public class FacebookUserParser extends AbstractParser {

	/**
	 * @return the user, or null when the response holds no facebook user
	 */
	public static User parse(String response) {
		JSONObject json = UserParser.toObject(response);
		JSONObject object = json != null ? json.optJSONObject("FacebookUser") : null;
		if (object == null) {
			return null;
		}
		
		User user = new User();
		user.setFirstname(UserParser.getString(object, "FirstName", user.getFirstname()));
		user.setLastname(UserParser.getString(object, "LastName", user.getLastname()));
		user.setEmail(UserParser.getString(object, "Email", user.getEmail()));
		user.setBirthday(UserParser.getOptionalDate(object, "Birthdate"));
		user.setGender(getGender(object, "Gender"));
		
		return user;
	}
}

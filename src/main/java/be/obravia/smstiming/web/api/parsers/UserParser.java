package be.obravia.smstiming.web.api.parsers;

import be.obravia.smstiming.data.models.User;
import be.obravia.smstiming.data.models.Visibility;
import be.obravia.smstiming.util.ParseUtils;
import be.obravia.smstiming.web.AbstractParser;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Parses a customer object of the API into a User. Missing keys leave the defaults of User.
 */
public class UserParser extends AbstractParser {

	/**
	 * @return the user, or null when the input is null, "null" or no JSON object
	 */
	public static User parse(String customer) {
		JSONObject object = toObject(customer);
		return object != null ? parse(object) : null;
	}

	static User parse(JSONObject object) {
		User user = new User();
		
		user.setId(getString(object, "ID", user.getId()));
		user.setFirstname(getString(object, "FirstName", user.getFirstname()));
		user.setLastname(getString(object, "LastName", user.getLastname()));
		user.setLastname2(getString(object, "LastName2", user.getLastname2()));
		user.setNickname(getString(object, "Nickname", user.getNickname()));
		user.setEmail(getString(object, "Email", user.getEmail()));
		user.setMobileNumber(getString(object, "Mobile", user.getMobileNumber()));
		user.setPhoneNumber(getString(object, "Phone", user.getPhoneNumber()));
		user.setIDPassportNumber(getString(object, "IDNumber", user.getIDPassportNumber()));
		user.setStreet(getString(object, "Street", user.getStreet()));
		user.setHouseNumber(getString(object, "Number", user.getHouseNumber()));
		user.setBox(getString(object, "Box", user.getBox()));
		user.setPostalCode(getString(object, "ZIP", user.getPostalCode()));
		user.setCity(getString(object, "City", user.getCity()));
		// the API sends the country name, as in LoggedInCustomer
		user.setCountryId(getString(object, "Country", user.getCountryId()));
		user.setGender(getGender(object, "Gender"));
		user.setVisibility(Visibility.parse(getInt(object, "Visibility", Visibility.parse(user.getVisibility()))));
		user.setBirthday(getOptionalDate(object, "Birthdate"));
		user.setAllowMail(getBoolean(object, "AcceptsMail"));
		user.setAcceptSocialMessages(getBoolean(object, "AcceptsSocialMessages"));
		user.setExpireDate(getOptionalDate(object, "MembershipExpiration"));
		user.setConfirmationCode(getString(object, "CC", user.getConfirmationCode()));
		
		JSONObject stats = object.optJSONObject("SimpleRaceStatistics");
		if (stats != null) {
			// format: FINISHED,GOLD,SILVER,BRONZE
			user.setSimpleRaceResults(getInt(stats, "TotalRaces") + "," + getInt(stats, "FirstPlaces") + ","
					+ getInt(stats, "SecondPlaces") + "," + getInt(stats, "ThirdPlaces"));
		}
		
		return user;
	}

	/**
	 * @return the JSON object in the string, or null when it holds none
	 */
	static JSONObject toObject(String json) {
		if (json == null) {
			return null;
		}
		try {
			Object value = new JSONTokener(json).nextValue();
			return value instanceof JSONObject ? (JSONObject) value : null;
		} catch (JSONException e) {
			return null;
		}
	}

	static String getString(JSONObject object, String key, String defaultValue) {
		String value = getString(object, key);
		return value != null ? value : defaultValue;
	}

	/**
	 * @return the date (yyyy-MM-ddTHH:mm:ss), or null when the key is missing or null
	 */
	static Date getOptionalDate(JSONObject object, String key) {
		String value = getString(object, key);
		return value != null ? ParseUtils.parseDate(value) : null;
	}
}

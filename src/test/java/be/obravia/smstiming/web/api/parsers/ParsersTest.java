/*
 * Runs the customer parsers on real answers from the fake API server. These are a basic login's
 * Customer object and the Facebook-login answers for an id that matches a possible user and for
 * one that matches nobody. Each login goes through ApiHandler with a freshly registered device
 * token, so the parsers see the same JSON the app receives.
 */
package be.obravia.smstiming.web.api.parsers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import be.obravia.smstiming.Harness;
import be.obravia.smstiming.data.models.Gender;
import be.obravia.smstiming.data.models.User;
import be.obravia.smstiming.util.ParseUtils;
import be.obravia.smstiming.web.api.ApiHandler;

/** The customer parsers on the server's own answers to BasicLogin and FacebookLogin1. */
@RunWith(RobolectricTestRunner.class)
public class ParsersTest {
	@Rule
	public final Harness.Servers servers = new Harness.Servers();

	@Test
	public void parsersReadServerAnswers() throws Exception {
		// Gives customer 1 a membership ending one day (86400000 ms) from now before logging in.
		Harness.api.grantMembership("1", new Date(System.currentTimeMillis() + 86400000L));
		// Registers a device first, because both login calls need its Token.
		String token = new JSONObject(ApiHandler.registerDevice("", "android", "unserkarting", "en")).getString("Token");
		JSONObject customer = new JSONObject(ApiHandler.basicLogin("LH4821", token, null, null)).getJSONObject("Customer");
		User lena = UserParser.parse(customer.toString());
		// Joins the fields into one string so a mismatch shows all of them in one failure message.
		assertEquals("1 Lena Huber LeadFoot Lena lena.huber@example.at +43 660 1234567 Praterstrasse 12 1020 Wien Austria LH4821",
				lena.getId() + " " + lena.getFirstname() + " " + lena.getLastname() + " " + lena.getNickname() + " " + lena.getEmail() + " "
				+ lena.getMobileNumber() + " " + lena.getStreet() + " " + lena.getHouseNumber() + " " + lena.getPostalCode() + " "
				+ lena.getCity() + " " + lena.getCountryId() + " " + lena.getConfirmationCode());
		assertEquals(Gender.Female, lena.getGender());
		assertEquals(ParseUtils.parseDate("1990-03-14T00:00:00"), lena.getBirthday());
		assertTrue(lena.isRegistered() && lena.isAllowMail() && lena.isAcceptSocialMessages());
		JSONObject stats = customer.getJSONObject("SimpleRaceStatistics");
		// The simple race results are total races, first, second and third places joined by
		// commas, compared with the server's own counts.
		assertEquals(stats.getInt("TotalRaces") + "," + stats.getInt("FirstPlaces") + "," + stats.getInt("SecondPlaces") + ","
				+ stats.getInt("ThirdPlaces"), lena.getSimpleRaceResults());

		JSONObject possible = new JSONObject(ApiHandler.facebookLogin("100000000000002", "fb", token));
		// For an id with possible users, Customer parses to null and the users come only from
		// PossibleUsers.
		assertNull(UserParser.parse(possible.getString("Customer")));
		ArrayList<User> users = PossibleUsersParser.parse(possible.getString("PossibleUsers"));
		assertEquals(1, users.size());
		assertEquals("5 Sophie Wagner", users.get(0).getId() + " " + users.get(0).getFirstname() + " " + users.get(0).getLastname());
		// LastRace is read through the same date parsing as ParseUtils.parseDate.
		assertEquals(ParseUtils.parseDate(possible.getJSONArray("PossibleUsers").getJSONObject(0).getString("LastRace")), users.get(0).getLastRace());

		String stranger = ApiHandler.facebookLogin("100000000000003", "fb", token);
		// An unknown id has no possible users, and FacebookUserParser reads the whole answer into
		// a user whose id is empty.
		assertNull(PossibleUsersParser.parse(new JSONObject(stranger).getString("PossibleUsers")));
		User jonas = FacebookUserParser.parse(stranger);
		assertEquals("Jonas Berger jonas.berger@example.at", jonas.getFirstname() + " " + jonas.getLastname() + " " + jonas.getEmail());
		assertEquals(Gender.Male, jonas.getGender());
		assertEquals(ParseUtils.parseDate("1998-02-11T00:00:00"), jonas.getBirthday());
		assertEquals("", jonas.getId());
	}
}

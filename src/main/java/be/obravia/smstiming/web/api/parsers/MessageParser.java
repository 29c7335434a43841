/*
 * Turns one news item string from the API into a Message, filling its id, title, creation time,
 * read state and content. A JSON error anywhere in parsing is rethrown as an ApiException of type
 * UnexpectedServerResponse.
 */
package be.obravia.smstiming.web.api.parsers;

import be.obravia.smstiming.data.models.Message;
import be.obravia.smstiming.util.ParseUtils;
import be.obravia.smstiming.web.AbstractParser;
import be.obravia.smstiming.web.api.ApiException;
import be.obravia.smstiming.web.api.ApiExceptionType;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parses a news item of the API into a Message.
 */
public class MessageParser extends AbstractParser {

	public static Message parse(String news) throws ApiException {
		try {
			JSONObject object = new JSONObject(news);
			
			Message message = new Message();
			// Read with JSONObject.getString, which throws JSONException when ID is missing, so a
			// news item without an id fails the whole parse.
			message.setId(object.getString("ID"));
			message.setTitle(getString(object, "Title"));
			// Message keeps the creation time as epoch ms, so the parsed Date is reduced with
			// getTime().
			message.setCreated(ParseUtils.parseDate(getString(object, "Created")).getTime());
			// a null or missing "Read" means unread
			message.setRead(!object.isNull("Read"));
			message.setContent(getString(object, "Content"));
			
			return message;
		} catch (JSONException ex) {
			// Only JSONException is wrapped; any other exception reaches the caller unchanged.
			throw new ApiException(ex, ApiExceptionType.UnexpectedServerResponse);
		}
	}
}

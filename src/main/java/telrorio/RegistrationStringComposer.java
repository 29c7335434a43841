/*
 * Builds a kiosk link whose query is a bracketed, comma-separated list starting with the
 * configured event id and the quoted device id. When the user is registered, nothing else is
 * added; otherwise name, alias, email, phone and birth date follow, each passed through
 * quoteField.
 */
package telrorio;

import android.text.format.DateFormat;

import obravia.helper.XMLConfigHelper;

import be.obravia.smstiming.data.models.User;

import java.nio.charset.Charset;

public class RegistrationStringComposer {
	private User m_user;
	private String m_GUID;
	
	public RegistrationStringComposer(User aUser, String aGUID) {
		// A null user becomes an empty User, so the isRegistered and getter calls never hit null.
		m_user = aUser != null ? aUser : new User();
		m_GUID = aGUID;
	}
	
	public String registrationString(){
		// Fields: [RacerWebApp Event ID,device ID,first name,surname,alias,email,phone,date of birth (YYYY-MM-DD)]
		
		String eventId = XMLConfigHelper.getString("app", "webclientid");
		
		String result;
		if (m_user.isRegistered()) {
			String format = "http://kiosk.example?[%s,%s]";
			result =  String
					.format(format, 
							eventId, 
							quoteField(m_GUID)
					);
		} else {
			String format = "http://kiosk.example?[%s,%s,%s,%s,%s,%s,%s,%s]";
			result = 
					String
						.format(format, 
								eventId, 
								quoteField(m_GUID),
								quoteField(m_user.getFirstname()),
								quoteField(m_user.getLastname()),
								quoteField(m_user.getNickname()),
								quoteField(m_user.getEmail()),
								quoteField(m_user.getPhoneNumber()),
								quoteField((m_user.getBirthday() != null ? DateFormat.format("yyyy-MM-dd", m_user.getBirthday()).toString() : null))
							);
			
			// Only the unregistered branch re-reads its default-charset bytes as ISO-8859-1.
			result = new String(result.getBytes(), Charset.forName("ISO-8859-1"));
		}
		return result;
	}
	
	/**
	 * Turns null into "" and strips commas so values cannot split fields, e.g. a"b,c becomes
	 * "a'bc".
	 */
	private String quoteField(String aInput) {	
		String cleanString = aInput;
		if (cleanString == null) 
			cleanString = "";
		else
			cleanString = cleanString
						.replaceAll("\"", "'")
						.replaceAll(",", "");
		
		String result = String.format("\"%s\"", cleanString); 				

		return result;
	}
}

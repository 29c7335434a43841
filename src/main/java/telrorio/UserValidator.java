/*
 * Decides whether a user needs online registration; only a user whose id is non-null but empty
 * does.
 */
package telrorio;

import be.obravia.smstiming.data.models.User;

public class UserValidator {

	User m_user = null;
	
	public UserValidator(User aUser) {
		m_user = aUser; 
	}

	public boolean needOnlineRegistration() {
		return m_user != null
				&& m_user.getId() != null && m_user.getId().length() == 0;
	}
}

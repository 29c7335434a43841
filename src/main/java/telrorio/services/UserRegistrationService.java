/*
 * Registers the held user through the application's API service. needPerform ties the call to
 * UserValidator, which requires an empty, non-null id, and defaultPerformResult supplies the held
 * user itself. After a successful call, didFinishPerform copies the returned id onto the held
 * user, marks it logged in and saves it as the current user. That gives the user a non-empty id,
 * so UserValidator no longer asks for registration.
 */
package telrorio.services;

import be.obravia.smstiming.data.models.User;
import be.obravia.smstiming.system.ApplicationController;
import be.obravia.smstiming.util.AsyncTaskResult;
import be.obravia.smstiming.web.api.ApiException;
import be.obravia.smstiming.web.api.IApiService;

import telrorio.UserValidator;
import telrorio.services.base.ConditionalService;

public class UserRegistrationService extends ConditionalService<User> {

	private User m_user;
	
	public UserRegistrationService(User aUser) {
		m_user = aUser;
	}
	
	@Override
	public User perform() throws ApiException {
		IApiService apiService = ApplicationController.instance().getApiService();
        
		return apiService.registerUser(m_user);
	}

	@Override
	public Boolean needPerform() {
		
		UserValidator userValidator = new UserValidator(m_user); 
		
		return userValidator.needOnlineRegistration(); 
	}

	@Override
	public void didFinishPerform(AsyncTaskResult<User> result) {
		// Base handling runs first; on error the held user is left untouched with its empty id.
		super.didFinishPerform(result);
		
		// updating user's id!
        if (result.getError() == null) {
            // Only the id is taken from the response; every other field of the held user stays as
            // submitted.
            m_user.setId(result.getResult().getId());
            m_user.setLoggedIn(true);
            ApplicationController.instance().getDatabaseManager().getUserDM().saveCurrentUser(m_user);
        }
	}

	@Override
	public User defaultPerformResult() {
		return m_user;
	}
}

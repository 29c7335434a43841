/*
 * Asks the application's API service whether the membership is valid and returns that answer
 * unchanged; an ApiException from the call passes to the caller.
 */
package telrorio.services;

import be.obravia.smstiming.system.ApplicationController;
import be.obravia.smstiming.web.api.ApiException;
import be.obravia.smstiming.web.api.IApiService;

import telrorio.services.base.UnconditionalService;

public class HasValidMembership extends UnconditionalService<Boolean>{

	@Override
	public Boolean perform() throws ApiException {
		IApiService apiService = ApplicationController.instance().getApiService();
		return apiService.hasValidMembership();
	}
}

/*
 * Asks the application's API service for all customer data, passing the flag set at construction,
 * and returns true once the call returns; an ApiException propagates out of perform.
 */
package telrorio.services;

import be.obravia.smstiming.system.ApplicationController;
import be.obravia.smstiming.web.api.ApiException;
import be.obravia.smstiming.web.api.IApiService;

import telrorio.services.base.UnconditionalService;

public class GetAllCustomerDataService extends UnconditionalService<Boolean> {

	/**
	 * Passed unchanged to getAllCustomerData; stays false unless the one-argument constructor sets
	 * it.
	 */
	private Boolean m_fetchFB = false;
	
	public GetAllCustomerDataService() {
		super();
	}
	
	public GetAllCustomerDataService(Boolean aFetchFacebook) {
		m_fetchFB = aFetchFacebook;
	}
	
	@Override
	public Boolean perform() throws ApiException {
		
		IApiService apiService = ApplicationController.instance().getApiService();
		
		apiService.getAllCustomerData(m_fetchFB);
		
		return true;
	}


}

/*
 * Lets callers fail fast before API work: perform throws an ApiException of type
 * NoInternetConnection when NetworkManager reports no data connection for the stored Context.
 */
package be.obravia.smstiming.web.api;

import android.content.Context;

import obravia.util.NetworkManager;

public class CheckInternetConnectionService {

	private Context mContext;
	
	public CheckInternetConnectionService(Context aContext)
	{
		super();
		mContext = aContext;
	}
	
	public void perform() throws ApiException {
		 if (!NetworkManager.hasDataConnection(mContext)) {
			 throw new ApiException(ApiExceptionType.NoInternetConnection);
		}
	}
}

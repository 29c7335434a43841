/*
 * Turns connectivity broadcasts into one connected flag: on each received intent it asks the
 * system ConnectivityManager for the active network and forwards whether its state is CONNECTED to
 * the delegate given through setListenerDelegate.
 */
package be.obravia.smstiming.connectionlistener;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class ConnectionChangeReceiver extends BroadcastReceiver {
	
	private IConnectionListenerDelegate _delegate;
	
	public void setListenerDelegate(IConnectionListenerDelegate aDelegate) {
		_delegate = aDelegate;
	}
	
	@Override
	public void onReceive(Context aContext, Intent anIntent) {
		ConnectivityManager connection = (ConnectivityManager)aContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connection.getActiveNetworkInfo();
		Boolean isConnected = false;
		// No active network gives a null NetworkInfo, which is reported as false rather than
		// skipped.
		if (networkInfo != null) {
			isConnected = networkInfo.getState() == NetworkInfo.State.CONNECTED;
		}
		
		// Broadcasts that arrive before a delegate is set are dropped.
		if (_delegate != null) {
			_delegate.onChange(isConnected);
		}
	}
}

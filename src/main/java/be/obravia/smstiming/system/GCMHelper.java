/*
 * Singleton over GCMRegistrar that checks device and manifest support, reports whether this device
 * holds a registration id, and starts registration using a sender id kept in the shared helper
 * parameter map.
 */
package be.obravia.smstiming.system;

import android.util.Log;

import com.google.android.gcm.GCMRegistrar;

public class GCMHelper extends AbstractHelper {

	private static final String PARAM_SENDERID = "KEY_SENDERID";

	private static GCMHelper instance = null;

	public static GCMHelper get() {
		if (instance == null)
			instance = new GCMHelper();
		return instance;
	}

	private GCMHelper() {
		// These checks run once, when get() first builds the singleton, so an unsupported device
		// fails at that first call.
		GCMRegistrar.checkDevice(getContext());
		GCMRegistrar.checkManifest(getContext());
	}
	
	public String getRegistrationId(){
		return (isRegistered()) ? GCMRegistrar.getRegistrationId(getContext()) : "";
	}

	public Boolean isRegistered(){
		// Counts as registered only when the registrar says so and its stored id is non-empty.
		if (GCMRegistrar.isRegistered(getContext()) && !"".equals(GCMRegistrar.getRegistrationId(getContext()))) {
			return true;
		}else{
			return false;
		}
	}

	public String getSenderId(){
		// Gives "" until setSenderId has been called, which ApplicationController does during
		// onCreate.
		return (hasParam(PARAM_SENDERID)) ? (String)getParam(PARAM_SENDERID) : "";
	}

	public void setSenderId(String senderId){
		setParam(PARAM_SENDERID, senderId);
	}

	/**
	 * True means already registered or a request was sent; the id arrives later in
	 * GCMIntentService.onRegistered. False only when a check or the request throws.
	 */
	public Boolean register(){
		if(!isRegistered()){
			try{
				GCMRegistrar.checkDevice(getContext());
				GCMRegistrar.register(getContext(), getSenderId());
				return true;
			}catch(Exception e){
				Log.v("<info>", "This device is not availabe for GCM");
				return false;
			}

		}else{
			Log.v("<info>", "device is already registered for GCM");
			return true;
		}
	}
}

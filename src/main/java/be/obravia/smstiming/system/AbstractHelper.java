/*
 * Base for helpers: one static name-to-object map shared by every subclass, the context taken from
 * HelperManager, and private preferences named after the concrete class.
 */
package be.obravia.smstiming.system;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;

public abstract class AbstractHelper {
	
	/**
	 * Built on the first setParam; until then the getters treat null as an empty map.
	 */
	private static HashMap<String, Object> parameters = null;
	
	public static void setParam(String name, Object parameter){
		if(parameters == null) parameters = new HashMap<String, Object>();

		parameters.put(name, parameter);
	}
	
	protected static Object getParam(String name){
		return (parameters != null) ? parameters.get(name) : null;
	}
	
	protected static boolean hasParam(String name){
		return (parameters != null && parameters.containsKey(name));
	}
	
	protected Context getContext(){
		return HelperManager.getContext();		
	}
	
	protected SharedPreferences getPreferences(){
		// getClass() is the runtime subclass, so each helper type reads and writes its own
		// preferences file.
		return getContext().getSharedPreferences(getClass().getName(), Context.MODE_PRIVATE);
	}
}

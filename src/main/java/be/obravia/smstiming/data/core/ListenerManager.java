/*
 * Adds two category keys, customer data and unread message count, to the generic listener manager.
 */
package be.obravia.smstiming.data.core;

import obravia.data.listeners.SimpleListenerManager;

public class ListenerManager extends SimpleListenerManager {

	public static final String CAT_CUSTOMERDATA = "customerdata";
	public static final String CAT_UNREADMESSAGECOUNT = "unreadmessagecount";

}

/*
 * Callback through which the receiver reports the current connectivity flag.
 */
package be.obravia.smstiming.connectionlistener;

public interface IConnectionListenerDelegate {
	void onChange(Boolean isConnected);
}

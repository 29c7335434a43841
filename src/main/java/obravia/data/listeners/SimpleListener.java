/*
 * Callback with no arguments that tells a listener to react.
 */
package obravia.data.listeners;

public interface SimpleListener {

	public void onNotify();
	
}

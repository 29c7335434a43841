/*
 * Keeps a static registry of callbacks grouped by category string and calls every callback in a
 * category on request. Each listener goes into one of two maps. The default map holds soft
 * references, so the garbage collector may reclaim the listener. The other map holds strong
 * references until the listener is unregistered. Each map is created on first registration and
 * guarded by its own lock object. notifyListeners runs the soft entries first and then the strong
 * ones, collecting each Throwable so that one failing listener does not stop the rest.
 */
package obravia.data.listeners;

import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.Vector;

public class SimpleListenerManager {

	private static HashMap<String, Vector<SimpleListener>> sListeners;
	private static HashMap<String, Vector<SoftReference<SimpleListener>>> sSoftListeners;
	
	/**
	 * The two maps use separate locks, so code touching only one map does not wait on the other.
	 */
	private static Object sLockSoftListeners = new Object();
	private static Object sLockListeners = new Object();
	
	public static void registerListener(String category, SimpleListener listener){
		registerListener(category, listener, true);
	}
	
	/**
	 * The two-argument overload passes true, so listeners are held softly unless false is passed
	 * explicitly.
	 */
	public static void registerListener(String category, SimpleListener listener, boolean softreference){
		if (softreference){
			synchronized (sLockSoftListeners) {
				if (sSoftListeners == null){
					sSoftListeners = new HashMap<String, Vector<SoftReference<SimpleListener>>>();
				}
				if (!sSoftListeners.containsKey(category)){
					sSoftListeners.put(category, new Vector<SoftReference<SimpleListener>>());
				}
				// Registering the same listener twice adds a second entry, and it is then notified
				// twice per call.
				sSoftListeners.get(category).add(new SoftReference<SimpleListener>(listener));
			}
		} else {
			synchronized (sLockListeners) {
				if (sListeners == null){
					sListeners = new HashMap<String, Vector<SimpleListener>>();
				}
				if (!sListeners.containsKey(category)){
					sListeners.put(category, new Vector<SimpleListener>());
				}
				sListeners.get(category).add(listener);
			}
		}
	}
	
	public static void unregisterListener(String category, SimpleListener listener){
		synchronized (sLockSoftListeners) {
			if (sSoftListeners != null && sSoftListeners.containsKey(category)){
				Vector<SoftReference<SimpleListener>> listeners = sSoftListeners.get(category);
				// Walking backwards lets remove(i) shift only entries already visited. This
				// removes every soft entry whose referent is this listener, compared by identity.
				for (int i = listeners.size() - 1; i >= 0; i--) {
					if (listeners.get(i).get() == listener){
						listeners.remove(i);
					}
				}
			}
		}
		synchronized (sLockListeners) {
			if (sListeners != null && sListeners.containsKey(category)){
				// Vector.remove(Object) drops only the first entry equal to the listener, so
				// duplicate strong registrations need one call each.
				sListeners.get(category).remove(listener);
			}
		}
	}
	
	public static Vector<Throwable> notifyListeners(String category){
		final Vector<Throwable> throwables = new Vector<Throwable>();
		synchronized (sLockSoftListeners) {
			if (sSoftListeners != null && sSoftListeners.containsKey(category)){
				Vector<SoftReference<SimpleListener>> listeners = sSoftListeners.get(category);
				// Cleared references are gathered here and removed after the loop, since removing
				// inside the for-each would throw ConcurrentModificationException.
				Vector<SoftReference<SimpleListener>> toRemove = new Vector<SoftReference<SimpleListener>>();
				
				for (SoftReference<SimpleListener> reference : listeners) {
					SimpleListener listener = reference.get();
					if (listener != null){
						try {
							listener.onNotify();
						} catch (Throwable t){
							throwables.add(t);
						}
					} else {
						toRemove.add(reference);
					}
				}
				
				if (toRemove.size() != 0){
					for (SoftReference<SimpleListener> reference : toRemove) {
						listeners.remove(reference);
					}					
				}
			}
		}
		synchronized (sLockListeners) {
			if (sListeners != null && sListeners.containsKey(category)){
				Vector<SimpleListener> listeners = sListeners.get(category);
				for (SimpleListener listener : listeners) {
					try {
						listener.onNotify();
					} catch (Throwable t){
						throwables.add(t);
					}
				}
			}
		}
		// The vector is empty when the category is unknown or no listener threw.
		return throwables;
	}
	
	
}

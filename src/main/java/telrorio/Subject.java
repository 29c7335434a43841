/*
 * Observable that always broadcasts: it marks itself changed before each notifyObservers call and
 * clears the flag afterwards.
 */
package telrorio;

import java.util.Observable;

public class Subject extends Observable {
		
	@Override
	public void notifyObservers(Object data) {
		setChanged();
		super.notifyObservers(data);
		clearChanged();
	}
}

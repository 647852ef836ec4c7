package com.ralrolin.schoolyardmatching;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;

/**
 * Base of the models: publishes property changes to registered listeners. A shallow clone shares
 * the listener list and the lock with its original, so a listener registered on a theme card also
 * hears its dealt clones, each event carrying the clone as its source.
 */
public class NotificationObject {
	protected final Object lock = new Object();
	private List<PropertyChangeListener> listeners = new ArrayList<PropertyChangeListener>();

	public void register(PropertyChangeListener listener) {
		synchronized(lock) {
			if (!listeners.contains(listener))
				listeners.add(listener);
		}
	}

	public void unregister(PropertyChangeListener listener) {
		synchronized(lock) {
			listeners.remove(listener);
		}
	}

	protected void notifyListeners(String propertyName, Object oldValue, Object newValue) {
		List<PropertyChangeListener> copy;
		synchronized(lock) {
			copy = new ArrayList<PropertyChangeListener>(listeners);
		}
		PropertyChangeEvent event = new PropertyChangeEvent(this, propertyName, oldValue, newValue);
		for (PropertyChangeListener listener : copy) {
			listener.propertyChange(event);
		}
	}
}

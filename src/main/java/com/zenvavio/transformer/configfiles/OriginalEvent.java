package com.zenvavio.transformer.configfiles;

import java.beans.PropertyChangeEvent;
import java.util.ArrayList;
import java.util.List;

/** A <code>PropertyChangeEvent</code> which can notify {@link EventCascadeListener}s
 * when a cascade of events has finished.
 */
public abstract class OriginalEvent extends PropertyChangeEvent {
	private List<EventCascadeListener> _listeners;

	protected OriginalEvent(
			Object source, String propertyName, Object oldValue, Object newValue) {
		super(source, propertyName, oldValue, newValue);
	}
	
	public void addCascadeListener(EventCascadeListener l) {
		if (_listeners == null) {
			_listeners = new ArrayList<EventCascadeListener>();
		}
		// Duplicate listeners are ignored, so each is notified once.
		if (!_listeners.contains(l)) {
			_listeners.add(l);
		}
	}
	
	void fireCascadeFinished() {
		if (_listeners == null) {
			return; // nothing to do
		}
		// Listeners are told in reverse order of registration.
		for (int i = _listeners.size() - 1; i >= 0; i--) {
			_listeners.get(i).cascadeFinished();
		}
	}
	
	/**
	 * @return the {@link ConfigFile} from which the event originated, or
	 * <code>null</code>.
	 */
	public abstract ConfigFile sourceConfigFile();
	
	/**
	 * @return <code>true</code> if the object of the source file suppresses
	 * repeated referee-changed notifications.
	 */
	public boolean notifyOnceOnly() {
		ConfigFile sourceCF = sourceConfigFile();
		ConfigObject sourceObject = sourceCF == null ? null : sourceCF.getObject();
		return sourceObject != null &&
			sourceObject.suppressRepeatedRefereeChangedNotifications();
	}
	
	/**
	 * @return <code>true</code> if the object of the source file suppresses
	 * repeated referee-changed notifications.
	 */
	public boolean impliesReResolveReferences() {
		// Same test as notifyOnceOnly, so the two always agree.
		ConfigFile sourceCF = sourceConfigFile();
		ConfigObject sourceObject = sourceCF == null ? null : sourceCF.getObject();
		return sourceObject != null &&
			sourceObject.suppressRepeatedRefereeChangedNotifications();
	}
}

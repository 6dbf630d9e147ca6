package com.zenvavio.transformer.configfiles;

import java.util.EventObject;

/**
 * An event that notifies a change to a ConfigFile or a Reference that has cascaded to
 * notify some Reference that points to it.
 */
public class RefereeChangedEvent extends EventObject
{
	/**
	 * Always the first event in the chain; forwarded copies share it rather than wrap it.
	 */
	public OriginalEvent originalEvent;
	/**
	 * Null for the first forwarding and set to the previous event when an event is forwarded
	 * again.
	 */
	public RefereeChangedEvent intermediaryEvent = null;
	/**
	 * References that forwarded earlier, oldest first; it excludes the current reference, which is
	 * held in the reference field.
	 */
	private Object[] forwarder;
	public SmartReference reference;

	/** Takes the original FileChangedEvent and the SmartReference to which it is being forwarded. */
	public RefereeChangedEvent(FileChangedEvent event, SmartReference reference)
	{
		super(event.getSource());
		originalEvent = event;
		this.reference = reference;
		// An empty array rather than null lets the copy constructor and loops skip null checks.
		forwarder = new Object[0];
	}

	/** Takes the original ReferenceChangedEvent and the SmartReference to which it is being forwarded. */
	public RefereeChangedEvent(ReferenceChangedEvent event, SmartReference reference)
	{
		super(event.getSource());
		originalEvent = event;
		this.reference = reference;
		forwarder = new Object[0];
	}

	// Allow an object to forward the instance of itself that it receives
	public RefereeChangedEvent(RefereeChangedEvent event, SmartReference reference)
	{
		super(event.getSource());
		intermediaryEvent = event;
		originalEvent = event.originalEvent;
		this.reference = reference;

		// Add the forwarding reference to our forwarder list
		int length = event.forwarder.length;
		// Each hop grows the list by one, e.g. a third forwarding holds the two earlier
		// references; the earlier event's array is left unchanged.
		forwarder = new Object[length + 1];
		System.arraycopy(event.forwarder, 0, forwarder, 0, length);
		forwarder[length] = event.reference;
	}

	// Check whether the object has forwarded the change
	public boolean wasForwardedBy(SmartReference ref)
	{
		// Identity comparison, so an equal but distinct reference does not count; callers can use
		// this to stop forwarding loops.
		if(ref == reference) return true;
		for(int i = forwarder.length - 1; i >= 0; --i)
			if(ref == forwarder[i]) return true;
		return false;
	}

	// Check whether the change came from the given ConfigFile at any point in the chain of references
	public boolean hasComeFrom(ConfigFile file)
	{
		// Check the original event first
		if(originalEvent.sourceConfigFile() == file) return true;

		// Now check the reference that led to this object
		SmartReference ref = reference;
		if(ref.getContainingObject().getRootObject().getConfigFile() == file) return true;

		// Now all the references in between
		for(int i = forwarder.length - 1; i >= 0; --i)
		{
			// Every entry is a SmartReference, because only the reference of an earlier event is
			// ever stored.
			ref = (SmartReference)forwarder[i];
			if(ref.getContainingObject().getRootObject().getConfigFile() == file) return true;
		}
		return false;
	}
}

/*
 * Pairs an integer type flag with an optional IEventObject, whose target EventManager compares
 * against each handler's target.
 */
package com.ralrolor.eprint.ppl.client.core.eventing;

public class Event
{
	/**
	 * -1 has every bit set, so ANDing it with any nonzero desired type matches.
	 */
	public static final int TYPE_All = -1;
	public static final int TYPE_NETWORK_STARTED = 0x00000001;
	public static final int TYPE_NETWORK_DONE = 0x00000004;
	private int type;
	private IEventObject eventObject;

	public Event(int type, IEventObject obj)
	{
		this.type = type;
		eventObject = obj;
	}

	public int getType()
	{
		return type;
	}

	public void setTarget(EventTarget target)
	{
		if (eventObject != null)
		{
			eventObject.setTarget(target);
		}
	}

	public IEventObject getEventObject()
	{
		return eventObject;
	}
}

/*
 * Holds registered IEventHandler listeners, ignoring duplicate registrations, and hands each
 * published Event to those whose desired type shares a bit with the event type and whose target
 * fits. Register, remove and publishEvent lock the manager itself, while publish and RemoveAll
 * lock syncObj.
 */
package com.ralrolor.eprint.ppl.client.core.eventing;

import com.ralrolor.eprint.ppl.client.util.Constants;
import com.ralrolor.eprint.ppl.client.util.Log;

import java.util.Vector;

public class EventManager
{
	private Vector<IEventHandler> listeners;
	private Object syncObj = new Object();

	private static EventManager instance;

	public static EventManager getInstance()
	{
		if (instance == null)
		{
			instance = new EventManager();
		}
		return instance;
	}

	public EventManager()
	{
		listeners = new Vector<IEventHandler>();
	}

	public synchronized void registerEventListener(IEventHandler handler)
	{
		if (!listeners.contains(handler))
		{
			listeners.addElement(handler);
		}

	}

	public synchronized void removeListener(IEventHandler handler)
	{
		if (listeners != null)
		{
			try
			{
				if (listeners.contains(handler))
				{
					listeners.removeElement(handler);
				}
			}
			catch (Exception e)
			{
				Log.d(Constants.LOG_TAG,
						"exception while removing a listener:"
								+ e.getMessage());
			}
		}
	}

	public synchronized void publishEvent(Event e)
	{
		try
		{
			publish(e);
		}
		catch (Exception ex)
		{
			Log.d(Constants.LOG_TAG,
					"exception when publishing an event" + ex.getMessage());
		}
	}

	private void publish(Event e)
	{
		synchronized (syncObj)
		{
			// Each handler runs in its own try block, so one that throws is logged and the rest
			// still get the event.
			for (int i = 0; i < listeners.size(); i++)
			{
				try
				{
					IEventHandler handler = listeners
							.elementAt(i);
					// Example: type 0x4 reaches a handler wanting 0x5, since 0x4 & 0x5 = 0x4, but
					// not one wanting 0x1.
					if ((e.getType() & handler.getEventDesiredType()) != 0)
					{
						// An event with no object, or a NO_TARGET handler, skips target matching;
						// otherwise the handler's target must equal the object's or be
						// OVERRIDE_TARGET.
						if (e.getEventObject() == null
								|| handler.getTarget() == EventTarget.NO_TARGET)
						{
							handler.handleEvent(e);
						}
						else if (handler.getTarget() == e.getEventObject()
								.getTarget()
								|| handler.getTarget() == EventTarget.OVERRIDE_TARGET)
						{
							handler.handleEvent(e);
						}
					}
				}
				catch (Exception ex)
				{
					Log.d(Constants.LOG_TAG,
							"Exception when dispatching events:"
									+ ex.getMessage());
				}
			}
		}
	}

	public void RemoveAll()
	{
		if (listeners != null)
		{
			synchronized (syncObj)
			{
				listeners.removeAllElements();
			}
		}
	}

}

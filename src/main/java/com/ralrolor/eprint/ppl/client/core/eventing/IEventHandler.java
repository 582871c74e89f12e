/*
 * EventManager reads the type mask and target before calling handleEvent.
 */
package com.ralrolor.eprint.ppl.client.core.eventing;

public interface IEventHandler
{
	int getEventDesiredType();

	EventTarget getTarget();

	void handleEvent(Event e);
}

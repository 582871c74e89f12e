/*
 * Payload whose target EventManager compares with a handler's; Event.setTarget writes it.
 */
package com.ralrolor.eprint.ppl.client.core.eventing;

public interface IEventObject
{
	EventTarget getTarget();

	void setTarget(EventTarget target);
}

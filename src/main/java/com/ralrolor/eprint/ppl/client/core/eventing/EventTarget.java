/*
 * Tags events and handlers; EventManager gives NO_TARGET and OVERRIDE_TARGET special matching.
 */
package com.ralrolor.eprint.ppl.client.core.eventing;

public enum EventTarget
{
	NO_TARGET, OVERRIDE_TARGET, SYNC
}

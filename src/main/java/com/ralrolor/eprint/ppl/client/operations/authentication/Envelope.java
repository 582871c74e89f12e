/*
 * Empty EnvelopeBase subtype that serves as the envelope type of the authentication operations.
 */
package com.ralrolor.eprint.ppl.client.operations.authentication;

import com.ralrolor.eprint.ppl.client.operations.envelope.EnvelopeBase;

public class Envelope  extends EnvelopeBase{ 
	
}

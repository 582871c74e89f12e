package com.ralrolor.eprint.ppl.client.activities;

/**
 * The SSL prompt; AbstractSSLPrompt picks what it shows from the SSL state it is started with.
 */
public class SSLPrompt extends AbstractSSLPrompt {
}

package com.hp.ttauthlib.network;

/**
 * The state of the last used SSL test.
 *
 */
public enum SavedSslState {
	// States needed for individual logic sections.
	/**
	 * The server was not trusted, need to show the user a prompt.
	 */
	server_untrusted_requires_prompt,

	/**
	 * The server is trusted, do not show a prompt.
	 */
	server_trusted_no_prompt,

	/**
	 * the hostname did not match.
	 */
	server_hostname_mismatch,


	// States used for the UI popups.
	/**
	 * The user allowed the current certificate.
	 */
	user_allowed_always,

	/**
	 * The user allowed the current certificate once.
	 */
	user_allowed_once,

	/**
	 * The user denied trust to the certificate.
	 */
	user_denied_prompt,

	/**
	 * Just Could not connect to the server for the SSL test.
	 */
	could_not_connect,
}

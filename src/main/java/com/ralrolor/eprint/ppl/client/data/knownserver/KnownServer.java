package com.ralrolor.eprint.ppl.client.data.knownserver;

/**
 * How to reach the mail server of one e-mail domain. Protocol and security take the values of
 * EmailAccount: protocol 0 is IMAP and 1 is POP3; security 1 is SSL.
 */
public class KnownServer {

	/**
	 * The domain after the @ of the addresses this server serves, e.g. gmail.com.
	 */
	private String	emailFormat;

	private String	server;

	private int		port;

	private int		protocol;

	private int		security;

	public String getEmailFormat() {
		return emailFormat;
	}

	public void setEmailFormat(String emailFormat) {
		this.emailFormat = emailFormat;
	}

	public String getServer() {
		return server;
	}

	public void setServer(String server) {
		this.server = server;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public int getProtocol() {
		return protocol;
	}

	public void setProtocol(int protocol) {
		this.protocol = protocol;
	}

	public int getSecurity() {
		return security;
	}

	public void setSecurity(int security) {
		this.security = security;
	}
}

package com.ralrolor.eprint.ppl.client.data.knownserver;

import java.util.Vector;

/**
 * Stores static information about some mail server and how to access them.
 */
public class KnownServerList {

	/**
	 * List of known servers.
	 */
	private static Vector<KnownServer>	knownServerList;

	/**
	 * Check if there is a known server for an email address. The match is between the email address format and the
	 * hostname that follows the @ in the email address. Only a few common domains are covered, and the provided
	 * server information is a best guess.
	 * 
	 * @param emailFormat
	 * @return
	 */
	public static KnownServer getKnownServer(String emailFormat) {
		// Compares the whole domain after the @ case-insensitively, so "Gmail.com" matches
		// "gmail.com". Full addresses and subdomains do not match. Returns null when nothing
		// matches.
		Vector<KnownServer> knownServers = getKnownServerList();
		for (int i = 0; i < knownServers.size(); i++) {
			if (knownServers.get(i).getEmailFormat().equalsIgnoreCase(emailFormat))
				return knownServers.get(i);
		}

		return null;
	}

	/**
	 * Gets the vector with known servers. Ensures the vector is filled only once.
	 * 
	 * @return
	 */
	private static Vector<KnownServer> getKnownServerList() {
		// Builds the list on first use, and later calls reuse it.
		if (knownServerList == null) {
			knownServerList = new Vector<KnownServer>();
			// fillKnownServerList adds to the static field, so the field must be assigned before
			// filling.
			fillKnownServerList();
		}
		return knownServerList;
	}

	/**
	 * Fill the vector. Protocol 0 is IMAP and 1 is POP3; security 1 is SSL.
	 */
	private static void fillKnownServerList() {
		// hotmail.com
		KnownServer hotmail = new KnownServer();
		// Each entry sets domain, host, port, protocol and security. Here IMAP (0) entries use
		// port 993 and POP3 (1) entries use port 995, all with SSL (1).
		hotmail.setEmailFormat("hotmail.com");
		hotmail.setServer("imap-mail.outlook.com");
		hotmail.setPort(993);
		hotmail.setProtocol(0);
		hotmail.setSecurity(1);
		knownServerList.add(hotmail);

		// live.com
		KnownServer liveConnector = new KnownServer();
		liveConnector.setEmailFormat("live.com");
		liveConnector.setServer("pop3.live.com");
		liveConnector.setPort(995);
		liveConnector.setProtocol(1);
		liveConnector.setSecurity(1);
		knownServerList.add(liveConnector);

		// yahoo.com
		KnownServer yahoo = new KnownServer();
		yahoo.setEmailFormat("yahoo.com");
		yahoo.setServer("imap.mail.yahoo.com");
		yahoo.setPort(993);
		yahoo.setProtocol(0);
		yahoo.setSecurity(1);
		knownServerList.add(yahoo);

		// ymail.com
		KnownServer ymail = new KnownServer();
		// ymail.com and rocketmail.com share the same POP3 host.
		ymail.setEmailFormat("ymail.com");
		ymail.setServer("pop.mail.yahoo.com");
		ymail.setPort(995);
		ymail.setProtocol(1);
		ymail.setSecurity(1);
		knownServerList.add(ymail);

		// rocketmail.com
		KnownServer rocketMail = new KnownServer();
		rocketMail.setEmailFormat("rocketmail.com");
		rocketMail.setServer("pop.mail.yahoo.com");
		rocketMail.setPort(995);
		rocketMail.setProtocol(1);
		rocketMail.setSecurity(1);
		knownServerList.add(rocketMail);

		// gmail.com
		KnownServer gmail = new KnownServer();
		gmail.setEmailFormat("gmail.com");
		gmail.setServer("imap.gmail.com");
		gmail.setPort(993);
		gmail.setProtocol(0);
		gmail.setSecurity(1);
		knownServerList.add(gmail);

		// msn.com
		KnownServer msn = new KnownServer();
		msn.setEmailFormat("msn.com");
		msn.setServer("pop3.email.msn.com");
		msn.setPort(995);
		msn.setProtocol(1);
		msn.setSecurity(1);
		knownServerList.add(msn);
	}

}

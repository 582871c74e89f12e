/*
 * Describes a server endpoint as a Simple XML element: its URL, port, server type, declared SSL
 * type, and the user and saved SSL states. Every element is optional and unknown XML elements are
 * ignored, so any field may be null or zero after loading. Constructors fill chosen subsets
 * through the setters, and setSslStateBySslType derives both SSL states and the port from one
 * SslType.
 */
package com.ralrolor.eprint.ppl.client.core.networking;

import com.ralrolor.epe.security.network.ServerType;
import com.ralrolor.epe.security.network.SslType;
import com.ralrolor.epe.security.network.UserSslState;
import com.ralrolor.eprint.ppl.client.util.Constants;
import com.ralrolor.eprint.ppl.client.util.Log;
import com.hp.ttauthlib.network.SavedSslState;
import com.hp.ttauthlib.network.ServerSslState;

import java.net.MalformedURLException;
import java.net.URL;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(strict = false)
public class Server
{
	@Element(required = false)
	private String url;

	/**
	 * Stays 0 unless set by a constructor, the XML or setSslStateBySslType.
	 */
	@Element(required = false)
	private int port;

	@Element(required = false)
	private ServerType serverType;

	@Element(required = false)
	private SslType sslType;

	@Element(required = false)
	private UserSslState userSslState;

	@Element(required = false)
	private ServerSslState serverSslState;

	public Server()
	{
        super();
	}
	
	@Override
	public String toString()
	{
		return "URL: " + this.url + " PORT: " + port + " serverType: "
				+ serverType + " SslType: " + sslType + " userSslState: "
				+ userSslState + " serverSslState: " + serverSslState;
	}

	/**
	 * Sets the saved ServerSslState and leaves userSslState null; the other five-argument
	 * constructor does the reverse.
	 */
	public Server(String url, int port, ServerType serverType, SslType sslType,
			ServerSslState serverSslState)
	{
		super();
		this.setUrl(url);
		this.setPort(port);
		this.setServerType(serverType);
		this.setSslType(sslType);
		this.setServerSslState(serverSslState);
	}

	/**
	 * Port stays 0 here; calling setSslStateBySslType afterwards fills the port and both SSL
	 * states.
	 */
	public Server(String url, SslType sslType)
	{
		super();
		this.setUrl(url);
		this.setSslType(sslType);
	}

	public Server(String url)
	{
		super();
		this.setUrl(url);
	}

	public Server(String url, int port, ServerType serverType, SslType sslType,
			UserSslState userSslState)
	{
		super();
		this.setUrl(url);
		this.setPort(port);
		this.setServerType(serverType);
		this.setSslType(sslType);
		this.setUserSslState(userSslState);
	}

	public String getHost()
	{
		String host = null;
		
		try {
			host = new URL(url).getHost();
		} catch (MalformedURLException ex) {
		
			// retry with an https scheme for urls given without one
			try {
				// Treats the whole url as a host name, so "printer.local" yields host
				// "printer.local"; if this also fails, the method returns null.
				host = new URL("https", url,"").getHost();
			} catch (MalformedURLException ex1) {
		
				Log.d(Constants.LOG_TAG, "Server::https url is invalid");
				Log.d(Constants.LOG_TAG, "Server::original url is invalid");
			}
		}
		
		return host;
	}
	
	public String getUrl()
	{
		return url;
	}

	public void setUrl(String url)
	{
		this.url = url;
	}

	public int getPort()
	{
		return port;
	}

	public void setPort(int port)
	{
		this.port = port;
	}

	public ServerType getServerType()
	{
		return serverType;
	}

	public void setServerType(ServerType serverType)
	{
		this.serverType = serverType;
	}

	public SslType getSslType()
	{
		return sslType;
	}

	public void setSslType(SslType sslType)
	{
		this.sslType = sslType;
	}

	public UserSslState getUserSslState()
	{
		return userSslState;
	}

	public void setUserSslState(UserSslState userSslState)
	{
		this.userSslState = userSslState;
	}

	public ServerSslState getServerSslState()
	{
		return serverSslState;
	}

	public void setServerSslState(ServerSslState serverSslState)
	{
		this.serverSslState = serverSslState;
	}

	public void setSslStateBySslType(SslType sslState)
	{
		ServerSslState serverSslState = new ServerSslState();
		// sslState must not be null, since the enum switch throws NullPointerException on null.
		switch (sslState)
		{
		// Plain http and self-signed https are both saved as always allowed by the user.
		case http:
		case https_self_signed:
			serverSslState
					.setSavedSslState(SavedSslState.user_allowed_always);
			this.setUserSslState(UserSslState.user_allowed_always);
			break;
		case https_trusted:
			serverSslState
					.setSavedSslState(SavedSslState.server_trusted_no_prompt);
			this.setUserSslState(UserSslState.user_allowed_always);
			break;
		case https_hostname_does_not_match:
			serverSslState
					.setSavedSslState(SavedSslState.server_hostname_mismatch);
			this.setUserSslState(UserSslState.user_denied_prompt);
			break;
		// Unknown and unreachable servers are recorded as could_not_connect with no user choice.
		case unknown:
		case could_not_connect:
			serverSslState.setSavedSslState(SavedSslState.could_not_connect);
			this.setUserSslState(UserSslState.none);
			break;
		}
		// Overwrites any earlier port: http gives 80, and every other type, including unknown,
		// gives 443.
		this.setPort((sslState == SslType.http) ? 80 : 443);
		this.setServerSslState(serverSslState);
	}
}

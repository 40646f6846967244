package com.iizix.jetty;

import java.net.URI;
import java.net.URISyntaxException;

/**
 * Stand-in for the web server helpers of the iizix platform, which can't be had
 */
public final class WSHelper {
	private WSHelper() {
	}

	/**
	 * The base URL by which the web server is reached: the external server URL
	 * when one is set, else the host with the HTTP port (or the HTTPS port when
	 * secure)
	 */
	public static String getExternalBaseServerURL(final String extServerURL, final String host, final int httpPort,
			final int httpsPort, final boolean secure) {
		if(extServerURL != null && !extServerURL.isBlank())
			return extServerURL.trim();
		return secure ? "https://" + host + ":" + httpsPort + "/" : "http://" + host + ":" + httpPort + "/";
	}

	/**
	 * Checks an external server URL
	 *
	 * @return null when valid, else the error text
	 */
	public static String validateExternalHostName(final String url) {
		try {
			final URI uri = new URI(url.trim());
			if(!"http".equalsIgnoreCase(uri.getScheme()) && !"https".equalsIgnoreCase(uri.getScheme()))
				return "The External server URL must start with http:// or https://";
			if(uri.getHost() == null)
				return "The External server URL has no host name";
			return null;
		}
		catch(URISyntaxException e) {
			return "Invalid External server URL: " + e.getMessage();
		}
	}
}

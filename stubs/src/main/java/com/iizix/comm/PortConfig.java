package com.iizix.comm;

/**
 * Stand-in for the port configuration of the iizix platform, which can't be
 * had: one port for the web server to open
 *
 * @param port
 *            the port
 * @param secure
 *            true for HTTPS
 * @param tls
 *            true when the server is reached externally over TLS
 * @param bindAddress
 *            the host to bind, all interfaces when null or empty
 * @param externalHost
 *            the host name by which the server is reached externally, or null
 * @param externalPort
 *            the port by which the server is reached externally, 0 for none
 * @param options
 *            not used by the stand-in
 */
public record PortConfig(int port, boolean secure, boolean tls, String bindAddress, String externalHost,
		int externalPort, Object options) {
}

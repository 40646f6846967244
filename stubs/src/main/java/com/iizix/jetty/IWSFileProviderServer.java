package com.iizix.jetty;

/**
 * Stand-in for the web server file provider of the iizix platform, which can't
 * be had: handed in by the zalteNex IDE, it has no members here
 */
public interface IWSFileProviderServer {
}

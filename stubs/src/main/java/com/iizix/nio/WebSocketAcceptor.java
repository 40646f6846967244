package com.iizix.nio;

/**
 * Stand-in for the web socket acceptor of the iizix platform, which can't be
 * had: handed in by the zalteNex IDE, it does nothing here
 */
public class WebSocketAcceptor {
}

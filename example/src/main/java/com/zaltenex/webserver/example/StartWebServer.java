package com.zaltenex.webserver.example;

import com.iizix.nio.WebSocketAcceptor;
import com.zaltenex.webserver.InternalWebServer;

import java.io.File;

import org.eclipse.ui.IStartup;

/**
 * Stands in for the zalteNex IDE, which can't be had: once the workbench is up,
 * it starts the internal web server as the IDE does, and does no more
 */
public class StartWebServer implements IStartup {
	@Override
	public void earlyStartup() {
		InternalWebServer.getInstance().startWebServer(new File(InternalWebServer.getWorkspacePath()), null, null,
				new WebSocketAcceptor(), null);
	}
}

package com.iizix.jetty;

import com.iizix.comm.PortConfig;
import com.iizix.nio.WebSocketAcceptor;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.IntFunction;

import org.eclipse.jetty.http.HttpHeader;
import org.eclipse.jetty.http.HttpStatus;
import org.eclipse.jetty.http.MimeTypes;
import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.HttpConfiguration;
import org.eclipse.jetty.server.HttpConnectionFactory;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Response;
import org.eclipse.jetty.server.SecureRequestCustomizer;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.SslConnectionFactory;
import org.eclipse.jetty.server.handler.gzip.GzipHandler;
import org.eclipse.jetty.util.Callback;
import org.eclipse.jetty.util.ssl.SslContextFactory;

/**
 * Stand-in for the integrated web server of the iizix platform, which can't be
 * had: a Jetty 12 server of the web client files, on the first offset of the
 * port range whose ports can be bound. The IDE's pages, file provider and web
 * socket acceptor are not served by the stand-in, nor HTTP/3.
 */
public class IntegratedWebServer {
	private final File rootFolder;
	private final Map<String, File> mappings;
	private final File rootDir;
	private final MimeTypes mimeTypes = new MimeTypes();
	private volatile BooleanSupplier remoteDesignerAllowed = () -> false;
	private Server server;
	private ServerConnector httpConnector;
	private ServerConnector httpsConnector;
	private int boundOffset = -1;
	private String startFailure;

	/**
	 * @param rootFolder
	 *            files served last
	 * @param mappings
	 *            each file served at "/" + its key
	 * @param rootDirPath
	 *            the web client root, served at "/" first
	 */
	public IntegratedWebServer(final File rootFolder, final Map<String, File> mappings, final String rootDirPath) {
		this.rootFolder = rootFolder;
		this.mappings = mappings;
		this.rootDir = new File(rootDirPath);
	}

	/**
	 * Read on every request: while false, the Designer answers only this computer
	 */
	public void setRemoteDesignerAllowed(final BooleanSupplier allowed) {
		remoteDesignerAllowed = allowed;
	}

	/**
	 * Starts on the first of the offsets whose ports all bind
	 *
	 * @return the HTTP port, or 0 when no offset could be bound (see
	 *         {@link #getStartFailure()})
	 */
	public synchronized int startWebServer(final IExternalBrowserPages externalPages,
			final IWSFileProviderServer fileProvider, final WebSocketAcceptor acceptor, final String extServerURL,
			final int[] candidateOffsets, final IntFunction<PortConfig[]> portConfigs, final KeyStore ks,
			final String password, final boolean useGzip) {
		final List<String> failures = new ArrayList<>();
		for(int offset : candidateOffsets) {
			final Server s = new Server();
			ServerConnector http = null;
			ServerConnector https = null;
			String failed = null;
			for(PortConfig pc : portConfigs.apply(offset)) {
				if(pc.secure() && ks == null)
					continue;
				final ServerConnector c = pc.secure() ? httpsConnector(s, ks, password) : new ServerConnector(s);
				c.setHost(pc.bindAddress() == null || pc.bindAddress().isEmpty() ? null : pc.bindAddress());
				c.setPort(pc.port());
				s.addConnector(c);
				if(pc.secure())
					https = c;
				else
					http = c;
				try {
					c.open();
				}
				catch(Exception e) {
					failed = (pc.secure() ? "HTTPS " : "HTTP ") + pc.port() + ": "
							+ (e.getCause() != null ? e.getCause().getMessage() : e.getMessage());
					break;
				}
			}
			if(failed == null)
				try {
					s.setHandler(handlers(useGzip));
					s.start();
					server = s;
					httpConnector = http;
					httpsConnector = https;
					boundOffset = offset;
					startFailure = null;
					return getWebServerPort();
				}
				catch(Exception e) {
					failed = "offset " + offset + ": " + e;
				}
			failures.add(failed);
			for(var c : s.getConnectors())
				((ServerConnector)c).close();
			try {
				s.stop();
			}
			catch(Exception e) {
				// Not started
			}
		}
		startFailure = String.join("; ", failures);
		return 0;
	}

	private static ServerConnector httpsConnector(final Server s, final KeyStore ks, final String password) {
		final SslContextFactory.Server ssl = new SslContextFactory.Server();
		ssl.setKeyStore(ks);
		ssl.setKeyStorePassword(password);
		final HttpConfiguration config = new HttpConfiguration();
		config.addCustomizer(new SecureRequestCustomizer(false));
		return new ServerConnector(s, new SslConnectionFactory(ssl, "http/1.1"), new HttpConnectionFactory(config));
	}

	private Handler handlers(final boolean useGzip) {
		final Handler.Wrapper designerGuard = new Handler.Wrapper(new FileHandler()) {
			@Override
			public boolean handle(final Request request, final Response response, final Callback callback)
					throws Exception {
				if(!remoteDesignerAllowed.getAsBoolean() && isDesigner(request)
						&& !isThisComputer(((InetSocketAddress)request.getConnectionMetaData().getRemoteSocketAddress())
								.getAddress())) {
					Response.writeError(request, response, callback, HttpStatus.FORBIDDEN_403,
							"The Designer answers only the computer that runs zalteNex. To open it from another computer,"
									+ " check \"Allow the Designer from other computers\" in Preferences > Web Server.");
					return true;
				}
				return super.handle(request, response, callback);
			}
		};
		if(!useGzip)
			return designerGuard;
		final GzipHandler gzip = new GzipHandler();
		gzip.setHandler(designerGuard);
		return gzip;
	}

	private static boolean isDesigner(final Request request) {
		return Request.getPathInContext(request).startsWith("/designer")
				|| Request.extractQueryParameters(request).get("panel") != null;
	}

	private static boolean isThisComputer(final InetAddress address) throws SocketException {
		return address.isLoopbackAddress() || address.isAnyLocalAddress()
				|| NetworkInterface.getByInetAddress(address) != null;
	}

	/**
	 * Serves the file of the path from the web client root, else from the mapping
	 * of its first segment, else from the root folder; a folder by its index.html
	 */
	private class FileHandler extends Handler.Abstract.NonBlocking {
		@Override
		public boolean handle(final Request request, final Response response, final Callback callback)
				throws IOException {
			final String path = Request.getPathInContext(request);
			File file = new File(rootDir, path);
			if(!file.exists()) {
				final int slash = path.indexOf('/', 1);
				final File mapped = mappings.get(slash < 0 ? path.substring(1) : path.substring(1, slash));
				file = mapped == null ? null : slash < 0 ? mapped : new File(mapped, path.substring(slash));
			}
			if((file == null || !file.exists()) && rootFolder != null)
				file = new File(rootFolder, path);
			if(file != null && file.isDirectory())
				file = new File(file, "index.html");
			if(file == null || !file.isFile())
				return false;
			final String type = mimeTypes.getMimeByExtension(file.getName());
			if(type != null)
				response.getHeaders().put(HttpHeader.CONTENT_TYPE, type);
			response.write(true, ByteBuffer.wrap(Files.readAllBytes(file.toPath())), callback);
			return true;
		}
	}

	/**
	 * The offset of the range that is bound, or -1
	 */
	public int getBoundOffset() {
		return boundOffset;
	}

	public int getWebServerPort() {
		return httpConnector != null ? httpConnector.getLocalPort() : 0;
	}

	/**
	 * The HTTPS port, 0 without HTTPS
	 */
	public int getSecureWebServerPort() {
		return httpsConnector != null ? httpsConnector.getLocalPort() : 0;
	}

	/**
	 * 0: the stand-in has no HTTP/3
	 */
	public int getHttp3Port() {
		return 0;
	}

	/**
	 * Which ports failed in the last start, and why
	 */
	public String getStartFailure() {
		return startFailure;
	}

	/**
	 * @return true once stopped
	 */
	public synchronized boolean stopWebServer(final long timeoutMillis) {
		if(server == null)
			return true;
		try {
			server.setStopTimeout(timeoutMillis);
			server.stop();
		}
		catch(Exception e) {
			return false;
		}
		if(!server.isStopped())
			return false;
		server = null;
		httpConnector = httpsConnector = null;
		boundOffset = -1;
		return true;
	}
}

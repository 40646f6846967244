package com.zaltenex.webserver;

import com.iizix.ILog;
import com.iizix.SystemConfig;
import com.iizix.Utilities;
import com.iizix.jetty.IExternalBrowserPages;
import com.iizix.jetty.IWSFileProviderServer;
import com.iizix.jetty.ZalteNexInstances;
import com.iizix.jetty.IntegratedWebServer;
import com.iizix.js.JSFiles;
import com.iizix.nio.WebSocketAcceptor;
import com.iizix.text.HTMLUtilities;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import org.eclipse.core.runtime.Platform;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

/**
 * The activator class controls the plug-in life cycle
 */
public class InternalWebServer extends AbstractUIPlugin {
	// The plug-in ID
	public static final String PLUGIN_ID = "com.zaltenex.webserver"; //$NON-NLS-1$

	// The shared instance
	private static volatile InternalWebServer plugin;

	static volatile BundleContext bundleContext = null;

	/**
	 * The web server client root path
	 */
	static volatile String serverRoot = null;

	// Caché de la raíz
	private static volatile File cachedRootDirectory = null;

	@Override
	public void start(final BundleContext passedContext) throws Exception {
		ILog.INFO(InternalWebServer.class, "Starting Web Server plug-in"); //$NON-NLS-1$
		// The superclass starts first, and only then is the instance published through
		// getInstance.
		super.start(passedContext);
		plugin = this;
		bundleContext = passedContext;
	}

	/**
	 * Returns the shared instance
	 *
	 * @return the shared instance
	 */
	public static InternalWebServer getInstance() {
		return plugin;
	}

	/**
	 * The web server mappings of resources. The Key in this mapping is an URL to
	 * resolve and the File the file used to resolve them
	 */
	private final Map<String, File> webServerMappings = new ConcurrentHashMap<>();

	// El registro de los zalteNex abiertos en esta máquina: permite ver, cuando el
	// rango está ocupado, cuál de ellos es el que tiene cada puerto
	private final ZalteNexInstances instances = new ZalteNexInstances();
	private File rootFolder;
	private IExternalBrowserPages externalPages;
	private IWSFileProviderServer fileProviderServer;
	private WebSocketAcceptor webSocketAcceptor;
	// El listener que hay que avisar cuando el internal web server arranca, el
	// código que lo quiera saber
	private Consumer<IntegratedWebServer> startListener;
	// Resultado del proceso de localización de puerto del último arranque
	private volatile String startFailure;
	/**
	 * Empty until the first start attempt, so failure descriptions list no holders before then.
	 */
	private volatile int[] candidateOffsets = new int[0];
	/**
	 * Stays -1 until a start succeeds, and is reset to -1 on stop and at the beginning of every
	 * attempt.
	 */
	private volatile int boundOffset = -1;

	// Oyentes del estado del servidor: se avisan cuando se para, cuando arranca
	// y cuando falla al arrancar
	private final CopyOnWriteArrayList<Runnable> stateListeners = new CopyOnWriteArrayList<>();

	private volatile IntegratedWebServer webServer;

	/**
	 * Same as the five-argument form with no start listener.
	 */
	public synchronized int startWebServer(final File rootFolderPassed, final IExternalBrowserPages externalPagesPassed,
			final IWSFileProviderServer fileProviderServerPassed,
			final WebSocketAcceptor webSocketAcceptorPassed) {
		return startWebServer(rootFolderPassed, externalPagesPassed, fileProviderServerPassed, webSocketAcceptorPassed,
				null);
	}

	public synchronized int startWebServer(final File rootFolderPassed, final IExternalBrowserPages externalPagesPassed,
			final IWSFileProviderServer fileProviderServerPassed,
			final WebSocketAcceptor webSocketAcceptorPassed, final Consumer<IntegratedWebServer> startListenerPassed) {
		// Comprobar si ya está corriendo
		if(webServer != null) {
			ILog.SEVERE(getClass(), "Failed starting web server: it is already running");
			// Zero means failure for every caller, the same value doStart returns when no port
			// could be bound.
			return 0;
		}

		this.rootFolder = rootFolderPassed;
		this.externalPages = externalPagesPassed;
		this.fileProviderServer = fileProviderServerPassed;
		this.webSocketAcceptor = webSocketAcceptorPassed;
		this.startListener = startListenerPassed;

		// Cargar los mappings
		webServerMappings.clear();
		// Mappings are rebuilt on every start. Root names whose file is null are left out, so
		// getWebServerMapping returns null for them.
		for(String current : JSFiles.getRootFiles()) {
			File file = JSFiles.getFile(current);
			if(file != null)
				webServerMappings.put(current, file);
		}

		final String myrootDirPath = JSFiles.getRoot(null).getAbsolutePath();

		// SSL
		KeyStore ks = null;
		String password = null;
		final Preference preference = Preference.getInstance();
		// An empty keyStore preference means no keystore is passed to the server.
		if(!preference.keyStore.isEmpty()) {
			try {
				KeyStore pkcs12 = KeyStore.getInstance("PKCS12");

				// Cargar
				try(FileInputStream fis = new FileInputStream(new File(preference.keyStore));) {
					// The whole keystore is read into memory first. If available() or a single
					// read() disagrees with the file length, an IOException is raised. It is
					// caught below, and the server then starts without SSL.
					int length = fis.available();
					if(length != new File(preference.keyStore).length())
						throw new IOException("Different file size and data");
					byte[] data = new byte[length];
					if(fis.read(data) != length)
						throw new IOException("Different file size and data");
					pkcs12.load(new ByteArrayInputStream(data), preference.password.toCharArray());
					// ks and password are set only after load succeeds, so any failure leaves both
					// null.
					ks = pkcs12;
					password = preference.password;
				}
			}
			catch(IOException | NoSuchAlgorithmException | CertificateException | KeyStoreException e) {
				ILog.SEVERE(getClass(),
						"Failed loading the PKCS#12 keystore file \"" + preference.keyStore + "\" for SSL", e);
			}
		}

		// Arrancar
		ILog.INFO(this.getClass(), "Starting integrated web server with root " + myrootDirPath);
		return doStart(myrootDirPath, ks, password);
	}

	private int doStart(final String myrootDirPath, KeyStore ks, String password) {
		final Preference preference = Preference.getInstance();
		// Si el puerto del zalteNex viene por el -D, se usa tal cual, sin reintentos
		final boolean overrideActive = Preference.isPortOverridden();
		final String wsid = preference.getWorkspaceId();
		// With the -D port override there is exactly one candidate, offset 0, so no other port is
		// tried. Otherwise the candidates come from the configured offset count and the last
		// remembered offset, excluding offsets that other workspaces have claimed in the registry.
		final int[] candidates = overrideActive ? new int[] {0}
				: ZalteNexInstances.candidateOffsets(preference.getOffsetCount(), preference.wsPortOffsetLast,
						instances.claimedByOthers(wsid));
		// Reset before each attempt so that getBoundOffset, getStartFailure and describeHolders
		// reflect this start, not the previous one.
		candidateOffsets = candidates;
		boundOffset = -1;
		startFailure = null;
		int result = 0;
		IntegratedWebServer started = null;
		try {
			// The new server stays local until its start returns a non-zero result. A failed start
			// therefore leaves webServer null, and a later start or restart is not refused as
			// "already running".
			started = new IntegratedWebServer(rootFolder, webServerMappings, myrootDirPath);
			// Lectura por petición, para que los ajustes de Preferences surtan
			// efecto sin reiniciar el servidor (el bloqueo de remote-designer)
			started.setRemoteDesignerAllowed(() -> Preference.getInstance().allowRemoteDesigner);
			result = started.startWebServer(externalPages, fileProviderServer, webSocketAcceptor, preference.extServerURL,
					candidates, preference::createPortConfigs, ks, password, preference.useGzip);
			if(result != 0) {
				webServer = started;
				serverRoot = myrootDirPath;
			}
		}
		catch(Throwable t) {
			ILog.SEVERE(getClass(), "Failed starting the integrated web server", t);
		}

		if(result == 0) {
			// El servidor no ha arrancado: se deja la causa en una frase para que
			// se pueda cambiar el rango en Preferences y reintentar
			startFailure = describeFailure(preference, overrideActive, started != null ? started.getStartFailure() : null);
			ILog.SEVERE(getClass(), startFailure);
			notifyStateListeners();
			return 0;
		}

		boundOffset = started.getBoundOffset();
		final String wsroot = getWorkspacePath();
		// An overridden port is neither remembered nor claimed, so a one-off -D run does not
		// change the stored offset or the reservation of this workspace.
		if(!overrideActive) {
			// Recordar el desplazamiento y reservarlo para este workspace
			preference.rememberOffset(boundOffset);
			instances.claim(wsid, wsroot, boundOffset);
		}
		instances.register(new ZalteNexInstances.Instance(ProcessHandle.current().pid(),
				wsroot, wsid, started.getWebServerPort(), started.getSecureWebServerPort(),
				started.getHttp3Port(),
				preference.getEffectiveBindAddress(), overrideActive, SystemConfig.VERSION_BUILD,
				java.time.Instant.now().toString()));

		// Avisar si el servidor no ha quedado en los puertos configurados
		if(!overrideActive && boundOffset != 0)
			ILog.WARNING(getClass(),
					"The zalteNex web server uses HTTP " + started.getWebServerPort()
							+ (started.getSecureWebServerPort() != 0 ? " and HTTPS " + started.getSecureWebServerPort() : "")
							+ ", not " + preference.wsPort + "/" + preference.wsSecurePort + ": "
							+ describeBlockers(preference, candidates, boundOffset));

		// Avisar, si hay quien quiera saberlo
		final Consumer<IntegratedWebServer> listener = startListener;
		if(listener != null)
			try {
				listener.accept(started);
			}
			catch(Throwable t) {
				ILog.SEVERE(getClass(), "Failed notifying the web server start", t);
			}
		notifyStateListeners();
		return result;
	}

	/**
	 * Arranca el servidor de nuevo con la configuración actual de Preferences,
	 * parándolo antes si está en marcha
	 *
	 * @return null si ha arrancado; en otro caso, la causa (lista para el diálogo)
	 */
	public synchronized String restartWebServer() {
		// A restart reuses the arguments of the last startWebServer call. A null acceptor is taken
		// to mean start was never requested.
		if(webSocketAcceptor == null)
			return "The internal web server was never asked to start in this zalteNex";
		// If the stop times out, the old server is kept and no new start is attempted.
		if(webServer != null && !stopWebServer(45_000))
			return "Failed stopping web server, it may still be in stopping state";
		if(startWebServer(rootFolder, externalPages, fileProviderServer, webSocketAcceptor, startListener) != 0)
			return null;
		return startFailure;
	}

	/**
	 * La frase que se muestra en el diálogo de arranque fallido, y en el registro.
	 * Dice quién tiene los puertos y cómo cambiar el rango en Preferences
	 */
	private String describeFailure(final Preference preference, final boolean overrideActive,
			final String detail) {
		final StringBuilder sb = new StringBuilder();
		if(overrideActive)
			sb.append("The internal web server could not start on the port of -D")
					.append(Preference.PROP_PORT).append('=')
					.append(System.getProperty(Preference.PROP_PORT));
		else {
			// For example, wsPort 8080, wsSecurePort 8443 and span 3 give "HTTP 8080-8082 and
			// HTTPS 8443-8445".
			final int span = preference.getOffsetCount();
			sb.append("The internal web server could not bind any port of HTTP ")
					.append(preference.wsPort).append('-').append(preference.wsPort + span - 1)
					.append(" and HTTPS ").append(preference.wsSecurePort).append('-')
					.append(preference.wsSecurePort + span - 1)
					.append(": another zalteNex or another program holds them");
			// A quién: los puertos que están en el registro lo dicen, los demás
			// los tiene otro programa
			final String holders = describeHolders(preference, candidateOffsets);
			if(!holders.isEmpty())
				sb.append(" (").append(holders).append(')');
			sb.append(". Change the range in Preferences > IIZI > Web Server and press Apply and Restart web server");
		}
		if(detail != null && !detail.isEmpty())
			sb.append(". Detail: ").append(detail);
		return sb.toString();
	}

	/**
	 * El registro puerto a puerto del rango: qué zalteNex tiene cada uno, o si lo
	 * tiene otro programa
	 */
	private String describeHolders(final Preference preference, final int[] candidateOffsets) {
		final StringBuilder holders = new StringBuilder();
		// Every candidate of the last attempt is listed, in try order. Ports not found in the
		// registry are reported as held by another program. With no candidates the result is
		// empty, and describeFailure then adds no parentheses.
		for(int offset : candidateOffsets) {
			final int port = preference.wsPort + offset;
			final ZalteNexInstances.Instance holder = instances.holderOf(port);
			if(holders.length() > 0)
				holders.append(", ");
			holders.append(port).append(' ')
					.append(holder != null ? holder.describe() : "another program");
		}
		return holders.toString();
	}

	// Lo mismo, para el aviso de arranque bueno pero desplazado: solo los que
	// están por delante del que se ha quedado
	private String describeBlockers(final Preference preference, final int[] candidateOffsets,
			final int boundOffset) {
		final StringBuilder blockers = new StringBuilder();
		for(int offset : candidateOffsets) {
			// Only the offsets tried before the bound one are listed. For candidates {0, 1, 2}
			// with bound offset 2, the ports wsPort and wsPort+1 are listed.
			if(offset == boundOffset)
				break;
			final int port = preference.wsPort + offset;
			final ZalteNexInstances.Instance holder = instances.holderOf(port);
			if(blockers.length() > 0)
				blockers.append(", ");
			blockers.append(port).append(" held by ")
					.append(holder != null ? holder.describe() : "another program");
		}
		return blockers.toString();
	}

	/**
	 * La ruta del workspace de este zalteNex: con qué se identifica en su registro y
	 * en los mensajes. Devuelve una cadena vacía si no se puede obtener
	 */
	public static String getWorkspacePath() {
		// Converting the URL to a URI fails on unescaped characters such as spaces. In that case
		// the raw URL path is used, and an empty string is returned if even that fails.
		try {
			return new File(Platform.getInstanceLocation().getURL().toURI()).getPath();
		}
		catch(Throwable t) {
			try {
				return Platform.getInstanceLocation().getURL().getPath();
			}
			catch(Throwable t1) {
				return "";
			}
		}
	}

	/**
	 * La causa, lista para pintar, del último arranque fallido, o null
	 */
	public String getStartFailure() {
		return startFailure;
	}

	/**
	 * Desplazamiento del rango en el que ha quedado este zalteNex (0, 1, ...), o -1
	 * si el servidor no ha arrancado
	 */
	public int getBoundOffset() {
		return boundOffset;
	}

	/**
	 * El puerto del HTTP/3 del servidor, o 0 si no ha arrancado
	 */
	public int getHttp3Port() {
		final IntegratedWebServer server = this.webServer;
		return server != null ? server.getHttp3Port() : 0;
	}

	/**
	 * El registro de los zalteNex abiertos en esta máquina, para quien quiera verlo
	 */
	public ZalteNexInstances getInstances() {
		return instances;
	}

	/**
	 * Olvida el desplazamiento recordado de este workspace y su reserva en el
	 * registro
	 */
	public void forgetWorkspacePort() {
		// -1 clears the remembered offset, so the next start does not prefer any offset.
		Preference.getInstance().rememberOffset(-1);
		instances.forget(Preference.getInstance().getWorkspaceId());
	}

	/**
	 * Los desplazamientos del rango reservados por OTROS zalteNex en esta máquina
	 */
	public Set<Integer> getClaimedByOthers() {
		return instances.claimedByOthers(Preference.getInstance().getWorkspaceId());
	}

	/**
	 * Se avisa cuando el servidor para, arranca o falla al arrancar
	 */
	public void addStateListener(Runnable listener) {
		stateListeners.add(listener);
	}

	public void removeStateListener(Runnable listener) {
		stateListeners.remove(listener);
	}

	private void notifyStateListeners() {
		for(Runnable listener : stateListeners)
			try {
				listener.run();
			}
			catch(Throwable t) {
				ILog.WARNING(getClass(), "Web server state listener failed: " + t);
			}
	}

	public synchronized boolean stopWebServer(final long timeout) {
		// Sin servidor no hay nada que parar
		if(webServer == null)
			return true;
		// When the inner stop fails, every field is kept, so the server still counts as running
		// and its registry entry stays in place.
		if(!webServer.stopWebServer(timeout))
			return false;
		webServer = null;
		serverRoot = null;
		// The cache is cleared so that getRootDirectory resolves the root of the next start, which
		// may differ.
		cachedRootDirectory = null;
		boundOffset = -1;
		// Quitar este zalteNex del registro
		instances.unregister();
		notifyStateListeners();
		return true;
	}

	public int getWebServerPort() {
		final IntegratedWebServer server = this.webServer;
		return server != null ? server.getWebServerPort() : 0;
	}

	public int getSecureWebServerPort() {
		final IntegratedWebServer server = this.webServer;
		return server != null ? server.getSecureWebServerPort() : 0;
	}

	@Override
	public void stop(final BundleContext context) throws Exception {
		// Parar el servidor web
		if(!stopWebServer(5000))
			ILog.WARNING(InternalWebServer.class, "Failed to stop web server within 5 seconds, exiting anyway..."); //$NON-NLS-1$
		// This runs even when stopping timed out, so the registry never keeps an entry for a
		// plug-in that is shutting down.
		instances.unregister();
		// The shared instance and context are cleared before super.stop, so getInstance returns
		// null from this point on.
		plugin = null;
		bundleContext = null;
		ILog.INFO(InternalWebServer.class, "Web Server plug-in stopped"); //$NON-NLS-1$
		super.stop(context);
	}

	/**
	 * Returns the web server client root. If the internal web server has not been
	 * started, the method returns null. If the server is stopped and then started
	 * again this method properly returns the new root
	 *
	 * @return the web server client root, or null
	 */
	public File getRootDirectory() {
		// The canonical root is computed lazily from serverRoot and cached until the next stop.
		// Two threads may both compute it, and they get the same result.
		File myRootDirectory = cachedRootDirectory;
		if(myRootDirectory == null) {
			String myServerRoot = serverRoot;

			if(myServerRoot != null)
				cachedRootDirectory = myRootDirectory = Utilities.getCanonicalFile(myServerRoot);
		}

		return myRootDirectory;
	}

	/**
	 * Gets the URL starting with <code>http://127.0.0.1:XXXXX/</code>, where
	 * xxxxx is the web server port, to access the file with the given name. The
	 * provided file name, if provided, must exist or an <code>InternalError</code>
	 * will be thrown. To get always the web server URL just pass an empty filename
	 * <code>&quot;&quot;</code>
	 *
	 * @param fileName
	 *            the file name relative to the server root
	 * @return the HTTP URL of the file
	 * @throws InternalError
	 *             if the file does not exists
	 */
	public String getHTTPFileUrl(final String fileName) {
		// Paths are resolved against JSFiles.getRoot, not the server root. The port is 0 when the
		// server is not running. An empty name skips the existence check and gives the bare server
		// URL.
		File myRootDirectory = JSFiles.getRoot(null);
		if(!fileName.isEmpty() && !new File(myRootDirectory, fileName).exists())
			throw new InternalError("File not found: " + fileName);
		return "http://127.0.0.1:" + getWebServerPort() + "/" + fileName;
	}

	/**
	 * Loads an HTML file from the server root.
	 *
	 * @param fileName
	 *            the HTML file name to load
	 * @return in case of failure returns a string describing the error
	 */
	public String loadHTML(final String fileName) {
		File myRootDirectory = JSFiles.getRoot(null);
		// Read and path errors are not thrown. They come back as an HTML error page, with the
		// message and stack trace HTML-escaped.
		if(fileName.isEmpty())
			throw new InternalError("filename is empty");

		File file = null;
		try {
			file = new File(myRootDirectory, fileName);
			return Files.readString(file.toPath());
		}
		catch(IOException | InvalidPathException e) {
			ILog.WARNING(getClass(), "Failed loading file " + file, e);
			return "<!doctype html><html lang=en><head><meta charset=utf-8><title>Error</title></head><body><h1>"
					+ HTMLUtilities.escapeString("File name \"" + file + "\": " + e.getMessage(), false)
					+ "</h1>" + "<pre>"
					+ HTMLUtilities.escapeString(Utilities.getStackTrace(e), false) + "</pre>"
					+ "</body></html>";
		}
	}

	/**
	 * Gets the <code>file:</code> URL of the given file in the server root
	 *
	 * @param fileName
	 *            the file name relative to the server root
	 * @return the file URL
	 * @throws InternalError
	 *             if the file does not exists
	 */
	public String getFileUrl(final String fileName) {
		File myRootDirectory = JSFiles.getRoot(null);
		if(!fileName.isEmpty() && !new File(myRootDirectory, fileName).exists())
			throw new InternalError("File not found: " + fileName);
		try {
			return new File(myRootDirectory, fileName).getAbsoluteFile().toURI().toURL().toExternalForm();
		}
		catch(MalformedURLException e) {
			// No debería suceder
			return "file:///" + new File(myRootDirectory, fileName).getAbsolutePath().replace('\\', '/');
		}
	}

	/**
	 * Returns the current web server or null if it is not running
	 *
	 * @return the current web server or null if it is not running
	 */
	public IntegratedWebServer getServer() {
		return webServer;
	}

	/**
	 * Returns the file (or folder) that was mapped to the given alias when the
	 * web server was started
	 *
	 * @param alias
	 *            the alias mapped to a file or folder in this web server
	 * @return the mapped file or null if the given <code>alias</code> is not found
	 */
	public File getWebServerMapping(final String alias) {
		return webServerMappings.get(alias);
	}
}

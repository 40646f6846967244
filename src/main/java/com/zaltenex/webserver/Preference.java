package com.zaltenex.webserver;

import com.iizix.ILog;
import com.iizix.comm.PortConfig;
import com.iizix.prop.Atom;
import com.iizix.prop.PasswordProp;
import com.iizix.prop.PropException;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.UUID;

import org.eclipse.core.runtime.preferences.AbstractPreferenceInitializer;
import org.eclipse.jface.preference.IPersistentPreferenceStore;
import org.eclipse.jface.preference.IPreferenceStore;

/**
 * This class manages server settings defined in the iizi preference store. 
 * 
 */
public class Preference extends AbstractPreferenceInitializer
{
	private static Preference instance;
	public static final String PROP_PORT = "com.zaltenex.webserver.port";
	public static final String PROP_SECURE_PORT = "com.zaltenex.webserver.securePort";
	public static final String PROP_BIND = "com.zaltenex.webserver.bind";
	public static final int DEFAULT_RANGE = 10;
	
	/**
	 * Gets the singleton instance of the Preferences class, loading it from the
	 * store the first time called.
	 * @return The instance
	 */
	public synchronized static Preference getInstance()
	{
		Preference inst = instance;
		if(inst == null)
		{
			// Defaults must be registered in the store before loading, so keys that were never
			// saved read back as these values instead of 0, false or empty.
			inst = new Preference();
			inst.setDefaults();
			inst.loadFromStore();
			instance = inst;
		}
		
		return inst;
	}
	
	/**
	 * The external server URL (protocol, name and port) by which the server is accessed
	 */
	public String extServerURL;
	
	/**
	 * Address to bind to.
	 */
	public String bindAddress;

	/**
	 * Web server port.
	 */
	public int wsPort;
	
	/**
	 * Web server port end of range.
	 */
	public int wsPortEnd;

	/**
	 * Web server secure port.
	 */
	public int wsSecurePort;
	
	/**
	 * Web server secure port end of range
	 */
	public int wsSecurePortEnd;

	/*
	 * The offset currently being used.
	 */
	public int wsPortOffsetLast;

	/**
	 * Allow remote access to designer over http.
	 */
	public boolean allowRemoteDesigner;
	
	/**
	 * The keystore definition used in the secure port of the web server
	 */
	public String keyStore;
	
	/**
	 * Enable gzip on the web server.
	 */
	public boolean useGzip;
	
	/**
	 * The number of resources to cache in the web server resource cache
	 */
	public int cacheCount;

	/**
	 * The minimum size in KBytes of web server resources to cache
	 */
	public int cacheMin;

	/**
	 * The maximum size in KBytes of web server resources to cache
	 */
	public int cacheMax;
	
	/**
	 * The password to open the {@link #keyStore}.
	 */
	public String password;
	
	/**
	 * Enable verbose trace for the web server
	 */
	public boolean doVerboseTrace;
	
	/**
	 * Domain name to request Let's Encrypt certificates for.
	 */
	public String domainName;
	
	/**
	 * Let's Encrypt Terms Of Service URI
	 */
	public String tosURI;
	
	/**
	 * Let's Encrypt Terms Of Service agreed to.
	 */
	public boolean tosAccepted;

	public static boolean isPortOverridden() {
		return getIntegerProperty(PROP_PORT) != null;
	}

	public static boolean isBindOverridden() {
		String s = System.getProperty(PROP_BIND);
		// A blank property counts as unset, so whitespace alone never replaces the stored bind
		// address.
		return s != null && !s.isBlank();
	}
	
	public String getEffectiveBindAddress() {
		return isBindOverridden() ? System.getProperty(PROP_BIND).trim() : bindAddress;
	}
	
	/**
	 * Gets the number of offset values covered by this configuration,
	 * which is the number of secure/insecure pairs of ports.  At least 1. 
	 * @return the number of pairs
	 */
	public int getOffsetCount() {
		// Pairs are limited by the shorter of the two ranges. With the defaults 2800..2809 and
		// 4800..4809 this gives min(9, 9) + 1 = 10. With 2800..2803 it gives min(3, 9) + 1 = 4. If
		// an end lies below its start, the result is still 1.
		return Math.max(1, Math.min(wsPortEnd - wsPort, wsSecurePortEnd - wsSecurePort) + 1);
	}
	
	/**
	 * Creates a complete set of configured ports with no offset.
	 * @return The shared PortConfig instances
	 */
	public PortConfig[] createPortConfigs() {
		return createPortConfigs(0);
	}
	
	/**
	 * The offset applies only to the stored range. When the port system property is set, the
	 * offset is ignored and fixed ports are returned.
	 */
	public PortConfig[] createPortConfigs(int offset) {
		String extHost = extractHost(extServerURL);
		boolean tls = false;
		int extPort = 0;
		if(extHost != null) {
			// The TLS flag follows the scheme of the external URL and is put on the plain-port
			// config. The external port goes only to the secure config.
			tls = extServerURL.trim().startsWith("https://");
			try {
				// URI.getPort returns -1 when the URL has no port, and the range check turns that
				// into 0, as it does for an unparsable URL.
				extPort = new URI(extServerURL.trim()).getPort();
				if(extPort < 1 || extPort > 0xffff) 
					extPort = 0;
			} catch(Exception e) {
				extPort = 0;
			}
		}
		String bindAddress = getEffectiveBindAddress();

		Integer portOverride = getIntegerProperty(PROP_PORT);
		if (portOverride != null) {
			Integer securePortOverride = getIntegerProperty(PROP_SECURE_PORT);
			// The secure port comes from its own system property, or else from the stored value. A
			// negative result drops the secure config and returns a single plain-port entry.
			int securePort = securePortOverride != null ? securePortOverride : wsSecurePort;
			PortConfig config = new PortConfig(portOverride, false, tls, bindAddress, extHost, 0, null);
			return securePort < 0 ? new PortConfig[] {config} :
				new PortConfig[] { 
					config, 
					new PortConfig(securePort, true, false, bindAddress, extHost, extPort, null) };
		}
		return new PortConfig[] { 
				new PortConfig(wsPort + offset, false, tls, bindAddress, extHost, 0, null), 
				new PortConfig(wsSecurePort + offset, true, false, bindAddress, extHost, extPort, null) };
	}

	/**
	 * Returns null for a null, blank or unparsable URL, and for one without a host part.
	 */
	static String extractHost(String url) {
		if(url == null || url.isBlank())
			return null;
		try {
			String host = new URI(url.trim()).getHost();
			return host == null || host.isEmpty() ? null : host;
		} catch(URISyntaxException e) {
			return null;
		}
	}
	
	private static Integer getIntegerProperty(String name) {
		String val = System.getProperty(name);
		if(val == null || val.isBlank())
			return null;
		try {
			return Integer.valueOf(val.trim());
		} catch(NumberFormatException e) {
			// Malformed values are logged and treated as unset rather than failing startup.
			ILog.SEVERE(Preference.class, "System property " + name + "=\"" + val + "\" is not a number: ignored");
			return null;
		}
	}

	/**
	 * Gets the workspace ID, which is stored synchronized with the application
	 * preferences.  If not existing in the settings, a new one will be created 
	 * and saved.
	 * 
	 * @return The workspace ID, not null.
	 */
	public synchronized String getWorkspaceId()
	{
		// Synchronized so that concurrent first calls on this instance cannot each generate and
		// store a different ID.
		IPreferenceStore prefs = InternalWebServer.getInstance().getPreferenceStore();
		String id = prefs.getString("workspaceId");
		if(id == null || id.isEmpty())
		{
			id = UUID.randomUUID().toString();
			prefs.setValue("workspaceId", id);
			saveIfNeeded(prefs);
		}
		return id;
	}

	/**
	 * Save off the offset in the last port range used in the configuration to allow it to
	 * be reused.
	 * @param offset The offset used
	 */
	public void rememberOffset(int offset) {
		wsPortOffsetLast = offset;
		IPreferenceStore prefs = InternalWebServer.getInstance().getPreferenceStore();
		prefs.setValue("wsPortOffsetLast", offset);
		saveIfNeeded(prefs);
	}

	/**
	 * Only persistent stores are written. A failed save is logged as a warning, and the value
	 * stays set in the in-memory store.
	 */
	private static void saveIfNeeded(IPreferenceStore store) {
		if (store instanceof IPersistentPreferenceStore) {
			IPersistentPreferenceStore ps = (IPersistentPreferenceStore)store;
			if (ps.needsSaving()) {
				try {
					ps.save();
				}
				catch(IOException e) {
					ILog.WARNING(Preference.class, "Failed saving the web server preferences: " + e.getMessage());
				}
			}
		}
	}
	
	// The constructor has defaults initialized
	public Preference()
	{
		resetDefaults();
	}
	
	void resetDefaults() {
		extServerURL = null;
		bindAddress = null;
		wsPort = 2800;
		wsPortEnd = 2800 + DEFAULT_RANGE - 1;
		wsSecurePort = 4800;
		wsSecurePortEnd = 4800 + DEFAULT_RANGE - 1;
		// -1 means no offset has been remembered yet.
		wsPortOffsetLast = -1;
		allowRemoteDesigner = false;
		keyStore = "";
		password = "";
		useGzip = true;
		cacheCount = 1000;
		cacheMin = 7;
		cacheMax = 120;
		doVerboseTrace = false;
		domainName = "";
		tosURI = "";
		tosAccepted = false;
	}

	/**
	 * Initializes the web server preference store with default values.
	 */
	public void initializeDefaultPreferences()
	{
		// A fresh instance is used so that the registered defaults are the constructor values, not
		// edits made to the singleton.
		Preference defs = new Preference();
		defs.setDefaults();
	}
	
	// This should only be called on a default instance of the class
	// that is left untouched between setting and loading.
	private void setDefaults()
	{
		IPreferenceStore prefs = InternalWebServer.getInstance().getPreferenceStore();
		prefs.setDefault("extServerURL", extServerURL != null ? extServerURL : "");
		prefs.setDefault("bindAddress", bindAddress != null ? bindAddress : "");
		prefs.setDefault("wsPort", wsPort);
		prefs.setDefault("wsPortEnd", wsPortEnd);
		prefs.setDefault("wsSecurePort", wsSecurePort);
		prefs.setDefault("wsSecurePortEnd", wsSecurePortEnd);
		prefs.setDefault("wsPortOffsetLast", wsPortOffsetLast);
		prefs.setDefault("allowRemoteDesigner", allowRemoteDesigner);
		prefs.setDefault("keyStore", keyStore);
		prefs.setDefault("password", new PasswordProp(Atom.SYSTEM).toElementString(password));
		prefs.setDefault("useGzip", useGzip);
		prefs.setDefault("cacheCount", cacheCount);
		prefs.setDefault("cacheMin", cacheMin);
		prefs.setDefault("cacheMax", cacheMax);
		prefs.setDefault("doVerboseTrace", doVerboseTrace);
		prefs.setDefault("domainName", domainName);
		prefs.setDefault("tosURI", tosURI);
		prefs.setDefault("tosAccepted", tosAccepted);
	}
	
	private void loadFromStore()
	{
		IPreferenceStore prefs = InternalWebServer.getInstance().getPreferenceStore();
		extServerURL = prefs.getString("extServerURL");
		bindAddress = prefs.getString("bindAddress");
		wsPort = prefs.getInt("wsPort");
		wsPortEnd = prefs.getInt("wsPortEnd");
		wsSecurePort = prefs.getInt("wsSecurePort");
		wsSecurePortEnd = prefs.getInt("wsSecurePortEnd");
		wsPortOffsetLast = prefs.getInt("wsPortOffsetLast");
		allowRemoteDesigner = prefs.getBoolean("allowRemoteDesigner");
		// Adapt a port range whose end lies before its start
		if(wsPortEnd < wsPort)
			wsPortEnd = wsPort + DEFAULT_RANGE - 1;
		if(wsSecurePortEnd < wsSecurePort)
			wsSecurePortEnd = wsSecurePort + DEFAULT_RANGE - 1;
		
		keyStore = prefs.getString("keyStore");
		try
		{
			password = (String) new PasswordProp(Atom.SYSTEM).fromElementString(prefs.getString("password"));
		}
		catch(PropException e)
		{
			// A password that cannot be decoded loads as empty instead of failing the whole load.
			password = "";
		}
		useGzip = prefs.getBoolean("useGzip");
		cacheCount = prefs.getInt("cacheCount");
		cacheMin = prefs.getInt("cacheMin");
		cacheMax = prefs.getInt("cacheMax");
		doVerboseTrace = prefs.getBoolean("doVerboseTrace");
		domainName = prefs.getString("domainName");
		tosURI = prefs.getString("tosURI");
		tosAccepted = prefs.getBoolean("tosAccepted");
	}
	
	public void saveToStore()
	{
		IPreferenceStore prefs = InternalWebServer.getInstance().getPreferenceStore();
		// wsPortOffsetLast is not written here; only rememberOffset stores it.
		prefs.setValue("extServerURL", extServerURL != null ? extServerURL : "");
		prefs.setValue("bindAddress", bindAddress != null ? bindAddress : "");
		prefs.setValue("wsPort", wsPort);
		prefs.setValue("wsPortEnd", wsPortEnd);
		prefs.setValue("wsSecurePort", wsSecurePort);
		prefs.setValue("wsSecurePortEnd", wsSecurePortEnd);
		prefs.setValue("allowRemoteDesigner", allowRemoteDesigner);
		prefs.setValue("keyStore", keyStore);
		prefs.setValue("password", new PasswordProp(Atom.SYSTEM).toElementString(password));
		prefs.setValue("useGzip", useGzip);
		prefs.setValue("cacheCount", cacheCount);
		prefs.setValue("cacheMin", cacheMin);
		prefs.setValue("cacheMax", cacheMax);
		prefs.setValue("doVerboseTrace", doVerboseTrace);
		prefs.setValue("domainName", domainName);
		prefs.setValue("tosURI", tosURI);
		prefs.setValue("tosAccepted", tosAccepted);
	}

}

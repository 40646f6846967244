/*
 * Each test starts a fresh TestPlugin, sets a port range with range(), then starts the web server
 * and checks the result. The checks cover the bound port, the log, the instance registry, and real
 * HTTP, HTTPS and curl requests. The tests use separate port ranges from 38000 upward. After each
 * test the plug-in is stopped, which also clears any -D port and bind overrides a test set.
 */
package com.zaltenex.webserver;

import static org.junit.jupiter.api.Assertions.*;

import com.iizix.jetty.ZalteNexInstances;
import com.iizix.nio.WebSocketAcceptor;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URI;
import java.security.KeyStore;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class InternalWebServerTest {
	TestPlugin plugin;

	@BeforeEach
	void start() throws Exception {
		plugin = new TestPlugin();
	}

	@AfterEach
	void stop() throws Exception {
		// lifeCycle stops the plug-in itself and leaves getInstance() null, so the second stop is
		// skipped there.
		if(InternalWebServer.getInstance() != null)
			plugin.stopPlugin();
	}

	int startServer() {
		// No external pages or file provider; returns the HTTP port, or 0 when the server did not
		// start.
		return plugin.startWebServer(plugin.root, null, null, new WebSocketAcceptor());
	}

	static String fetch(String url, boolean gzip) throws Exception {
		HttpURLConnection con = (HttpURLConnection)new URI(url).toURL().openConnection();
		if(gzip)
			con.setRequestProperty("Accept-Encoding", "gzip");
		// Asking for the content encoding opens the connection, so the Accept-Encoding header must
		// be set before it; gzip is expected only when asked for.
		assertEquals(gzip ? "gzip" : null, con.getContentEncoding());
		try(InputStream in = gzip ? new GZIPInputStream(con.getInputStream()) : con.getInputStream()) {
			// Decoded with the default charset, which is enough for the ASCII test page.
			return new String(in.readAllBytes());
		}
	}

	@Test
	void lifeCycle() throws Exception {
		assertSame(plugin, InternalWebServer.getInstance());
		assertTrue(plugin.log.contains("INFO Starting Web Server plug-in"));
		// HTTP 38000-38001 and HTTPS 39000-39001; offset 0 is free, so the server binds 38000.
		plugin.range(38000, 2);
		assertEquals(38000, startServer());
		assertNotNull(plugin.getInstances().holderOf(38000));
		plugin.stopPlugin();
		assertNull(InternalWebServer.getInstance());
		assertNull(plugin.getServer());
		// Stopping the plug-in also removes this process's entry from the instance registry.
		assertNull(plugin.getInstances().holderOf(38000));
		new ServerSocket(38000).close(); // free again
	}

	@Test
	void startServesTheClientFiles() throws Exception {
		plugin.range(38010, 2);
		AtomicInteger told = new AtomicInteger();
		plugin.addStateListener(told::incrementAndGet);
		assertEquals(38010, plugin.startWebServer(plugin.root, null, null, new WebSocketAcceptor(),
				server -> told.addAndGet(10)));
		// The state listener adds 1 and the start callback adds 10, so 11 shows that each ran
		// exactly once.
		assertEquals(11, told.get());
		String page = fetch(plugin.getHTTPFileUrl("index.html"), false);
		assertTrue(page.startsWith("<html>zalteNex client"));
		// The gzip response must decode to the same page as the plain one.
		assertEquals(page, fetch(plugin.getHTTPFileUrl("index.html"), true));
		assertEquals(0, plugin.getBoundOffset());
		// The bound offset 0 is remembered as this workspace's last offset.
		assertEquals(0, Preference.getInstance().wsPortOffsetLast);
		assertEquals(38010, plugin.getInstances().holderOf(38010).httpPort());
		// Starting again while the server runs returns 0 instead of a port.
		assertEquals(0, startServer(), "already running");
	}

	@Test
	void heldPortShiftsToTheNextOffsetAndWarns() throws Exception {
		plugin.range(38020, 3);
		try(ServerSocket held = new ServerSocket(38020)) {
			// range(38020, 3) gives HTTP 38020-38022; 38020 is held, so offset 0 fails and offset
			// 1 binds 38021.
			assertEquals(38021, startServer());
		}
		assertEquals(1, plugin.getBoundOffset());
		// The warning names both ports of the skipped offset, HTTP 38020 and HTTPS 39020, and who
		// holds the port.
		assertTrue(plugin.log.contains("WARNING The zalteNex web server uses HTTP 38021, not 38020/39020: "
				+ "38020 held by another program"), plugin.log.toString());
		// The workspace's own offset comes first, though offset 0 is free again
		assertNull(plugin.restartWebServer());
		assertEquals(38021, plugin.getWebServerPort());
	}

	@Test
	void offsetsKeptByOtherWorkspacesComeLast() {
		plugin.range(38025, 2);
		// Offset 0 is claimed for another workspace, so it is tried after the unclaimed offset 1
		// and 38026 binds.
		new ZalteNexInstances().claim("another workspace", "/elsewhere", 0);
		assertTrue(plugin.getClaimedByOthers().contains(0));
		assertEquals(38026, startServer());
	}

	@Test
	void failureNamesEachPortAndItsHolder() throws Exception {
		plugin.range(38030, 2);
		// The parent is a live process other than this one, so its registry entry counts as
		// another running instance on 38031.
		long other = ProcessHandle.current().parent().orElseThrow().pid();
		new ZalteNexInstances().register(new ZalteNexInstances.Instance(other, "/other/workspace", "w2", 38031,
				39031, 0, "", false, "7.0", "now"));
		AtomicInteger told = new AtomicInteger();
		plugin.addStateListener(told::incrementAndGet);
		try(ServerSocket a = new ServerSocket(38030); ServerSocket b = new ServerSocket(38031)) {
			// With both 38030 and 38031 held, every offset fails and the start returns 0.
			assertEquals(0, startServer());
			// On failure, restartWebServer returns the same failure text; on success it returns
			// null.
			assertEquals(plugin.getStartFailure(), plugin.restartWebServer());
		}
		String failure = plugin.getStartFailure();
		// Each held port is named with its holder: a plain socket as another program, the
		// registered entry by workspace, pid and version.
		assertTrue(failure.startsWith("The internal web server could not bind any port of HTTP 38030-38031 and HTTPS "
				+ "39030-39031: another zalteNex or another program holds them (38030 another program, 38031 "
				+ "zalteNex of workspace /other/workspace (pid " + other + ", version 7.0))."), failure);
		// The detail part carries the bind error of each port that failed.
		assertTrue(failure.contains("Detail: HTTP 38030: Address already in use"), failure);
		// The listener is called once for each failed start: the first start and the restart.
		assertEquals(2, told.get());
		assertEquals(-1, plugin.getBoundOffset());
	}

	@Test
	void portOverrideBindsThatPortAlone() throws Exception {
		plugin.range(38040, 2);
		// The override replaces the range: 38045 lies outside 38040-38041 and is the only port
		// tried.
		System.setProperty(Preference.PROP_PORT, "38045");
		try(ServerSocket held = new ServerSocket(38045)) {
			// 38045 is held, so the start fails even though the range itself is free.
			assertEquals(0, startServer());
		}
		assertTrue(plugin.getStartFailure().startsWith(
				"The internal web server could not start on the port of -Dcom.zaltenex.webserver.port=38045"));
		assertEquals(38045, startServer());
		assertEquals(-1, Preference.getInstance().wsPortOffsetLast, "an override is not remembered");
	}

	@Test
	void httpsFromThePkcs12File() throws Exception {
		File p12 = new File(plugin.root.getParentFile(), plugin.root.getName() + ".p12");
		// keytool must exit with 0 after writing a PKCS#12 store with a self-signed RSA key for
		// localhost.
		assertEquals(0, new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
				"-keystore", p12.getPath(), "-storetype", "PKCS12", "-storepass", "secret", "-alias", "iizi",
				"-keyalg", "RSA", "-dname", "CN=localhost", "-ext", "san=dns:localhost").inheritIO().start().waitFor());
		Preference pref = plugin.range(38050, 1);
		pref.keyStore = p12.getPath();
		pref.password = "wrong";
		// With a wrong key store password, HTTP still starts and HTTPS is left out.
		assertEquals(38050, startServer());
		assertEquals(0, plugin.getSecureWebServerPort(), "no HTTPS without the key store");
		pref.password = "secret";
		// The restart reads the corrected password and adds HTTPS on 39050, which is 1000 above
		// the HTTP port.
		assertNull(plugin.restartWebServer());
		assertEquals(39050, plugin.getSecureWebServerPort());
		TrustManagerFactory trust = TrustManagerFactory.getInstance("PKIX");
		// Trusting the generated store itself makes the client accept the self-signed certificate;
		// its SAN dns:localhost matches the host of the URL.
		trust.init(KeyStore.getInstance(p12, "secret".toCharArray()));
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(null, trust.getTrustManagers(), null);
		HttpsURLConnection con = (HttpsURLConnection)new URI("https://localhost:39050/index.html").toURL()
				.openConnection();
		con.setSSLSocketFactory(ssl.getSocketFactory());
		assertEquals(200, con.getResponseCode());
	}

	@Test
	void restartMovesToTheNewRange() {
		// A restart before any start returns this message and starts nothing.
		assertEquals("The internal web server was never asked to start in this zalteNex", plugin.restartWebServer());
		plugin.range(38060, 1);
		assertEquals(38060, startServer());
		// The range moves while the server runs, so the restart rebinds on 38065.
		plugin.range(38065, 1);
		assertNull(plugin.restartWebServer());
		assertEquals(38065, plugin.getWebServerPort());
	}

	@Test
	void stopFreesThePortsAndTheRegistry() throws Exception {
		plugin.range(38070, 1);
		startServer();
		// Waits up to 5000 ms for the server to stop, and returns true once it has stopped.
		assertTrue(plugin.stopWebServer(5000));
		assertEquals(0, plugin.getWebServerPort());
		assertNull(plugin.getRootDirectory());
		assertNull(plugin.getInstances().holderOf(38070));
		// Binding 38070 again proves the stop released the port.
		new ServerSocket(38070).close();
	}

	@Test
	void forgetDropsTheWorkspacePort() {
		plugin.range(38075, 2);
		startServer();
		ZalteNexInstances another = new ZalteNexInstances();
		// A second registry under another workspace name sees offset 0 claimed by this running
		// workspace.
		assertEquals(java.util.Set.of(0), another.claimedByOthers("another workspace"));
		// Forgetting resets the remembered offset to -1 and withdraws the claim.
		plugin.forgetWorkspacePort();
		assertEquals(-1, Preference.getInstance().wsPortOffsetLast);
		assertEquals(java.util.Set.of(), another.claimedByOthers("another workspace"));
	}

	@Test
	void fileHelpers() throws Exception {
		plugin.range(38080, 1);
		startServer();
		File index = new File(plugin.root, "index.html");
		assertEquals("http://127.0.0.1:38080/index.html", plugin.getHTTPFileUrl("index.html"));
		assertEquals("http://127.0.0.1:38080/", plugin.getHTTPFileUrl(""));
		// A name that is not a file under the root throws InternalError instead of returning a
		// URL.
		assertThrows(InternalError.class, () -> plugin.getHTTPFileUrl("missing.html"));
		assertThrows(InternalError.class, () -> plugin.getFileUrl("missing.html"));
		assertEquals(index.toURI().toURL().toExternalForm(), plugin.getFileUrl("index.html"));
		assertEquals(java.nio.file.Files.readString(index.toPath()), plugin.loadHTML("index.html"));
		String error = plugin.loadHTML("<missing>.html");
		// For a missing file, loadHTML returns an error page with the full path HTML-escaped: <
		// and > become &lt; and &gt;, quotes become &quot;.
		assertTrue(error.contains("<h1>File name &quot;" + plugin.root + "/&lt;missing&gt;.html&quot;"), error);
		assertEquals(plugin.root.getCanonicalFile(), plugin.getRootDirectory());
		assertEquals(index, plugin.getWebServerMapping("index.html"));
		assertNotNull(plugin.getServer());
		assertEquals("", InternalWebServer.getWorkspacePath(), "no workspace outside the platform");
	}

	static String sh(String command) throws Exception {
		// stderr is merged into stdout, so a failing command's whole output becomes the assertion
		// message.
		Process p = new ProcessBuilder("sh", "-c", command).redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes()).trim();
		assertEquals(0, p.waitFor(), out);
		return out;
	}

	@Test
	void designerIsReadPerRequestForOtherComputers() throws Exception {
		plugin.range(38140, 1);
		startServer();
		// Another computer: a test host in a network namespace of its own
		sh("ip netns add zwtest && ip link add zw0 type veth peer name zw1 && ip link set zw1 netns zwtest"
				+ " && ip addr add 10.231.0.1/24 dev zw0 && ip link set zw0 up"
				+ " && ip netns exec zwtest sh -c 'ip addr add 10.231.0.2/24 dev zw1 && ip link set zw1 up'");
		try {
			// curl inside the namespace prints only the status code.
			String get = "ip netns exec zwtest curl -s -o /dev/null -w %{http_code} http://10.231.0.1:38140/";
			// From the other address, the Designer guard refuses /designer paths and any request
			// with a panel query parameter, but still serves plain files.
			assertEquals("403", sh(get + "designer/"));
			assertEquals("403", sh(get + "index.html?panel=main"));
			assertEquals("200", sh(get + "index.html"));
			assertEquals("404", sh("curl -s -o /dev/null -w %{http_code} http://10.231.0.1:38140/designer/"));
			// The guard reads this preference on every request, so the change takes effect without
			// a restart.
			Preference.getInstance().allowRemoteDesigner = true;
			assertEquals("404", sh(get + "designer/"));
		}
		finally {
			// The namespace is removed even when an assertion fails.
			sh("ip netns del zwtest");
		}
	}
}

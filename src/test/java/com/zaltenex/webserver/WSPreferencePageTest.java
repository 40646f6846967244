/*
 * Drives the web server preference page on a real SWT shell, reading its private controls through
 * TestPlugin.field and clicking buttons through their listeners. The tests cover field validation
 * and storing on OK and Apply. They also cover restarting a running server from the page, the
 * ports-in-use report and forgetting the workspace offset. The rest cover fields disabled by -D
 * overrides and taking over the key store made by the certificate page.
 */
package com.zaltenex.webserver;

import static org.junit.jupiter.api.Assertions.*;

import com.iizix.jetty.ZalteNexInstances;
import com.iizix.nio.WebSocketAcceptor;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.List;

import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class WSPreferencePageTest {
	TestPlugin plugin;
	Shell shell;
	WSPreferencePage page;

	@BeforeEach
	void start() throws Exception {
		plugin = new TestPlugin();
		shell = new Shell(Display.getDefault());
	}

	@AfterEach
	void stop() throws Exception {
		shell.dispose();
		plugin.stopPlugin();
	}

	void open() {
		page = new WSPreferencePage();
		page.init(null);
		page.createControl(shell);
	}

	<T> T control(String name) throws Exception {
		return TestPlugin.field(page, name);
	}

	void rejects(String message, Runnable change) {
		// Resetting to defaults and proving they pass means only the one change can cause the
		// rejection; it also undoes the previous case's change.
		page.performDefaults();
		assertTrue(page.performOk());
		change.run();
		assertFalse(page.performOk(), message);
		// The check uses startsWith because some messages, such as the key store one, go on with
		// the load error.
		assertTrue(page.getMessage().startsWith(message), page.getMessage());
	}

	@Test
	void validationRules() throws Exception {
		open();
		Text url = control("extServerUrlText"), bind = control("bindText"), keyStore = control("keyStorePathText"),
				password = control("passwordText");
		Spinner httpEnd = control("httpEndSpinner"), httpsEnd = control("httpsEndSpinner"),
				cacheMin = control("cacheMinSpinner"), cacheMax = control("cacheMaxSpinner");
		File notAKeyStore = new File(plugin.root, "index.html");
		rejects("The External server URL must start with http:// or https://", () -> url.setText("ftp://host"));
		rejects("Invalid Bind host name/address.", () -> bind.setText("[bad"));
		// The end 2799 is below the default start 2800.
		rejects("Invalid HTTP End port number: range is the Start port to 65534.", () -> httpEnd.setSelection(2799));
		rejects("Invalid HTTPS End port number: range is the Start port to 65534.", () -> httpsEnd.setSelection(4799));
		// HTTP 2800-4800 would contain HTTPS 4800-4809.
		rejects("The HTTP and HTTPS port ranges overlap.", () -> httpEnd.setSelection(4800));
		rejects("PKCS#12 file not found", () -> keyStore.setText("/no/such.p12"));
		// The file exists but the password is empty, and the password is checked before the store
		// is loaded.
		rejects("Password is not specified", () -> keyStore.setText(notAKeyStore.getPath()));
		// index.html is not PKCS#12, so loading it fails and the cause is appended to the message.
		rejects("Failed loading key store: ", () -> {
			keyStore.setText(notAKeyStore.getPath());
			password.setText("secret");
		});
		// The maximum 60 is below min + 1 = 65.
		rejects("Invalid Maximum length number: range is 'min+1' to 256.", () -> {
			cacheMin.setSelection(64);
			cacheMax.setSelection(60);
		});
		page.performDefaults();
		// Defaults restore the end port 2809 and clear the key store.
		assertEquals(2809, httpEnd.getSelection());
		assertEquals("", keyStore.getText());
	}

	@Test
	void okAndApplyStoreTheSettings() throws Exception {
		open();
		((Spinner)control("httpStartSpinner")).setSelection(3000);
		((Spinner)control("httpEndSpinner")).setSelection(3004);
		((Button)control("remoteDesignerButton")).setSelection(true);
		// OK writes both the Preference fields and the store.
		assertTrue(page.performOk());
		Preference pref = Preference.getInstance();
		assertEquals(3000, pref.wsPort);
		assertEquals(3004, plugin.store.getInt("wsPortEnd"));
		assertTrue(pref.allowRemoteDesigner);
		((Text)control("bindText")).setText("127.0.0.1");
		// Apply stores the settings without closing the page.
		page.performApply();
		assertEquals("127.0.0.1", plugin.store.getString("bindAddress"));
		// HTTP 3000-3004 has five ports against ten for HTTPS, so there are 5 offsets.
		assertEquals(5, pref.getOffsetCount());
	}

	@Test
	void applyAndRestartMovesTheServer() throws Exception {
		plugin.range(38100, 1);
		plugin.startWebServer(plugin.root, null, null, new WebSocketAcceptor());
		open();
		((Spinner)control("httpStartSpinner")).setSelection(38110);
		((Spinner)control("httpEndSpinner")).setSelection(38110);
		List<String> dialogs = TestPlugin.answerDialogs(shell);
		// Apply on a running server restarts it on 38110, and its dialog is answered.
		TestPlugin.click(control("applyButton"));
		assertEquals(List.of("Web Server Restarted"), dialogs);
		assertEquals(38110, plugin.getWebServerPort());
		// An empty bind address is reported as all interfaces.
		assertEquals("In use now: HTTP 38110, on all interfaces.", ((Label)control("portsInUseLabel")).getText());
	}

	@Test
	void portsInUseAndForget() throws Exception {
		// The parent is a live process, so it is listed as another instance.
		long other = ProcessHandle.current().parent().orElseThrow().pid();
		new ZalteNexInstances().register(new ZalteNexInstances.Instance(other, "/other", "w2", 2900, 0, 0, "", false,
				"7.0", "now"));
		// This process has already ended, so its pid is dead and its entry for 2901 is left out of
		// the label.
		Process gone = new ProcessBuilder("true").start();
		gone.waitFor();
		new ZalteNexInstances().register(new ZalteNexInstances.Instance(gone.pid(), "/gone", "w3", 2901, 0, 0, "",
				false, "7.0", "then"));
		plugin.range(38120, 2);
		// Holding 38120 shifts the server to 38121.
		try(ServerSocket held = new ServerSocket(38120)) {
			plugin.startWebServer(plugin.root, null, null, new WebSocketAcceptor());
		}
		open();
		// The label lists this server with the port it skipped, then each live instance.
		assertEquals("In use now: HTTP 38121, on all interfaces (38120 held by another program or kept for another "
				+ "workspace).\nzalteNex of workspace /other (pid " + other + ", version 7.0): HTTP 2900.",
				((Label)control("portsInUseLabel")).getText());
		Label offset = control("portOffsetLabel");
		// HTTPS 39121 is 1000 above HTTP, as range() sets it.
		assertEquals("This workspace last used HTTP 38121 and HTTPS 39121.", offset.getText());
		Button forget = control("forgetButton");
		TestPlugin.click(forget);
		// Forget clears the remembered offset and disables its own button.
		assertEquals("This workspace has no port of its own yet.", offset.getText());
		assertFalse(forget.getEnabled());
	}

	@Test
	void overridesAreShownDisabled() throws Exception {
		System.setProperty(Preference.PROP_PORT, "9000");
		System.setProperty(Preference.PROP_BIND, "127.0.0.1");
		open();
		// A port override disables the range spinners, HTTPS included; a bind override disables
		// the bind field.
		assertFalse(((Spinner)control("httpsEndSpinner")).getEnabled());
		assertFalse(((Text)control("bindText")).getEnabled());
		assertEquals("Overridden by -Dcom.zaltenex.webserver.port=9000 for this run: the range is not used.",
				((Label)control("portOffsetLabel")).getText());
	}

	@Test
	void hostNameHintAndTheKeyStoreOfLetsEncrypt() throws Exception {
		open();
		Text url = control("extServerUrlText");
		Display display = shell.getDisplay();
		// The event loop is pumped for up to 10 s until the URL hint is filled in, since it
		// arrives through display events after the page opens.
		for(long end = System.currentTimeMillis() + 10_000; url.getMessage().isEmpty()
				&& System.currentTimeMillis() < end;)
			if(!display.readAndDispatch())
				Thread.sleep(10);
		// The hint uses the default HTTP start port 2800.
		assertTrue(url.getMessage().matches("http://.+:2800/"), url.getMessage());

		Preference.getInstance().keyStore = "/acme/localhost.p12";
		Preference.getInstance().password = "changeit";
		WSAcmePage.keyStoreDefined = true;
		// When the flag is set, becoming visible copies the key store and password from Preference
		// into the fields and clears the flag.
		page.setVisible(true);
		assertEquals("/acme/localhost.p12", ((Text)control("keyStorePathText")).getText());
		assertEquals("changeit", ((Text)control("passwordText")).getText());
		assertFalse(WSAcmePage.keyStoreDefined);
	}
}

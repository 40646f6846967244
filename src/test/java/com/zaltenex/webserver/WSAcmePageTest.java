/*
 * Drives the certificate preference page on a real SWT shell. Controls are read through
 * reflection, buttons are clicked through their selection listeners, and TestPlugin.answerDialogs
 * answers the dialogs. Each test keeps its certificate files in a fresh temporary folder.
 */
package com.zaltenex.webserver;

import static org.junit.jupiter.api.Assertions.*;

import com.iizix.nio.WebSocketAcceptor;
import com.iizix.server.acme.LetsEncrypt;

import java.nio.file.Files;
import java.util.List;

import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class WSAcmePageTest {
	TestPlugin plugin;
	Shell shell;
	WSAcmePage page;

	@BeforeEach
	void start() throws Exception {
		plugin = new TestPlugin();
		System.setProperty(LetsEncrypt.FOLDER, Files.createTempDirectory("acme").toString());
		shell = new Shell(Display.getDefault());
	}

	@AfterEach
	void stop() throws Exception {
		shell.dispose();
		plugin.stopPlugin();
	}

	void open() {
		page = new WSAcmePage();
		page.init(null);
		page.createControl(shell);
	}

	<T> T control(String name) throws Exception {
		return TestPlugin.field(page, name);
	}

	@Test
	void rootAndDomainAreChecked() throws Exception {
		open();
		Text root = control("rootText"), domain = control("domainText");
		// With no server running, the root field starts empty.
		assertEquals("", root.getText(), "no server, no root");
		// The checks run in order, so each fix brings up the next message.
		assertFalse(page.performOk());
		assertEquals("Web server root directory must be specified", page.getMessage());
		root.setText("/no/such/folder");
		assertFalse(page.performOk());
		assertEquals("Web server root directory is not found", page.getMessage());
		root.setText(plugin.root.getPath());
		assertFalse(page.performOk());
		assertEquals("Domain name must be specified as one.domain.com", page.getMessage());
		domain.setText("one.domain.com");
		assertTrue(page.performOk());
		// Once every check passes, OK stores the domain.
		assertEquals("one.domain.com", plugin.store.getString("domainName"));
	}

	@Test
	void termsThenCertificateForTheWebServer() throws Exception {
		plugin.range(38130, 1);
		plugin.startWebServer(plugin.root, null, null, new WebSocketAcceptor());
		open();
		// With the server running, the root field is filled in from it.
		assertEquals(plugin.root.getAbsolutePath(), ((Text)control("rootText")).getText());
		((Text)control("domainText")).setText("localhost:38130");
		Button request = control("requestButton"), accept = control("acceptButton");
		List<String> dialogs = TestPlugin.answerDialogs(shell);
		TestPlugin.click(request);
		// A request without accepting the terms only shows the terms link and stores its URI, with
		// no dialog.
		assertEquals("<a href=\"o\">https://letsencrypt.org/repository/</a>", ((Link)control("tosLink")).getText());
		assertEquals("https://letsencrypt.org/repository/", Preference.getInstance().tosURI);
		assertEquals(List.of(), dialogs);

		accept.setSelection(true);
		// Once the terms are accepted, the request completes and its success dialog is answered.
		TestPlugin.click(request);
		assertEquals(List.of("Certificate Success"), dialogs);
		Preference pref = Preference.getInstance();
		// The key store is named after the domain, with the colon written as an underscore.
		assertTrue(pref.keyStore.endsWith("localhost_38130.p12"), pref.keyStore);
		assertEquals("changeit", pref.password);
		assertTrue(WSAcmePage.keyStoreDefined);
		// The challenge folder is left empty after the certificate is issued.
		assertFalse(plugin.root.toPath().resolve(".well-known/acme-challenge").toFile().list().length > 0);

		assertNull(plugin.restartWebServer());
		// The restart uses the new key store, so HTTPS binds 39130, which is 1000 above HTTP.
		assertEquals(39130, plugin.getSecureWebServerPort());
	}
}

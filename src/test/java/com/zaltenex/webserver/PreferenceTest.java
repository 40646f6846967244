/*
 * Checks the Preference defaults, saving to and loading from the test plug-in's store, and the
 * port configs built for an offset with and without the -D overrides.
 */
package com.zaltenex.webserver;

import static org.junit.jupiter.api.Assertions.*;

import com.iizix.comm.PortConfig;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class PreferenceTest {
	TestPlugin plugin;

	@BeforeEach
	void start() throws Exception {
		plugin = new TestPlugin();
	}

	@AfterEach
	void stop() throws Exception {
		plugin.stopPlugin();
	}

	@Test
	void initializerDefaults() {
		Preference pref = Preference.getInstance();
		// The default ranges are HTTP 2800-2809 and HTTPS 4800-4809, and -1 means no remembered
		// offset.
		assertArrayEquals(new int[] {2800, 2809, 4800, 4809, 1000, 7, 120, -1}, new int[] {pref.wsPort, pref.wsPortEnd,
				pref.wsSecurePort, pref.wsSecurePortEnd, pref.cacheCount, pref.cacheMin, pref.cacheMax,
				pref.wsPortOffsetLast});
		assertTrue(pref.useGzip);
		assertEquals("", pref.password);
		// Both default ranges hold ten ports, so there are ten offsets.
		assertEquals(10, pref.getOffsetCount());
	}

	@Test
	void savedSettingsLoadBack() throws Exception {
		Preference pref = Preference.getInstance();
		pref.password = "s3cret";
		pref.keyStore = "/keys/server.p12";
		pref.wsPort = 3000;
		pref.wsPortEnd = 2990;
		pref.wsSecurePortEnd = 4804;
		pref.saveToStore();
		assertFalse(plugin.store.getString("password").contains("s3cret"), "stored encoded");
		Preference loaded = TestPlugin.reload();
		assertNotSame(pref, loaded);
		assertEquals("s3cret", loaded.password);
		assertEquals("/keys/server.p12", loaded.keyStore);
		// The end 2990 is below the start 3000, so on load it is reset to start + 9 = 3009.
		assertEquals(3009, loaded.wsPortEnd, "a reversed range is adapted");
		// HTTP 3000-3009 has ten ports and HTTPS 4800-4804 has five; the smaller count, 5, is the
		// offset count.
		assertEquals(5, loaded.getOffsetCount(), "the shorter range counts");

		plugin.store.setValue("password", "not encoded!");
		// A stored password that does not decode loads as an empty string.
		assertEquals("", TestPlugin.reload().password);
	}

	@Test
	void portConfigsAndTheirOverrides() {
		Preference pref = Preference.getInstance();
		pref.extServerURL = "https://ext.example.com:8443/app";
		PortConfig[] configs = pref.createPortConfigs(2);
		// Offset 2 gives 2802 and 4802; both configs get the external URL's host, and only the
		// secure one gets its port 8443.
		assertEquals(new PortConfig(2802, false, true, "", "ext.example.com", 0, null), configs[0]);
		assertEquals(new PortConfig(4802, true, false, "", "ext.example.com", 8443, null), configs[1]);

		// The override value is trimmed before it is parsed.
		System.setProperty(Preference.PROP_PORT, " 9000 ");
		System.setProperty(Preference.PROP_SECURE_PORT, "-1");
		System.setProperty(Preference.PROP_BIND, "127.0.0.1");
		configs = pref.createPortConfigs(2);
		// A negative secure port leaves only the HTTP config.
		assertEquals(1, configs.length, "no HTTPS under a negative secure port");
		assertEquals(new PortConfig(9000, false, true, "127.0.0.1", "ext.example.com", 0, null), configs[0]);
		System.setProperty(Preference.PROP_SECURE_PORT, "9443");
		assertEquals(9443, pref.createPortConfigs()[1].port());

		System.setProperty(Preference.PROP_PORT, "nine");
		assertFalse(Preference.isPortOverridden());
		// A value that is not a number does not count as an override, so the range start 2800 is
		// used.
		assertEquals(2800, pref.createPortConfigs()[0].port());
	}
}

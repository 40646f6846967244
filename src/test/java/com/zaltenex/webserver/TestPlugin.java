package com.zaltenex.webserver;

import static org.mockito.Mockito.mock;

import com.iizix.jetty.ZalteNexInstances;
import com.iizix.js.JSFiles;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferenceStore;
import org.osgi.framework.BundleContext;

/**
 * The plug-in as Eclipse starts it, with a JFace preference store instead of
 * the platform's, a web client root and an instance registry of its own
 */
class TestPlugin extends InternalWebServer {
	final PreferenceStore store = new PreferenceStore();
	final File root;
	final List<String> log = new CopyOnWriteArrayList<>();
	final Logger logger = Logger.getLogger("com.zaltenex.webserver");
	final BundleContext context = mock(BundleContext.class);

	TestPlugin() throws Exception {
		this(clientRoot());
	}

	// Set before the plug-in makes its registry
	private static File clientRoot() throws Exception {
		File root = Files.createTempDirectory("client").toFile();
		Files.writeString(new File(root, "index.html").toPath(), "<html>" + "zalteNex client ".repeat(50) + "</html>");
		System.setProperty(JSFiles.ROOT, root.getPath());
		System.setProperty(ZalteNexInstances.FOLDER, Files.createTempDirectory("instances").toString());
		return root;
	}

	private TestPlugin(File root) throws Exception {
		this.root = root;
		Field instance = Preference.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
		logger.addHandler(new Handler() {
			@Override
			public void publish(LogRecord record) {
				log.add(record.getLevel() + " " + record.getMessage());
			}

			@Override
			public void flush() {
			}

			@Override
			public void close() {
			}
		});
		start(context);
		new Preference().initializeDefaultPreferences();
	}

	void stopPlugin() throws Exception {
		stop(context);
	}

	@Override
	public IPreferenceStore getPreferenceStore() {
		return store;
	}

	@Override
	protected void savePreferenceStore() {
		// Nothing to save outside the platform
	}

	/**
	 * The HTTP range start..start+count-1, HTTPS 1000 higher
	 */
	Preference range(int start, int count) {
		Preference pref = Preference.getInstance();
		pref.wsPort = start;
		pref.wsPortEnd = start + count - 1;
		pref.wsSecurePort = start + 1000;
		pref.wsSecurePortEnd = start + 1000 + count - 1;
		pref.wsPortOffsetLast = -1;
		return pref;
	}
}

package com.zaltenex.webserver;

import static org.mockito.Mockito.mock;

import com.iizix.jetty.ZalteNexInstances;
import com.iizix.js.JSFiles;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferenceStore;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.osgi.framework.BundleContext;

/**
 * The plug-in as Eclipse starts it, with a JFace preference store instead of
 * the platform's, a web client root and an instance registry of its own
 */
class TestPlugin extends InternalWebServer {
	final PreferenceStore store = new PreferenceStore();
	final File root;
	/**
	 * Handlers may publish from any thread that logs, while tests read this list.
	 */
	final List<String> log = new CopyOnWriteArrayList<>();
	/**
	 * java.util.logging holds loggers weakly, so this field keeps the logger and its handler from
	 * being collected.
	 */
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
		// The plug-in starts first, then the defaults go into the store, and reload makes
		// getInstance read them rather than an instance built earlier.
		start(context);
		new Preference().initializeDefaultPreferences();
		reload();
	}

	/**
	 * Stops the plug-in as Eclipse does, and drops the -D overrides a test set
	 */
	void stopPlugin() throws Exception {
		stop(context);
		System.clearProperty(Preference.PROP_PORT);
		System.clearProperty(Preference.PROP_SECURE_PORT);
		System.clearProperty(Preference.PROP_BIND);
	}

	/**
	 * Preference.getInstance() loaded again from the store
	 */
	static Preference reload() throws Exception {
		// Clearing the singleton makes the next getInstance build a new one from the store.
		Field instance = Preference.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
		return Preference.getInstance();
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
		// For example, range(38000, 2) gives HTTP 38000-38001 and HTTPS 39000-39001. -1 means no
		// offset is remembered, so none is tried first.
		pref.wsPortEnd = start + count - 1;
		pref.wsSecurePort = start + 1000;
		pref.wsSecurePortEnd = start + 1000 + count - 1;
		pref.wsPortOffsetLast = -1;
		return pref;
	}

	/**
	 * A private field of a page
	 */
	@SuppressWarnings("unchecked")
	static <T> T field(Object owner, String name) throws Exception {
		Field f = owner.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return (T)f.get(owner);
	}

	/**
	 * Clicks the button as a user does
	 */
	static void click(Button button) {
		button.notifyListeners(SWT.Selection, new Event());
	}

	/**
	 * Answers each dialog that opens over the shell with its OK button, keeping
	 * the dialogs' titles
	 */
	static List<String> answerDialogs(Shell shell) {
		List<String> titles = new ArrayList<>();
		Display display = shell.getDisplay();
		// Polls every 50 ms on the display thread and reschedules itself until the shell is
		// disposed.
		display.timerExec(50, new Runnable() {
			@Override
			public void run() {
				if(shell.isDisposed())
					return;
				for(Shell dialog : display.getShells()) {
					// The title is read before OK is pressed, because a dialog that OK disposes
					// throws on getText.
					String title = dialog.getText();
					if(dialog != shell && dialog.isVisible() && pressOk(dialog))
						titles.add(title);
				}
				display.timerExec(50, this);
			}
		});
		return titles;
	}

	private static boolean pressOk(Composite composite) {
		for(Control child : composite.getChildren())
			if(child instanceof Button button && "OK".equals(button.getText())) {
				click(button);
				return true;
			}
			else if(child instanceof Composite c && pressOk(c))
				return true;
		return false;
	}
}

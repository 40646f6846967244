package com.iizix.js;

import java.io.File;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for the web client files of the iizix platform, which can't be had:
 * the web client root is the folder named by the system property
 * {@value #ROOT} (default: .iizix/webclient in the user's home)
 */
public final class JSFiles {
	public static final String ROOT = "com.iizix.js.root";

	private JSFiles() {
	}

	/**
	 * The web client root folder
	 *
	 * @param context
	 *            not used by the stand-in
	 */
	public static File getRoot(final Object context) {
		return new File(System.getProperty(ROOT, System.getProperty("user.home") + "/.iizix/webclient"));
	}

	/**
	 * The names of the entries of the web client root, sorted
	 */
	public static List<String> getRootFiles() {
		final String[] names = getRoot(null).list();
		if(names == null)
			return List.of();
		Arrays.sort(names);
		return List.of(names);
	}

	/**
	 * The entry of the web client root with that name, or null when there is none
	 */
	public static File getFile(final String name) {
		final File file = new File(getRoot(null), name);
		return file.exists() ? file : null;
	}
}

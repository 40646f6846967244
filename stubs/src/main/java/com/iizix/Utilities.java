package com.iizix;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Stand-in for the utilities of the iizix platform, which can't be had
 */
public final class Utilities {
	private Utilities() {
	}

	/**
	 * The canonical file of the path, or its absolute file when the canonical one
	 * can't be computed
	 */
	public static File getCanonicalFile(final String path) {
		final File file = new File(path);
		try {
			return file.getCanonicalFile();
		}
		catch(IOException e) {
			return file.getAbsoluteFile();
		}
	}

	/**
	 * The stack trace of t as text
	 */
	public static String getStackTrace(final Throwable t) {
		final StringWriter sw = new StringWriter();
		t.printStackTrace(new PrintWriter(sw));
		return sw.toString();
	}
}

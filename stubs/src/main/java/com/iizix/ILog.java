package com.iizix;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Stand-in for the logging of the iizix platform, which can't be had: logs
 * through java.util.logging under the name of the calling class
 */
public final class ILog {
	private ILog() {
	}

	public static void INFO(final Class<?> from, final String message) {
		Logger.getLogger(from.getName()).log(Level.INFO, message);
	}

	public static void WARNING(final Class<?> from, final String message) {
		Logger.getLogger(from.getName()).log(Level.WARNING, message);
	}

	public static void WARNING(final Class<?> from, final String message, final Throwable t) {
		Logger.getLogger(from.getName()).log(Level.WARNING, message, t);
	}

	public static void SEVERE(final Class<?> from, final String message) {
		Logger.getLogger(from.getName()).log(Level.SEVERE, message);
	}

	public static void SEVERE(final Class<?> from, final String message, final Throwable t) {
		Logger.getLogger(from.getName()).log(Level.SEVERE, message, t);
	}
}

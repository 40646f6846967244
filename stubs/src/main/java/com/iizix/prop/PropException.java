package com.iizix.prop;

/**
 * Stand-in for the property exception of the iizix platform, which can't be
 * had: a property value that can't be read
 */
public class PropException extends Exception {
	private static final long serialVersionUID = 1L;

	public PropException(final String message, final Throwable cause) {
		super(message, cause);
	}
}

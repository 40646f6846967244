package com.iizix.prop;

/**
 * Stand-in for the property atoms of the iizix platform, which can't be had:
 * the owner of encoded properties
 */
public final class Atom {
	/**
	 * The system atom
	 */
	public static final Atom SYSTEM = new Atom("system");

	final String name;

	private Atom(final String name) {
		this.name = name;
	}
}

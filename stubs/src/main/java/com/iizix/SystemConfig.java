package com.iizix;

/**
 * Stand-in for the system configuration of the iizix platform, which can't be
 * had: the platform version string
 */
public final class SystemConfig {
	/**
	 * The version of this stand-in platform
	 */
	public static final String VERSION_BUILD = "stand-in 1.0.0";

	private SystemConfig() {
	}
}

package com.iizix.virtual;

/**
 * Stand-in for the virtual threads of the iizix platform, which can't be had:
 * Java 17 has no virtual threads, so each task runs on a new daemon thread
 */
public final class VirtualThreads {
	private static final VirtualThreads INSTANCE = new VirtualThreads();

	public static VirtualThreads getVirtualThreads() {
		return INSTANCE;
	}

	public Thread startThread(final Runnable task) {
		final Thread thread = new Thread(task);
		thread.setDaemon(true);
		thread.start();
		return thread;
	}
}

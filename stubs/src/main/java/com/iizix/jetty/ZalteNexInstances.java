package com.iizix.jetty;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

/**
 * Stand-in for the registry of running zalteNex of the iizix platform, which
 * can't be had: a folder shared by every zalteNex of this user on the machine,
 * named by the system property {@value #FOLDER} (default: .iizix/instances in
 * the user's home). It holds a file per running process (pid.instance) and one
 * per workspace that keeps an offset of the port range (workspaceId.claim).
 */
public class ZalteNexInstances {
	public static final String FOLDER = "com.iizix.jetty.instances";

	/**
	 * A running zalteNex
	 */
	public record Instance(long pid, String workspacePath, String workspaceId, int httpPort, int httpsPort,
			int http3Port, String bindAddress, boolean overridden, String version, String started) {
		/**
		 * The phrase naming this zalteNex
		 */
		public String describe() {
			return "zalteNex of workspace " + workspacePath + " (pid " + pid + ", version " + version + ")";
		}
	}

	private final File folder;

	public ZalteNexInstances() {
		folder = new File(System.getProperty(FOLDER, System.getProperty("user.home") + "/.iizix/instances"));
	}

	private static Properties read(final File file) {
		final Properties p = new Properties();
		try(Reader r = new FileReader(file)) {
			p.load(r);
		}
		catch(IOException e) {
			// Gone meanwhile: empty
		}
		return p;
	}

	private void write(final String name, final Properties p) {
		folder.mkdirs();
		try(Writer w = new FileWriter(new File(folder, name))) {
			p.store(w, null);
		}
		catch(IOException e) {
			throw new IllegalStateException("Failed writing the zalteNex registry " + folder, e);
		}
	}

	private File[] files(final String suffix) {
		final File[] files = folder.listFiles((dir, name) -> name.endsWith(suffix));
		return files != null ? files : new File[0];
	}

	/**
	 * Records the instance
	 */
	public void register(final Instance instance) {
		final Properties p = new Properties();
		p.setProperty("workspacePath", instance.workspacePath());
		p.setProperty("workspaceId", instance.workspaceId());
		p.setProperty("httpPort", Integer.toString(instance.httpPort()));
		p.setProperty("httpsPort", Integer.toString(instance.httpsPort()));
		p.setProperty("http3Port", Integer.toString(instance.http3Port()));
		p.setProperty("bindAddress", instance.bindAddress() != null ? instance.bindAddress() : "");
		p.setProperty("overridden", Boolean.toString(instance.overridden()));
		p.setProperty("version", instance.version());
		p.setProperty("started", instance.started());
		write(instance.pid() + ".instance", p);
	}

	/**
	 * Removes the instance of this process, if any
	 */
	public void unregister() {
		new File(folder, ProcessHandle.current().pid() + ".instance").delete();
	}

	private List<Instance> live() {
		final List<Instance> list = new ArrayList<>();
		for(File file : files(".instance"))
			try {
				final long pid = Long.parseLong(file.getName().substring(0, file.getName().indexOf('.')));
				if(!ProcessHandle.of(pid).map(ProcessHandle::isAlive).orElse(false))
					continue;
				final Properties p = read(file);
				list.add(new Instance(pid, p.getProperty("workspacePath"), p.getProperty("workspaceId"),
						Integer.parseInt(p.getProperty("httpPort")), Integer.parseInt(p.getProperty("httpsPort")),
						Integer.parseInt(p.getProperty("http3Port")), p.getProperty("bindAddress"),
						Boolean.parseBoolean(p.getProperty("overridden")), p.getProperty("version"),
						p.getProperty("started")));
			}
			catch(RuntimeException e) {
				// Not an instance file, or one being written: skipped
			}
		return list;
	}

	/**
	 * The instances of the other processes that are still alive
	 */
	public List<Instance> liveOthers() {
		final long me = ProcessHandle.current().pid();
		return live().stream().filter(i -> i.pid() != me).toList();
	}

	/**
	 * The live instance whose HTTP or HTTPS port that is, or null
	 */
	public Instance holderOf(final int port) {
		for(Instance i : live())
			if(i.httpPort() == port || i.httpsPort() == port)
				return i;
		return null;
	}

	/**
	 * Keeps the offset for the workspace across runs
	 */
	public void claim(final String workspaceId, final String workspacePath, final int offset) {
		final Properties p = new Properties();
		p.setProperty("workspacePath", workspacePath);
		p.setProperty("offset", Integer.toString(offset));
		write(workspaceId + ".claim", p);
	}

	/**
	 * Drops the offset kept for the workspace
	 */
	public void forget(final String workspaceId) {
		new File(folder, workspaceId + ".claim").delete();
	}

	/**
	 * The offsets kept by the other workspaces
	 */
	public Set<Integer> claimedByOthers(final String workspaceId) {
		final Set<Integer> set = new HashSet<>();
		for(File file : files(".claim"))
			if(!file.getName().equals(workspaceId + ".claim"))
				try {
					set.add(Integer.valueOf(read(file).getProperty("offset")));
				}
				catch(NumberFormatException e) {
					// Being written: skipped
				}
		return set;
	}

	/**
	 * The order in which to try the offsets 0..count-1: the workspace's last
	 * offset first when in range and not kept by another, then the free ones
	 * ascending, then those kept by other workspaces
	 */
	public static int[] candidateOffsets(final int count, final int last, final Set<Integer> claimedByOthers) {
		final List<Integer> order = new ArrayList<>();
		if(last >= 0 && last < count && !claimedByOthers.contains(last))
			order.add(last);
		for(int i = 0; i < count; ++i)
			if(!claimedByOthers.contains(i) && !order.contains(i))
				order.add(i);
		for(int i = 0; i < count; ++i)
			if(!order.contains(i))
				order.add(i);
		return order.stream().mapToInt(Integer::intValue).toArray();
	}
}

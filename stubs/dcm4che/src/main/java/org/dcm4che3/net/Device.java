// Stand-in replacement for the dcm4che class org.dcm4che3.net.Device,
// written from the project's callers (not from dcm4che sources).
package org.dcm4che3.net;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.ScheduledExecutorService;

/**
 * A DICOM device: its connections, its application entities and the executors that
 * run the work of its associations (here: reading the output of the dcmtk program
 * that carries an association, see StoreSCU).
 */
public class Device {

	private final String deviceName;
	private final List<Connection> conns = new ArrayList<>();
	private final List<ApplicationEntity> aes = new ArrayList<>();
	private Executor executor;
	private ScheduledExecutorService scheduledExecutor;

	public Device(String name) {
		this.deviceName = name;
	}

	/**
	 * Unlike dcm4che, the connection is not given this device as its own.
	 */
	public void addConnection(Connection conn) {
		conns.add(conn);
	}

	public void addApplicationEntity(ApplicationEntity ae) {
		ae.setDevice(this);
		aes.add(ae);
	}

	public Executor getExecutor() {
		return executor;
	}

	public void setExecutor(Executor executor) {
		this.executor = executor;
	}

	public ScheduledExecutorService getScheduledExecutor() {
		return scheduledExecutor;
	}

	public void setScheduledExecutor(ScheduledExecutorService scheduledExecutor) {
		this.scheduledExecutor = scheduledExecutor;
	}

	/** runs the command on the device's executor; fails if none was set */
	public void execute(Runnable command) {
		if (executor == null)
			throw new IllegalStateException("executor not initialized");
		executor.execute(command);
	}
}

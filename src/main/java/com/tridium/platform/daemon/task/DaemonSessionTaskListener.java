package com.tridium.platform.daemon.task;

/**
 * Receives start, update and finish events for session tasks.
 */
public interface DaemonSessionTaskListener {
	
	public void taskStarted(DaemonSessionTask task);
	public void taskUpdated(DaemonSessionTask task);
	public void taskFinished(DaemonSessionTask task);
	
	/**
	 * Override default to support cancellation processing from the listener
	 */
	public default boolean isCancelEnabled() { return false; }
	
	// Use to safely drop calls without NPE checks
	public static final DaemonSessionTaskListener NULL_TASK_LISTENER = new DaemonSessionTaskListener() {
		public void taskStarted(DaemonSessionTask task) { }
		public void taskUpdated(DaemonSessionTask task) { }
		public void taskFinished(DaemonSessionTask task) { }
		// The null listener reports cancellation as enabled, while the default method reports
		// false.
		public boolean isCancelEnabled() { return true; }
	};
}

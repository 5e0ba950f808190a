package com.tridium.workbench.job;

/**
 * JobListener is used to subscribe to job events.
 *
 */
public interface JobListener
{
  /**
   * Called on the monitor's thread or on whatever thread calls JobMonitor.jobEvent. Exceptions are
   * caught and printed per listener.
   */
  public void jobEvent(JobEvent event);
}

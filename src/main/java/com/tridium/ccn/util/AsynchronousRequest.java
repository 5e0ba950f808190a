package com.tridium.ccn.util;

/**
 * A request that the asynchronous request helper queues and runs on its own thread.
 */
public interface AsynchronousRequest
{
  /** Carries out the request; called once, on the queue's thread. */
  void execute();
}

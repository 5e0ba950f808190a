package com.tridium.jetty;

import com.tridium.nre.util.PrivilegedRunnable;

import java.security.AccessControlContext;

import org.eclipse.jetty.util.annotation.ManagedObject;
import org.eclipse.jetty.util.thread.QueuedThreadPool;

/**
 * Override the default newThread in order to create a privileged thread by wrapping its runnable
 * so that it runs with the pool's AccessControlContext, when one is set.
 */
@ManagedObject("A thread pool that creates privileged threads")
public class PrivilegedQueuedThreadPool
  extends QueuedThreadPool
{
  @Override
  public Thread newThread(Runnable runnable)
  {
    if (accessControlContext != null)
      return super.newThread(new PrivilegedRunnable(runnable, accessControlContext));

    return super.newThread(runnable);
  }

  AccessControlContext getAccessControlContext()
  {
    return accessControlContext;
  }

  /**
   * Set the AccessControlContext to use for threads executed by this thread pool.
   *
   * @param accessControlContext The AccessControlContext to use
   */
  void setAccessControlContext(AccessControlContext accessControlContext)
  {
    this.accessControlContext = accessControlContext;
  }

  private AccessControlContext accessControlContext = null;
}

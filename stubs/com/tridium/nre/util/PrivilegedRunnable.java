// Stand-in for the station's runtime utilities (com.tridium.nre.util): runs a task with the permissions
// of the given access control context.
package com.tridium.nre.util;

import java.security.AccessControlContext;
import java.security.AccessController;
import java.security.PrivilegedAction;

public class PrivilegedRunnable
  implements Runnable
{
  public PrivilegedRunnable(Runnable task, AccessControlContext context)
  {
    this.task = task;
    this.context = context;
  }

  @SuppressWarnings("removal")
  public void run()
  {
    AccessController.doPrivileged((PrivilegedAction<Void>)() -> { task.run(); return null; }, context);
  }

  private final Runnable task;
  private final AccessControlContext context;
}

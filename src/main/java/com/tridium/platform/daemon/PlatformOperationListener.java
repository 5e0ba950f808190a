/*
 * Adapts daemon task callbacks to an IPlatformOperationListener. It passes on a task's message
 * only when that message differs from the last one passed on, and it reports cancellation from the
 * same wrapped listener. Start, update and finish all take the same path. A null wrapped listener
 * turns off status forwarding, and cancellation then reads as disabled.
 */
package com.tridium.platform.daemon;

import com.tridium.platform.daemon.task.DaemonSessionTask;
import com.tridium.platform.daemon.task.DaemonSessionTaskListener;

import javax.baja.platform.ICancelHint;
import javax.baja.platform.IPlatformOperationListener;

///////////////////////////////////////////////////////////////////////////////////////

public class PlatformOperationListener implements DaemonSessionTaskListener, ICancelHint
{

///////////////////////////////////////////////////////////////////////////////////////

public PlatformOperationListener(IPlatformOperationListener listener)
{
  this.listener = listener;
}

public void taskStarted(DaemonSessionTask task)
{
  taskUpdated(task);
}

public void taskUpdated(DaemonSessionTask task)
{
  if (this.listener == null)
  {
    return;
  }
  String updatedStatus = task.getMessage();
  // lastStatus starts null, so the first non-null message is always forwarded. The task's message
  // must not be null, or equals throws.
  if (updatedStatus.equals(this.lastStatus))
  {
    return;
  }

  this.lastStatus = updatedStatus;

  this.listener.notifyStatus(updatedStatus);
}

public void taskFinished(DaemonSessionTask task)
{
  taskUpdated(task);
}


public boolean isCancelEnabled()
{
  return this.listener != null;
}


public boolean isCanceled()
{
  return this.listener != null && this.listener.isCanceled();
}


public void notifyStatus(String status)
{
  this.listener.notifyStatus(status);
}


///////////////////////////////////////////////////////////////////////////////////////
// Attributes
///////////////////////////////////////////////////////////////////////////////////////

private IPlatformOperationListener listener;
private String lastStatus = null;

}

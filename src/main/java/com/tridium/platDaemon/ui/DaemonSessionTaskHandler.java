package com.tridium.platDaemon.ui;

import com.tridium.platform.daemon.task.DaemonSessionTask;
import com.tridium.platform.daemon.task.DaemonSessionTaskListener;

import javax.baja.ui.BWidget;

/**
 * DaemonSessionTaskHandler shows the progress of a view's daemon session tasks: the task's title,
 * message and progress become the owner widget's tool tip while the task runs.
 */
public class DaemonSessionTaskHandler
  implements DaemonSessionTaskListener
{
  public DaemonSessionTaskHandler(BWidget owner)
  {
    this.owner = owner;
  }

  public void taskStarted(DaemonSessionTask task) { show(task); }
  public void taskUpdated(DaemonSessionTask task) { show(task); }
  public void taskFinished(DaemonSessionTask task) { owner.setToolTip(null); }

  private void show(DaemonSessionTask task)
  {
    String text = task.getTitle() + ": " + task.getMessage();
    if (task.getTotal() > 0) text += " (" + task.getProgress() + "/" + task.getTotal() + ")";
    owner.setToolTip(text);
  }

  private final BWidget owner;
}

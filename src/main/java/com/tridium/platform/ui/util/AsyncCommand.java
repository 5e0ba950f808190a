package com.tridium.platform.ui.util;

import java.util.Properties;

import javax.baja.gx.BImage;
import javax.baja.sys.BModule;
import javax.baja.ui.BAccelerator;
import javax.baja.ui.BWidget;
import javax.baja.ui.Command;
import javax.baja.ui.CommandArtifact;
import javax.baja.util.Lexicon;
import javax.baja.workbench.BWbShell;

/**
 * AsyncCommand is a Command variant that runs in an independent non-blocking thread. It
 * also can participate in an AsyncGroup to limit simultaneous executions within that group.
 * Subclasses must override the {@code doInvokeAsync} method instead of {@code doInvoke}, as the
 * doInvoke framework for threading is implemented behind the scenes internally.
 *
 * @see AsyncGroup
 */
public abstract class AsyncCommand
  extends  Command
  implements AsyncGroup.AsyncGroupMember
{
  public AsyncCommand(BWidget owner, BModule module, String key)
  {
    super(owner, module, key);
  }

  public AsyncCommand(BWidget owner, Properties lexicon, String key)
  {
    super(owner, lexicon, key);
  }

  public AsyncCommand(BWidget owner, Lexicon lexicon, String key)
  {
    super(owner, lexicon, key);
  }

  public AsyncCommand(BWidget owner, String label)
  {
    super(owner, label);
  }

  public AsyncCommand(BWidget owner, String label, BImage icon,
    BAccelerator accelerator, String tooltip)
  {
    super(owner, label, icon, accelerator, tooltip);
  }

  /**
   * Non-overridable doInvoke() method, starts your command in a thread. Subclass 
   * should instead implement the doInvokeAsync method.
   */
  public final CommandArtifact doInvoke()
    throws Exception
  {
    // When doInvocationStarted() returns false no thread starts and nothing runs; either way the
    // caller gets null at once, before doInvokeAsync has finished.
    if (doInvocationStarted())
    {
      new Thread("AsyncCommand:doInvoke")
      {
        public void run()
        {
          // The shell is looked up on the worker thread; when the owner has no workbench shell the
          // busy state is skipped.
          BWbShell shell = BWbShell.getWbShell(getOwner());
          try
          {
            // Group activation comes first so every member, this command included, is disabled
            // before the work begins, which keeps a second click from starting an overlapping run.
            if (group != null) group.startActive();
            if (shell != null) shell.enterBusy();
            doInvokeAsync();
          }
          finally
          {
            // Teardown runs in reverse order inside finally, so an exception from doInvokeAsync
            // still clears the busy state and re-enables the group.
            if (shell != null) shell.exitBusy();
            if (group != null) group.stopActive();
          }
        }
      }.start();
    }
    return null;
  }

  /**
   * Helper function to make adding "getting started" threads of execution easier.  One
   * typical climate to guard the use of a thread is if a dialog opens prior to the 
   * beginning of your thread's code. In those cases, you may not want to execute the 
   * code because a dialog is open that will likely produce another command that starts
   * its own thread. This is an over-simplified scenario as an example only.
   * 
   * @return boolean indicates whether to start the invocation thread.
   */
  public boolean doInvocationStarted() { return true; }

  /** Command to be executed in a non-blocking thread. */
  public abstract void doInvokeAsync();

////////////////////////////////////////////////////////////////
// AsyncGroup
////////////////////////////////////////////////////////////////

  /**
   * When we are added to an AsyncGroup, remember the group. We need to be able to join
   * and leave groups for membership callback purposes.
   */
  @Override
  public void setAsyncGroup(AsyncGroup value)
  {
    group = value;
  }

  /**
   * The owner must call back this method to determine which AsyncGroup this command belongs
   * too.
   *
   * @return AsyncGroup object if one is associated. NULL if no group.
   */
  @Override
  public AsyncGroup getAsyncGroup()
  {
    return group;
  }

  /**
   * Take note of whether this command is enabled.
   * Guarantees visibility to other threads of the copied isEnabled() and the disabling of this command.
   */
  @Override
  public synchronized void startActive()
  {
    // The enabled state before activation is saved so stopActive can put it back; the command is
    // then disabled while its group is busy.
    restoreEnabled = isEnabled();
    isActive = true;
    super.setEnabled(false);
  }

  @Override
  public final synchronized void setEnabled(boolean value)
  {
    // While active, enable requests are only recorded in restoreEnabled and take effect at
    // stopActive, so nothing can re-enable a running command.
    if (isActive)
    {
      restoreEnabled = value;
    }
    else
    {
      super.setEnabled(value);
    }
  }

  /**
   * Restore this command's corresponding enabled state.
   * Guarantees visibility to other threads of the original copied isEnabled() and restoration of that state.
   */
  @Override
  public synchronized void stopActive()
  {
    // Only re-enables; a command that was disabled before activation, or disabled during it, stays
    // disabled.
    if (restoreEnabled) super.setEnabled(true);
    isActive = false;
  }

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////
  private AsyncGroup group = null;
  private boolean restoreEnabled = false;

  /**
   * Written and read only under this object's lock, so the worker thread and the UI thread see the
   * same value.
   */
  private boolean isActive;
}

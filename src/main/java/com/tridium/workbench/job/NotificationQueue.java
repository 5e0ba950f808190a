/*
 * Hands BNotification values to their default BNotificationHandler on the AWT event thread,
 * together with the first Workbench shell open at that moment. A notification whose vmUuid differs
 * from this VM's is dropped, and one without a vmUuid is always handled.
 */
package com.tridium.workbench.job;

import com.tridium.sys.Nre;

import java.awt.EventQueue;

import javax.baja.agent.AgentFilter;
import javax.baja.agent.AgentList;
import javax.baja.sys.BString;
import javax.baja.sys.Context;
import javax.baja.ui.BWidget;
import javax.baja.ui.BWidgetShell;
import javax.baja.util.BNotification;
import javax.baja.workbench.BWbShell;
import javax.baja.workbench.util.BNotificationHandler;

/**
 * NotificationQueue enqueues notifications on the UI EventQueue.
 */
public class NotificationQueue
{

////////////////////////////////////////////////////////////////
// Lifecycle
////////////////////////////////////////////////////////////////

  private NotificationQueue()
  {
  }

  public static void enqueue(BNotification notify, Context cx)
  {
    BString uid = (BString)notify.get("vmUuid");
    if (uid != null && !uid.getString().equals(Nre.vmUuid)) return;
  
    // invokeLater moves the handling onto the event thread, where widgets can be touched, and
    // enqueue returns right away.
    EventQueue.invokeLater(new RunHandler(notify, cx));
  }

  static class RunHandler
    implements Runnable
  {
    public RunHandler(BNotification notify, Context cx)
    {
      this.notify = notify;
      this.cx = cx;
    }

    public void run()
    {
      // If no Workbench shell is open, shell stays null and the handler receives null.
      BWbShell shell = null;
      BWidgetShell[] s = BWidget.getApplication().getShells();
      for (int i=0; i<s.length; ++i)
      {
        if (s[i] instanceof BWbShell)
        {
          shell = (BWbShell)s[i];
          break;
        }
      }

      // Only agents of the BNotificationHandler type are considered, and the list's default one is
      // instantiated to handle the notification.
      AgentList list = notify.getAgents().filter(AgentFilter.is(BNotificationHandler.TYPE));
      BNotificationHandler h = (BNotificationHandler)list.getDefault().getInstance();
      h.handle(shell, notify, cx);
    }

    private BNotification notify;
    private Context cx;
  }

}

/*
 * Keeps the oBIX history learn pane across manager visits. saveForType records the client ord of
 * the viewed component, the learn roots and the discovery job. restoreForType puts the roots and
 * job back only when the current component reports an equal client.
 */
package com.tridium.obix.driver.history.ui;

import com.tridium.obix.driver.history.BObixHistoryDiscoveryJob;

import javax.baja.naming.BOrd;
import javax.baja.sys.Action;
import javax.baja.sys.BComponent;
import javax.baja.sys.Slot;
import javax.baja.workbench.mgr.BAbstractManager;
import javax.baja.workbench.mgr.MgrState;

/**
 * ObixHistoryState.
 *
 */
public class ObixHistoryState
  extends MgrState
{      
  protected void saveForType(BAbstractManager m)
  {
    super.saveForType(m);
    ObixHistoryLearn l = toLearn(m.getLearn());
    // The client is read from the viewed component before the learn roots and job are copied.
    client = client(m.getCurrentValue().asComponent());
    roots = l.getRoots();
    job = l.obixJob;
  }

  // This is only restored if the client did not change
  protected void restoreForType(BAbstractManager m)
  {
    super.restoreForType(m);
    BOrd current = client(m.getCurrentValue().asComponent());
    // If the saved client is null or differs from the current one, the restore is skipped, so
    // roots learned from one client never show against another.
    if(client != null && client.equals(current))
    {
      ObixHistoryLearn l = toLearn(m.getLearn()); 
      l.obixJob = job;
      l.updateRoots(roots);
    }
  }

  private BOrd client(BComponent comp)
  {           
    // The client comes from invoking a getClient action; a component without that slot yields
    // null, and a null saved client blocks every restore.
    Slot slot = comp.getSlot("getClient");
    if (slot == null) return null;
    Action action = (Action)slot;
    return (BOrd)comp.invoke(action, null);
  }

  private ObixHistoryLearn toLearn(Object o)
  {
    return (ObixHistoryLearn)o;
  }

  // Client state
  BOrd client;

  // Learn state
  Object[] roots;
  BObixHistoryDiscoveryJob job;
}

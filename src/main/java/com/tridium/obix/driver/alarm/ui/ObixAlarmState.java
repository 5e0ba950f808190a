/*
 * Carries the learn tree across manager reloads: saving records the roots, the discovery job and
 * the ord returned by the current component's getClient action, and restoring puts roots and job
 * back only when the new component's client ord equals the saved one. A component without a
 * getClient slot yields a null ord, so nothing is restored for it.
 */
package com.tridium.obix.driver.alarm.ui;

import com.tridium.obix.driver.alarm.BObixAlarmDiscoveryJob;

import javax.baja.naming.BOrd;
import javax.baja.sys.Action;
import javax.baja.sys.BComponent;
import javax.baja.sys.Slot;
import javax.baja.workbench.mgr.BAbstractManager;
import javax.baja.workbench.mgr.MgrState;

/**
 * ObixAlarmState keeps the discovery tree when the manager is reloaded
 * for the same client.
 *
 */
public final class ObixAlarmState
  extends MgrState
{

  /**
   * Save the learn state.
   */
  protected void saveForType(BAbstractManager m)
  {
    super.saveForType(m);
    ObixAlarmLearn l = toLearn(m.getLearn());
    client = client(m.getCurrentValue().asComponent());
    roots  = l .getRoots();
    job    = l .obixJob;
  }

  /**
   * Restore the previous learn tree state.
   */
  protected void restoreForType(BAbstractManager m)
  {
    super.restoreForType(m);
    BOrd current = client(m.getCurrentValue().asComponent());
    if (client!=null && client.equals(current))
    {
      ObixAlarmLearn l = toLearn(m.getLearn());
      l.obixJob = job;
      l.updateRoots(roots);
    }
  }

  ///////////////////////////////////////////////////////////////////////
  // private
  ///////////////////////////////////////////////////////////////////////

  private BOrd client(BComponent comp)
  {
    // The action is looked up by slot name, invoked with a null argument, and its result cast to
    // BOrd.
    Slot slot = comp.getSlot("getClient");
    if (slot == null)
    {
      return null;
    }
    Action action = (Action)slot;
    return (BOrd)comp.invoke(action, null);
  }
  private ObixAlarmLearn toLearn(Object o) { return (ObixAlarmLearn)o; }

  BOrd   client;
  Object[] roots;
  BObixAlarmDiscoveryJob job;
}

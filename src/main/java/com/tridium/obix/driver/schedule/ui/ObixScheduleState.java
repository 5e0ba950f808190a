/*
 * Keeps the schedule learn pane's discovery roots and job across manager visits. saveForType
 * records them together with the current component's client ord. restoreForType puts them back
 * only when the component reports the same client ord.
 */
package com.tridium.obix.driver.schedule.ui;

import com.tridium.obix.driver.schedule.BObixScheduleDiscoveryJob;

import javax.baja.naming.BOrd;
import javax.baja.sys.Action;
import javax.baja.sys.BComponent;
import javax.baja.sys.Slot;
import javax.baja.workbench.mgr.BAbstractManager;
import javax.baja.workbench.mgr.MgrState;

public class ObixScheduleState
  extends MgrState
{
  protected void saveForType(BAbstractManager mgr)
  {
    super.saveForType(mgr);
    ObixScheduleLearn learn = x(mgr.getLearn());
    client = client(mgr.getCurrentValue().asComponent());
    roots = learn.getRoots();
    job = learn.obixJob;
  }
  
  protected void restoreForType(BAbstractManager mgr)
  {
    super.restoreForType(mgr);
    BOrd client = client(mgr.getCurrentValue().asComponent());
    if (this.client != null && this.client.equals(client))
    {
  	  ObixScheduleLearn learn = x(mgr.getLearn());	  
  	  learn.obixJob = job;
      learn.updateRoots(roots);
    }
  }
  
  private BOrd client(BComponent obj)
  {
    // The ord is read by invoking an action named getClient. A component without that slot yields
    // null, which makes restore skip.
    Slot slot = obj.getSlot("getClient");
    
    if (slot == null) return null;
    Action action = (Action) slot;
    return (BOrd) obj.invoke(action, null);
  }
  
  private ObixScheduleLearn x(Object obj) { return (ObixScheduleLearn)obj; }
  
  BOrd client;
  BObixScheduleDiscoveryJob  job;
  Object[] roots;
}

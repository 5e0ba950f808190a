/*
 * Handles component events for the role manager's table. When a complex-typed property changes and
 * the event comes from a BUser, the table queues a full reload through the view event worker
 * instead of handling the event itself. Every other event goes to the base table.
 */
package com.tridium.workbench.role;

import com.tridium.workbench.util.WbViewEventWorker;

import javax.baja.sys.BComplex;
import javax.baja.sys.BComponentEvent;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.user.BUser;
import javax.baja.workbench.mgr.BMgrTable;
import javax.baja.workbench.mgr.MgrModel;

public class BRoleMgrTable
    extends BMgrTable
{
  public BRoleMgrTable()
  {
    super();
  }

  public BRoleMgrTable(MgrModel model)
  {
    super(model);
  }

  public void handleComponentEvent(BComponentEvent event)
  {
    switch (event.getId())
    {
      // property changed
      case 0:
        Property prop = (Property)event.getSlot();
        if (prop != null)
        {  //Capture change
          // Only complex-typed values, not simple ones, are checked for a user source.
          if (prop.getType().is(BComplex.TYPE))
          {  //Capture non primitive change
            if (event.getSourceComponent() instanceof BUser)
              WbViewEventWorker.getInstance().reloadLater(this);
            else
              super.handleComponentEvent(event);
          }
          else
            super.handleComponentEvent(event);
        }
        else
        {
          super.handleComponentEvent(event);
        }
        break;

      default:
        super.handleComponentEvent(event);
        break;
    }
  }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BRoleMgrTable.class);
}

/*
 * Manager table for users. It reloads the whole table later through WbViewEventWorker when a
 * property of complex type changes on a BUser, and passes every other component event to the
 * standard table handling.
 */
package com.tridium.workbench.user;

import com.tridium.workbench.util.WbViewEventWorker;

import javax.baja.sys.BComplex;
import javax.baja.sys.BComponentEvent;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.user.BUser;
import javax.baja.workbench.mgr.BMgrTable;
import javax.baja.workbench.mgr.MgrModel;

/**
 * BUserMgrTable is the component used to represent the BUserService
 * table of users.
 */
public class BUserMgrTable
  extends BMgrTable
{
//@formatter:off
  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BUserMgrTable.class);

  @SuppressWarnings("all")
  public BUserMgrTable()
  {
  }

  @SuppressWarnings("all")
  public BUserMgrTable(MgrModel model)
  {
    super(model);
  }

  @SuppressWarnings("all")
  public void handleComponentEvent(BComponentEvent e)
  {
    switch (e.getId())
    {
      case BComponentEvent.PROPERTY_CHANGED:
        // The slot can be null here, so it is checked before its type is read.
        Property prop = (Property) e.getSlot();
        // a changed complex property on a user reloads the whole table
        if ((prop != null) && (prop.getType().is(BComplex.TYPE)) && (e.getSourceComponent() instanceof BUser))
        {
          // The reload is queued rather than run inside the event handler.
          WbViewEventWorker.getInstance().reloadLater(this);
        }
        else
        {
          super.handleComponentEvent(e);
        }
        break;
      default:
        super.handleComponentEvent(e);
    }
  }
//@formatter:on
}

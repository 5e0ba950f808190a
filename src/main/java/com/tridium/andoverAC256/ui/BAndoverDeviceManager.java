/*
 * Device manager view whose controller builds the inherited command set, then removes the match,
 * quick match and new folder commands and keeps the rest.
 */
package com.tridium.andoverAC256.ui;

import java.util.Vector;

import javax.baja.driver.ui.device.BDeviceManager;
import javax.baja.driver.ui.device.DeviceController;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.workbench.mgr.MgrController;

/**
 * Device manager view that leaves out the match, quick match and new folder commands.
 *
 */
public class BAndoverDeviceManager extends BDeviceManager
{
    public Type getType() { return TYPE; }
    public static final Type TYPE = Sys.loadType(BAndoverDeviceManager.class);

    protected MgrController makeController()
    {
      return new AndoverDeviceController(this);
    }

    class AndoverDeviceController extends DeviceController
    {
      public AndoverDeviceController(BDeviceManager manager)
      {
        super(manager);
      }

      /**
       * Create the commands for this controller.
       */
      protected IMgrCommand[] makeCommands()
      {
        // Commands are compared by reference against the inherited match, quickMatch and newFolder
        // fields. The remaining commands are copied in their original order.
        IMgrCommand[] ancestor = super.makeCommands();
        Vector vret = new Vector();
        for (int i = 0; i < ancestor.length; i++)
        {
          if (ancestor[i] != match &&
              ancestor[i] != quickMatch)
          if (ancestor[i] != newFolder)
            vret.addElement(ancestor[i]);
        }
        IMgrCommand[] ret = new IMgrCommand[vret.size()];
        vret.copyInto(ret);
        return ret;
      }
    }
}

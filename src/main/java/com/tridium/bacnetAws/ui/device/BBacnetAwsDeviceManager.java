/*
 * Adapts the inherited device manager for BBacnetAwsDevice. It keeps the inherited behaviour but
 * plugs in BacnetAwsDeviceController for commands, BacnetAwsDeviceLearn for finished jobs, and
 * BBacnetAwsDevice as the default type for new devices. Its static wslex lexicon supplies the
 * labels and messages of the controller's commands.
 */
package com.tridium.bacnetAws.ui.device;

import com.tridium.bacnetAws.BBacnetAwsDevice;
import com.tridium.bacnetOws.ui.device.BBacnetOwsDeviceManager;

import javax.baja.registry.TypeInfo;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.util.UiLexicon;
import javax.baja.workbench.mgr.MgrController;
import javax.baja.workbench.mgr.MgrLearn;

public class BBacnetAwsDeviceManager extends BBacnetOwsDeviceManager
{
  /*-
  class BBacnetAwsDeviceManager
  {
    properties
    {
    }
  }
  -*/

/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/
/*@ $com.tridium.bacnetAws.ui.device.BBacnetAwsDeviceManager(1941909612)1.0$ @*/

  //region Type
  
  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BBacnetAwsDeviceManager.class);
  
  //endregion Type

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

////////////////////////////////////////////////////////////////
// MgrController
////////////////////////////////////////////////////////////////

  protected MgrController makeController() { return new BacnetAwsDeviceController(this); }

////////////////////////////////////////////////////////////////
// MgrLearn
////////////////////////////////////////////////////////////////

  protected MgrLearn makeLearn()
  {
    // The learn object receives completed jobs. It shows dialogs for reinitialize and
    // communication-control results and passes other jobs to the inherited learn.
    return new BacnetAwsDeviceLearn(this);
  }

////////////////////////////////////////////////////////////////
// BOwsDeviceManager
////////////////////////////////////////////////////////////////

  protected TypeInfo getDefaultType() { return BBacnetAwsDevice.TYPE.getTypeInfo(); }

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  public static final UiLexicon wslex = UiLexicon.makeUiLexicon(BBacnetAwsDeviceManager.class);
}

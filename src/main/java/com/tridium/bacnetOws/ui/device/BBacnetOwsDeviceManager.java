package com.tridium.bacnetOws.ui.device;

import com.tridium.bacnet.ui.device.BBacnetDeviceManager;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.util.UiLexicon;
import javax.baja.workbench.mgr.MgrController;
import javax.baja.workbench.mgr.MgrLearn;

/**
 * Bacnet Device Manager View.
 */
public class BBacnetOwsDeviceManager extends BBacnetDeviceManager
{
  /*-
   class BBacnetOwsDeviceManager
   {
     properties
     {
     }
     actions
     {
     }
   }
   -*/
  /*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

  //region Type

  @Override
  public Type getType() { return TYPE; }
  /**
   * Registers this class with the Baja type system; getType() returns this same instance, so learn
   * code can compare job and view types by identity.
   */
  public static final Type TYPE = Sys.loadType(BBacnetOwsDeviceManager.class);

  //endregion Type

  /*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

////////////////////////////////////////////////////////////////
// MgrController factory method
////////////////////////////////////////////////////////////////
  
  protected MgrController makeController() 
  { 
    // Swaps in the OWS controller so the GetEventInformation and GetEnrollmentSummary commands
    // appear in this view.
    return new BacnetOwsDeviceController(this); 
  }
  
  /**
   * The OWS learn handler shows the results of the two OWS jobs and passes every other job type to
   * the base learn handler.
   */
  protected MgrLearn makeLearn() { return new BacnetOwsDeviceLearn(this); }
  
////////////////////////////////////////////////////////////////
// Attribute ui lexicons
////////////////////////////////////////////////////////////////
  
  public static final UiLexicon owslex = UiLexicon.makeUiLexicon(BBacnetOwsDeviceManager.class);
}

/*
 * Workbench manager view for an alarm device extension: it caches the loaded extension, exposes
 * the extension's device as a BObixClient, and supplies the controller, learn, model and state
 * objects that drive discovery and the import table. The cached extension is set when a value
 * loads, or is filled lazily from the current value, so the learn and model can ask it for the
 * import type at any time.
 */
package com.tridium.obix.driver.alarm.ui;

import com.tridium.obix.driver.alarm.BObixAlarmDeviceExt;

import javax.baja.obix.driver.BObixClient;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.workbench.mgr.BAbstractManager;
import javax.baja.workbench.mgr.MgrController;
import javax.baja.workbench.mgr.MgrLearn;
import javax.baja.workbench.mgr.MgrModel;
import javax.baja.workbench.mgr.MgrState;

///////////////////////////////////////////////////////////////////////////
//
// obix Driver
//
/**
 * BObixAlarmManager provides alarm discovery for obix alarm devices.
 *
 */
public class BObixAlarmManager
    extends BAbstractManager
{

  public Type getType() { return TYPE; }

  public static final Type TYPE = Sys.loadType(BObixAlarmManager.class);


  public void doLoadValue(BObject obj, Context cx)
  {
    try
    {
      // The extension is cached before the superclass load so that the learn and model it triggers
      // can already reach it; a value of another type fails the cast and is only printed.
      deviceExt = (BObixAlarmDeviceExt)obj;

      super.doLoadValue(obj, cx);
    }
    catch(Exception e)
    {
      e.printStackTrace();
    }
  }

  /**
   * Get the Device Extension.
   */
  public BObixAlarmDeviceExt getDeviceExt()
  {
    if (deviceExt == null)
    {
      deviceExt = (BObixAlarmDeviceExt)getCurrentValue();
    }
    return deviceExt;
  }

  /**
   * Get the device that is being discovered.
   */
  public BObixClient getDevice()
  {
    return (BObixClient)getDeviceExt().getDevice();
  }

  protected final MgrController makeController() { return new ObixAlarmController(this); }
  protected MgrLearn makeLearn() { return new ObixAlarmLearn(this); }
  protected final MgrModel makeModel() { return new ObixAlarmModel(this); }
  protected final MgrState makeState() { return new ObixAlarmState(); }

  private BObixAlarmDeviceExt deviceExt;
}

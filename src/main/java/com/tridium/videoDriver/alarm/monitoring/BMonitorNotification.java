package com.tridium.videoDriver.alarm.monitoring;

import javax.baja.naming.BOrd;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BNotification;

/**
 * The base class for a monitor-derived notification as defined in the 
 * BMonitor class.
 */
public abstract class BMonitorNotification extends BNotification
{
  
// @formatter:off
/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/
/*! DO NOT EDIT THIS SECTION !*/

  //////////////////////////////////////////////////////////////////////////
  // monitorOrd Property
  //////////////////////////////////////////////////////////////////////////
    
  /**
   * The ord of the monitor which originated this notification
   * @see #getMonitorOrd
   * @see #setMonitorOrd
   */
  public static final Property monitorOrd = newProperty(0, BOrd.DEFAULT, null);
    
  /**
   * The ord of the monitor which originated this notification
   * @see #monitorOrd
   */
  public BOrd getMonitorOrd() { return (BOrd)get(monitorOrd); }
    
  /**
   * The ord of the monitor which originated this notification
   * @see #monitorOrd
   */
  public void setMonitorOrd(BOrd v) { set(monitorOrd,v,null); }

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/
// @formatter:on
  //////////////////////////////////////////////////////////////////////////
  // Type
  //////////////////////////////////////////////////////////////////////////
  public Type getType()
  {
    return TYPE;
  }
  
  //////////////////////////////////////////////////////////////////////////////////
  // Protected 
  //////////////////////////////////////////////////////////////////////////////////
  
  /**
   * @return the monitor type which originates this notification.
   */
  protected abstract Type getMonitorType();
   
  public static final Type TYPE = Sys.loadType(BMonitorNotification.class);

}

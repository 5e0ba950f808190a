package com.tridium.platform.alarm;

import java.util.Enumeration;
import java.util.Vector;

import javax.baja.sys.Action;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BComponent;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BPlatformAlarmProxy 
  extends BComponent 
  implements BIAlarmablePlatformService
{
  //////////////////////////////////////////////////////////////////////
  // Actions
  //////////////////////////////////////////////////////////////////////

  // the BPlatformServiceAlarmRecord is the Action parameter, so the
  // alarm support can determine what alarm is being acked
  public static final Action ackAlarm = newAction(0, new BPlatformServiceAlarmRecord(), null);
  /**
   * Acking goes through the component action, so it is dispatched by invoke. The action is then
   * handled by doAckAlarm.
   */
  public BBoolean ackAlarm(BPlatformServiceAlarmRecord param) { return (BBoolean)invoke(ackAlarm, param, null); }


  //////////////////////////////////////////////////////////////////////
  // Listeners
  //////////////////////////////////////////////////////////////////////
 
/**
 * Add a listener for platform service alarm events.
 * @param l a PlatformServiceAlarmListener this be added to recieve
 *          alarm events.
 */
  public void addPlatformServiceAlarmListener(PlatformServiceAlarmListener l)
  {
    alarmListeners.add(l);
  }
/**
 * Remove the PlatformServiceAlarmListener given in the parameter.
 * @param l a PlatformServiceAlarmListener, the listener to be removed
 *          from recieving future alarm events
 */
  public void removePlatformServiceAlarmListener(PlatformServiceAlarmListener l)
  {
    alarmListeners.remove(l);
  }


   /**
    * Pass an BPlatformServiceAlarmRecord unchanged to all subscribed
    * PlatformServiceAlarmListeners.
    * 
    * @param record a BPlatformServiceAlarmRecord to be passed to all 
    *        current subscribers.
    */
  public void firePlatformServiceAlarmEvent(BPlatformServiceAlarmRecord record)
  {
    // Listeners are called in the order they were added, on the caller's thread. An exception from
    // one listener stops delivery to the ones after it.
    if (alarmListeners.size() == 0)
       return;
    Enumeration<PlatformServiceAlarmListener> e = alarmListeners.elements();
    while (e.hasMoreElements())
    {
      PlatformServiceAlarmListener pal = e.nextElement();
      pal.platformServiceAlarm(record);
    }
  }


  public Type getType()
  {
    return TYPE;
  }
  public static final Type TYPE = Sys.loadType(BPlatformAlarmProxy.class);

  
  /**
   * Set the BPlatformAlarmSupport instance and make this proxy its
   * source component.
   * @param support a BPlatformAlarmSupport instance
   */
  public void setAlarmSupport(BPlatformAlarmSupport support)
  {
    this.alarmSupport = support;
    // The link runs both ways: generated records use this proxy's slot path as their source.
    support.setSourceComponent(this);
  }

  
  /**
   * Handles the ackAlarm action.
   * The alarm record is merely passed to the PlatformAlarmSupport instance, which
   * determines if the alarm is still active and thus can be ack'd.
   * @param record a BPlatformServiceAlarmRecord
   * @return BBoolean that is true if the alarm is active and thus able to be ack'd,
   *         false otherwise. 
   */
  public BBoolean doAckAlarm(BPlatformServiceAlarmRecord record)
  {
    // This needs setAlarmSupport to have been called first, because alarmSupport is null until
    // then.
    boolean validAck = alarmSupport.ackAlarm(record);

    return BBoolean.make(validAck);
  }
  
  
  /////////////////////////////////////////////////////////////////
  // Fields
  /////////////////////////////////////////////////////////////////
  
  Vector<PlatformServiceAlarmListener> alarmListeners = new Vector<PlatformServiceAlarmListener>(1); 
  
  BPlatformAlarmSupport alarmSupport = null;

}

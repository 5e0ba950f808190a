package com.tridium.obix.server;

import javax.baja.naming.OrdTarget;
import javax.baja.status.BIStatus;
import javax.baja.status.BStatus;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BObixStatusAgent is used to encode the status
 * of a component into status atom of obix:BaseObix.
 */
public class BObixStatusAgent
  extends BObixAgent
{

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BObixStatusAgent.class);

////////////////////////////////////////////////////////////////
// Methods
////////////////////////////////////////////////////////////////

  /**
   * Get 'disabled', 'fault', 'down', 'unackedAlarm',
   * 'alarm', 'unacked', 'overridden', or null.
   */
  public static String getStatus(OrdTarget target)
  {
    Object o = target.get();
    if (!(o instanceof BIStatus)) return null;
    return getStatus(((BIStatus)o).getStatus());
  }

  /**
   * Get 'disabled', 'fault', 'down', 'unackedAlarm',
   * 'alarm', 'unacked', 'overridden', or null.
   */
  public static String getStatus(BIStatus istatus)
  {
    BStatus status = istatus.getStatus();
    if (status.isDisabled()) return "disabled";
    if (status.isFault())    return "fault";
    if (status.isDown())     return "down";

    boolean alarm  = status.isAlarm();
    boolean unacked = status.isUnackedAlarm();
    if (unacked && alarm)
      return "unackedAlarm";
    else if (alarm)
      return "alarm";
    else if (unacked)
      return "unacked";

    if (status.isOverridden()) return "overridden";
    return null;
  }

////////////////////////////////////////////////////////////////
// Overrides
////////////////////////////////////////////////////////////////

  public String processAttr(String name, String value)
  {
    // status
    if (name.equals("status"))
      value = getStatus(getTarget());

    return value;
  }
}

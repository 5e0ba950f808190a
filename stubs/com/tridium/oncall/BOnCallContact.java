// Stand-in for the on-call module (com.tridium.oncall): a contact of an on-call list: the user it
// stands for, where that user's alarms go, its place in the rotation, and whether it is on call now
// (the rotation marker).
package com.tridium.oncall;

import javax.baja.naming.BOrd;
import javax.baja.status.BStatus;
import javax.baja.sys.BComponent;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BOnCallContact
  extends BComponent
{
  public static final Property status = newProperty(Flags.READONLY | Flags.TRANSIENT, BStatus.ok, null);
  public BStatus getStatus() { return (BStatus)get(status); }
  public void setStatus(BStatus v) { set(status, v, null); }

  public static final Property enabled = newProperty(0, true, null);
  public boolean getEnabled() { return getBoolean(enabled); }
  public void setEnabled(boolean v) { setBoolean(enabled, v, null); }

  public static final Property priority = newProperty(0, 1, null);
  public int getPriority() { return getInt(priority); }
  public void setPriority(int v) { setInt(priority, v, null); }

  public static final Property user = newProperty(0, BOrd.NULL, null);
  public BOrd getUser() { return (BOrd)get(user); }
  public void setUser(BOrd v) { set(user, v, null); }

  public static final Property userAlarmRecipient = newProperty(0, BOrd.NULL, null);
  public BOrd getUserAlarmRecipient() { return (BOrd)get(userAlarmRecipient); }
  public void setUserAlarmRecipient(BOrd v) { set(userAlarmRecipient, v, null); }

  public static final Property rotationMarker = newProperty(Flags.READONLY, false, null);
  public boolean getRotationMarker() { return getBoolean(rotationMarker); }
  public void setRotationMarker(boolean v) { setBoolean(rotationMarker, v, null); }

  /** The name of the user the contact stands for (the contact's name when it names none). */
  public String getUserName()
  {
    if (getUser().isNull()) return getName();
    try { return ((BComponent)getUser().get(this)).getName(); }
    catch (RuntimeException e) { return getName(); }
  }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BOnCallContact.class);
}

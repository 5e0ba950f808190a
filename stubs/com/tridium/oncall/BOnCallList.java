// Stand-in for the on-call module (com.tridium.oncall): an on-call list: its contacts take turns
// being on call. Rotating hands the rotation marker to the next enabled contact (lowest priority
// number first, then slot order) and the on-call service records the shift.
package com.tridium.oncall;

import java.util.Arrays;
import java.util.Comparator;

import javax.baja.status.BStatus;
import javax.baja.sys.Action;
import javax.baja.sys.BComponent;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BOnCallList
  extends BComponent
{
  public static final Property active = newProperty(0, true, null);
  public boolean getActive() { return getBoolean(active); }
  public void setActive(boolean v) { setBoolean(active, v, null); }

  public static final Property status = newProperty(Flags.READONLY | Flags.TRANSIENT, BStatus.ok, null);
  public BStatus getStatus() { return (BStatus)get(status); }
  public void setStatus(BStatus v) { set(status, v, null); }

  public static final Action rotate = newAction(0, null);
  public void rotate() { invoke(rotate, null, null); }

  public void doRotate()
  {
    BOnCallContact[] turn = Arrays.stream(getChildren(BOnCallContact.class)).filter(BOnCallContact::getEnabled)
      .sorted(Comparator.comparingInt(BOnCallContact::getPriority)).toArray(BOnCallContact[]::new);
    if (turn.length == 0)
    {
      setStatus(BStatus.fault);
      return;
    }
    setStatus(BStatus.ok);
    int current = -1;
    for (int i = 0; i < turn.length; i++) if (turn[i].getRotationMarker()) current = i;
    BOnCallContact next = turn[(current + 1) % turn.length];
    for (BOnCallContact c : getChildren(BOnCallContact.class)) c.setRotationMarker(c == next);
    BOnCallService service = (BOnCallService)Sys.findService(BOnCallService.TYPE).orElse(null);
    if (service != null) service.shiftChanged(this, current < 0 ? null : turn[current], next);
  }

  /** The contact on call now, or null before the first rotation. */
  public BOnCallContact getOnCallContact()
  {
    for (BOnCallContact c : getChildren(BOnCallContact.class)) if (c.getRotationMarker()) return c;
    return null;
  }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BOnCallList.class);
}

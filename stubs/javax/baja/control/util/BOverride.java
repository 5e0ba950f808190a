// Stand-in for the framework's control utilities (javax.baja.control.util.BOverride): the argument
// of a writable point's override action: how long the override lasts (0 for permanent) and the
// longest allowed; the value kinds add a "value" property.
package javax.baja.control.util;

import javax.baja.sys.BRelTime;
import javax.baja.sys.BStruct;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BOverride
  extends BStruct
{
  public static final Property duration = newProperty(0, BRelTime.DEFAULT, null);
  public BRelTime getDuration() { return (BRelTime)get(duration); }
  public void setDuration(BRelTime v) { set(duration, v, null); }

  /** The longest override the point allows (0: no limit). */
  public static final Property maxOverrideDuration = newProperty(0, BRelTime.DEFAULT, null);
  public BRelTime getMaxOverrideDuration() { return (BRelTime)get(maxOverrideDuration); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BOverride.class);
}

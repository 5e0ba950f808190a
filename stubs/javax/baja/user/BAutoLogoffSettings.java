// Stand-in for the framework's users (javax.baja.user.BAutoLogoffSettings): whether a user's idle
// session is logged off, after the service's default period or the user's own.
package javax.baja.user;

import javax.baja.sys.BRelTime;
import javax.baja.sys.BStruct;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BAutoLogoffSettings extends BStruct
{
  public static final Property autoLogoffEnabled = newProperty(0, true, null);
  public static final Property useDefaultAutoLogoffPeriod = newProperty(0, true, null);
  public static final Property autoLogoffPeriod = newProperty(0, BRelTime.makeMinutes(15), null);

  public boolean getAutoLogoffEnabled() { return getBoolean(autoLogoffEnabled); }
  public boolean getUseDefaultAutoLogoffPeriod() { return getBoolean(useDefaultAutoLogoffPeriod); }
  public BRelTime getAutoLogoffPeriod() { return (BRelTime)get(autoLogoffPeriod); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BAutoLogoffSettings.class);
}

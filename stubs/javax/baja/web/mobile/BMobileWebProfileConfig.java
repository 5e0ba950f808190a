// Stand-in for the web module's mobile profile mix-in (javax.baja.web.mobile.BMobileWebProfileConfig):
// a user's mix-in naming the web profile the user gets on a mobile device.
package javax.baja.web.mobile;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.web.BWebProfileConfig;

public class BMobileWebProfileConfig extends BWebProfileConfig
{
  @Override public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BMobileWebProfileConfig.class);
}

// Stand-in for the station's web framework (javax.baja.web): the web launcher settings of the web service.
package javax.baja.web;

import javax.baja.sys.BStruct;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BWebStartConfig
  extends BStruct
{
  public static final Property webStartEnabled = newProperty(0, false, null);
  public boolean getWebStartEnabled() { return getBoolean(webStartEnabled); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BWebStartConfig.class);
}

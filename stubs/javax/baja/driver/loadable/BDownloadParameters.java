// Stand-in for the driver framework's download arguments (javax.baja.driver.loadable): what a download
// of a device's configuration covers; the plain stand-in holds no choices.
package javax.baja.driver.loadable;

import javax.baja.sys.BStruct;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BDownloadParameters extends BStruct
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BDownloadParameters.class);
}

// Stand-in for the framework's HTTP proxy service (javax.baja.net.BHttpProxyService): the station's
// settings for reaching web servers through a proxy; HTTP clients fault it when the proxy fails.
package javax.baja.net;

import java.util.logging.Logger;

import javax.baja.status.BStatus;
import javax.baja.sys.BComponent;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BHttpProxyService
  extends BComponent
  implements javax.baja.util.BIRestrictedComponent
{
  public static final Property status = newProperty(0, BStatus.ok, null);
  public BStatus getStatus() { return (BStatus)get(status); }
  public void setStatus(BStatus v) { set(status, v, null); }

  public static final Property faultCause = newProperty(0, "", null);
  public String getFaultCause() { return getString(faultCause); }
  public void setFaultCause(String v) { setString(faultCause, v, null); }

  public static final Logger log = Logger.getLogger("net.proxy");

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BHttpProxyService.class);
}

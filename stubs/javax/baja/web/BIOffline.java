// Stand-in for the station's web framework (javax.baja.web): marks a web editor that works without a live station connection.
package javax.baja.web;

import javax.baja.sys.BInterface;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public interface BIOffline
  extends BInterface
{
  public static final Type TYPE = Sys.loadType(BIOffline.class);
}

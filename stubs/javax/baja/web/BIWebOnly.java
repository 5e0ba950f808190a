// Stand-in for the station's web framework (javax.baja.web): marks a view that only the web browser
// shows (the desktop workbench does not offer it).
package javax.baja.web;

import javax.baja.sys.BInterface;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public interface BIWebOnly
  extends BInterface
{
  public static final Type TYPE = Sys.loadType(BIWebOnly.class);
}

// Stand-in for the station's web framework (javax.baja.web): marks a web view made for the full page (a manager).
package javax.baja.web;

import javax.baja.sys.BInterface;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public interface BIFormFactorMax
  extends BInterface
{
  public static final Type TYPE = Sys.loadType(BIFormFactorMax.class);
}

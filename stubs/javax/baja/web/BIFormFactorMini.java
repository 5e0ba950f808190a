// Stand-in for the station's web framework (javax.baja.web): marks a web editor or view made for small form factors (a field editor).
package javax.baja.web;

import javax.baja.sys.BInterface;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public interface BIFormFactorMini
  extends BInterface
{
  public static final Type TYPE = Sys.loadType(BIFormFactorMini.class);
}

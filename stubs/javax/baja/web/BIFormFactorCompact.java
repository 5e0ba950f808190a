// Stand-in for the station's web framework (javax.baja.web): marks a web editor or view made for
// compact form factors (a dialog-sized editor).
package javax.baja.web;

import javax.baja.sys.BInterface;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public interface BIFormFactorCompact
  extends BInterface
{
  public static final Type TYPE = Sys.loadType(BIFormFactorCompact.class);
}

// Stand-in for the workbench's ord chooser contract (javax.baja.workbench.ord.BIOrdChooser): a type
// that lets the user pick an ord.
package javax.baja.workbench.ord;

import javax.baja.sys.BInterface;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public interface BIOrdChooser
  extends BInterface
{
  Type TYPE = Sys.loadType(BIOrdChooser.class);
}

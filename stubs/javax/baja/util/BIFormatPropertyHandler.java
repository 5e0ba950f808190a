// Stand-in for the framework's utilities (javax.baja.util): an object that formats some of its
// property values itself when they are shown through a BFormat.
package javax.baja.util;

import javax.baja.sys.BInterface;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public interface BIFormatPropertyHandler
  extends BInterface
{
  Type TYPE = Sys.loadType(BIFormatPropertyHandler.class);
}

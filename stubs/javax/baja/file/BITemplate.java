// Stand-in for the framework's files (javax.baja.file): a file that is a template (a new station or
// migration template).
package javax.baja.file;

import javax.baja.sys.BInterface;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public interface BITemplate
  extends BInterface
{
  Type TYPE = Sys.loadType(BITemplate.class);

  /** Who made the template, its version and what it is for. */
  String getVendor();
  String getVersion();
  String getDescription();
}

// Stand-in for the framework's licensing metrics (com.tridium.sys.metrics): a component whose
// licence limits are read under keys of its own prefix.
package com.tridium.sys.metrics;

import javax.baja.sys.BInterface;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public interface BISubLicenseable
  extends BInterface
{
  /** The prefix of its licence keys; null for none. */
  String getLicenseKeyPrefix();

  static boolean isSubLicenseable(Object o)
  {
    return o instanceof BISubLicenseable && ((BISubLicenseable)o).getLicenseKeyPrefix() != null;
  }

  /** The licence key of the attribute for the object: its prefix and the attribute. */
  static String getLicenseKey(BISubLicenseable o, String attribute)
  {
    String prefix = o.getLicenseKeyPrefix();
    return prefix == null ? attribute : prefix + "." + attribute;
  }

  Type TYPE = Sys.loadType(BISubLicenseable.class);
}

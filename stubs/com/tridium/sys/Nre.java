// Stand-in for the framework's runtime environment (com.tridium.sys.Nre): the process-wide
// auditor and the spy directory of the system managers (spy:/sysManagers).
package com.tridium.sys;

import javax.baja.security.Auditor;
import javax.baja.spy.Spy;
import javax.baja.spy.SpyDir;
import javax.baja.sys.Sys;

public final class Nre
{
  private Nre() {}

  /** The station's audit trail. */
  public static Auditor auditor = Sys.getAuditor();

  /** The spy pages of the system managers, under Spy.ROOT as "sysManagers". */
  public static final SpyDir spySysManagers = new SpyDir();
  static
  {
    Spy.ROOT.add("sysManagers", spySysManagers);
  }
}

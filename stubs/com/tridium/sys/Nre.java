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

  /** The process's command line (set by the program's main). */
  public static com.tridium.util.CommandLineArguments args = new com.tridium.util.CommandLineArguments(new String[0]);
  /** The thread group of the framework's own threads. */
  public static final ThreadGroup mainThreadGroup = new ThreadGroup("Nre");
  /** This process's id. */
  public static final String vmUuid = java.util.UUID.randomUUID().toString();
  /** The unit conversion ordinal the user chose. */
  public static int unitConversion;

  /** The station's audit trail. */
  public static Auditor auditor = Sys.getAuditor();

  /** The spy pages of the system managers, under Spy.ROOT as "sysManagers". */
  public static final SpyDir spySysManagers = new SpyDir();
  static
  {
    Spy.ROOT.add("sysManagers", spySysManagers);
  }
}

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
  /** The model of this host. */
  public static String getHostModel() { return System.getProperty("os.name", "") + "-" + System.getProperty("os.arch", ""); }

  /** The station's services. */
  public static com.tridium.sys.service.ServiceManager getServiceManager() { return SERVICES; }
  private static final com.tridium.sys.service.ServiceManager SERVICES = new com.tridium.sys.service.ServiceManager();

  public static final ThreadGroup mainThreadGroup = new ThreadGroup("Nre");
  /** This process's id. */
  public static final String vmUuid = java.util.UUID.randomUUID().toString();
  /** The unit conversion ordinal the user chose. */
  public static int unitConversion;
  /** The framework's install folder. */
  public static final java.io.File niagaraHome = javax.baja.sys.Sys.getNiagaraHome();

  /** The station's audit trail. */
  public static Auditor auditor = Sys.getAuditor();

  /** The station's security auditor (null when none). */
  public static volatile javax.baja.security.SecurityAuditor securityAuditor;
  public static void setSecurityAuditor(javax.baja.security.SecurityAuditor a) { securityAuditor = a; }

  /** The spy pages of the system managers, under Spy.ROOT as "sysManagers". */
  public static final SpyDir spySysManagers = new SpyDir();
  static
  {
    Spy.ROOT.add("sysManagers", spySysManagers);
  }
  /** The station's engine manager. */
  public static com.tridium.sys.engine.EngineManager getEngineManager() { return ENGINE; }
  private static final com.tridium.sys.engine.EngineManager ENGINE = new com.tridium.sys.engine.EngineManager();
}

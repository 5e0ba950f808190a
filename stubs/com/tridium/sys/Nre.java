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
  /** The station's protected home folder (its files that only the station reads). */
  public static final java.io.File protectedStationHome = javax.baja.sys.Sys.getProtectedStationHome();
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
  /** The id of this host: the niagara.hostId setting, else made from the host's name. */
  public static String getHostId()
  {
    String id = System.getProperty("niagara.hostId");
    if (id != null) return id;
    String host;
    try { host = java.net.InetAddress.getLocalHost().getHostName(); } catch (Exception e) { host = "localhost"; }
    return "Host-" + String.format("%08X", host.hashCode());
  }

  /** The product this host is. */
  public static String getHostProduct() { return "Stand-in"; }

  /** The host's hardware security module (the stand-in host has none). */
  public static javax.baja.nre.security.HsmManager getHsmManager() { return HSM; }
  private static final javax.baja.nre.security.HsmManager HSM = new javax.baja.nre.security.HsmManager();

  /** The module system. */
  public static com.tridium.sys.module.ModuleManager getModuleManager() { return com.tridium.sys.module.ModuleManager.instance; }

  /** How the runtime was booted: the stand-in runs a local station. */
  public static final BootEnv bootEnv = new BootEnv();
  public static final class BootEnv
  {
    /** Whether this runtime only works on remote hosts (as a remote tool does): no. */
    public boolean isRemote() { return false; }
  }

  /**
   * The platform module's manager of this host: the runtime loads it by name when the module is
   * there; without it (or until it loads) a platform that does nothing.
   */
  public static synchronized BIPlatform getPlatform()
  {
    if (platform == null)
    {
      try { platform = (BIPlatform)Class.forName("com.tridium.platform.BPlatform").getDeclaredConstructor().newInstance(); }
      catch (ReflectiveOperationException | LinkageError e) { platform = NO_PLATFORM; }
    }
    return platform;
  }
  private static BIPlatform platform;
  private static final BIPlatform NO_PLATFORM = new BIPlatform()
  {
    public void initPlatform() {}
    public void stationStarted() {}
    public void poll() {}
    public String checkForStationFault() { return null; }
    public void queryResources(com.tridium.sys.resource.ResourceReport rr) {}
    public void reportSummaryFields(String[] keys, String[] values) {}
    public javax.baja.sys.Type getType() { return null; }
  };

  /** The station's engine manager. */
  public static com.tridium.sys.engine.EngineManager getEngineManager() { return ENGINE; }
  private static final com.tridium.sys.engine.EngineManager ENGINE = new com.tridium.sys.engine.EngineManager();
}

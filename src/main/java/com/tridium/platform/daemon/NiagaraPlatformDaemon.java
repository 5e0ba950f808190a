package com.tridium.platform.daemon;

import com.tridium.install.BRemoteDaemonPlatform;
import com.tridium.platform.daemon.task.DaemonSessionTaskListener;

import java.lang.reflect.Method;

import javax.baja.naming.BHost;
import javax.baja.platform.BackupManager;
import javax.baja.platform.DaemonSecurityManager;
import javax.baja.platform.FileManager;
import javax.baja.platform.InstallManager;
import javax.baja.platform.PlatformDaemon;
import javax.baja.platform.PlatformLicenseManager;
import javax.baja.platform.StationManager;
import javax.baja.security.BUsernameAndPassword;
import javax.baja.sys.BajaRuntimeException;
import javax.baja.sys.Sys;

/**
 * NiagaraPlatformDaemon
 *
 */
public class NiagaraPlatformDaemon
  extends PlatformDaemon
{

  /**
   * Constructor given daemon address.
   * 
   * @param host Daemon host
   * @param port Daemon port
   * @param secure true to use a secure session
   * @param credentials authentication credentials
   */
  private NiagaraPlatformDaemon(BHost host, int port, boolean secure, BUsernameAndPassword credentials)
    throws Exception
  {
    // A secure session needs the platCrypto DaemonSecureSession type, which is found by name and
    // built by reflection; without it the constructor throws.
    if (secure)
    {
      Class<?> typeClass;
      try
      {
        typeClass = Sys.getType("platCrypto:DaemonSecureSession").getTypeClass();
      }
      catch (Exception e)
      {
        throw new BajaRuntimeException("Cannot make secure connection without platCrypto-se installed");
      }
      Method make = typeClass.getMethod("make", BHost.class, int.class);
      daemonSession = (BDaemonSession) make.invoke(typeClass, host, port);
    }
    else
    {
      daemonSession = BDaemonSession.make(host, port);
    }

    // Credentials are set before connect, and host properties are reloaded afterwards so the
    // managers below see the current host.
    daemonSession.setCredentials(credentials, true);
    daemonSession.connect();
    daemonSession.reloadHostProperties();
    stationManager = PlatformStationManager.make(daemonSession);
    fileManager = PlatformFileManager.make(daemonSession);
    installManager = PlatformInstallManager.make(daemonSession);
    securityManager = PlatformSecurityManager.make(daemonSession);
    backupManager = PlatformBackupManager.make(daemonSession, this);
    licenseManager = NiagaraLicenseManager.make(daemonSession);
  }

  /**
   * Constructor given existing remote daemon connection.
   * @param platform the existing connection BRemoteDaemonPlatform
   */
  private NiagaraPlatformDaemon(BRemoteDaemonPlatform platform)
  {
    // Reuses the platform's existing session; no connect is done here.
    this.platform = platform;
    this.daemonSession = platform.getDaemonSession();
    stationManager = PlatformStationManager.make(daemonSession);
    fileManager = PlatformFileManager.make(daemonSession);
    installManager = PlatformInstallManager.make(daemonSession);
    securityManager = PlatformSecurityManager.make(daemonSession);
    backupManager = PlatformBackupManager.make(daemonSession, this);
    licenseManager = NiagaraLicenseManager.make(daemonSession);
  }
  
  /**
   * Create the proxy given a daemon address
   */
  public static PlatformDaemon make(BHost host, int port, boolean secure, BUsernameAndPassword credentials)
    throws Exception
  {
    return new NiagaraPlatformDaemon(host, port, secure, credentials);
  }

  /**
   * Create the proxy given a daemon address
   */
  public static PlatformDaemon make(BHost host, int port, BUsernameAndPassword credentials)
    throws Exception
  {
    // Any port other than 3011 is treated as secure, e.g. 5011 gets a secure session.
    return make(host, port, port != 3011, credentials);
  }

  /**
   * Make for BRemoteDaemonPlatform, daemon session already established
   */
  public static NiagaraPlatformDaemon make(BRemoteDaemonPlatform platform)
  {
    return new NiagaraPlatformDaemon(platform);
  }
  
  
  public static NiagaraPlatformDaemon make(BDaemonSession session, DaemonSessionTaskListener listener)
    throws Exception
  {
    BRemoteDaemonPlatform platform = BRemoteDaemonPlatform.make(session, listener);
    return new NiagaraPlatformDaemon(platform);
  }
 
  /**
   * Get the manager to access station administrative functions.
   */
  public StationManager getStationManager()
  {
    return stationManager;
  }

  /**
   * Get the manager to transfer files.
   */
  public FileManager getFileManager()
  {
    return fileManager;
  }
  
  /**
   * Get the manager to install distributions.
   */
  public InstallManager getInstallManager()
  {
    return installManager;
  }
  
  /**
   * Get the daemon security manager.
   */
  public DaemonSecurityManager getSecurityManager()
  {
    return securityManager;
  }
  
  /**
   * Get the manager for installed licenses.
   */
  public PlatformLicenseManager getLicenseManager()
  {
    return licenseManager;
  }
  
  /**
   * Get the manager for offline backups, made while no station is running.
   */
  public BackupManager getOfflineBackupManager()
    throws Exception
  {
    return backupManager;
  }
  
  /**
   * Close the connection to the platform.
   */
  public void close()
    throws Exception
  {
    // Closes the shared session, which every manager of this daemon uses.
    daemonSession.close();
  }
  
  /**
   * Get the remote daemon platform, creating it on first use.
   */
  public BRemoteDaemonPlatform getDaemonPlatform(DaemonSessionTaskListener listener)
    throws Exception
  {
    if (platform == null)
    {
      // Built lazily on first call; later calls return the same platform and ignore the listener
      // passed in.
      platform = BRemoteDaemonPlatform.make(daemonSession, listener);
    }
    return platform;
  }
  
  /**
   * return true if connected to a Niagara4.x platform
   */
  public boolean isNiagara4Platform()
    throws Exception
  {
    return daemonSession.getHostProperties().isNiagara4();
  }

  ////////////////////////////////////////////////////////////////
  // Attributes
  ////////////////////////////////////////////////////////////////

  
  private BRemoteDaemonPlatform platform = null;
  private BDaemonSession daemonSession;  

  private PlatformStationManager stationManager;
  private PlatformFileManager fileManager;
  private PlatformSecurityManager securityManager;
  private PlatformBackupManager backupManager;
  private InstallManager installManager;
  private NiagaraLicenseManager licenseManager;

}

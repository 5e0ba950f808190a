package javax.baja.platform;

/**
 * PlatformDaemon is a connection to the daemon of a platform (this host's
 * or a remote one), giving the managers for its stations, files, software,
 * security, licenses and offline backups.
 */
public abstract class PlatformDaemon
{
  public abstract StationManager getStationManager();

  public abstract FileManager getFileManager();

  public abstract InstallManager getInstallManager();

  public abstract DaemonSecurityManager getSecurityManager();

  public abstract PlatformLicenseManager getLicenseManager();

  public abstract BackupManager getOfflineBackupManager()
    throws Exception;

  /** Close the connection to the daemon. */
  public abstract void close()
    throws Exception;
}

package javax.baja.platform;

import java.net.ConnectException;

import javax.baja.file.BDirectory;
import javax.baja.naming.BOrd;
import javax.baja.security.AuthenticationException;

/**
 * RemoteStation is a handle on one station of a platform, given by the
 * StationManager: its state, and the start, stop, save, rename, delete and
 * copy operations the platform offers on it.
 */
public interface RemoteStation
{
  BStationStatus getStatus();

  String getName();

  BOrd getFoxOrd();

  /** Refresh the station status from the platform. */
  void poll()
    throws Exception;

  boolean canStart()
    throws Exception;

  void start(IPlatformOperationListener listener)
    throws Exception;

  void startAsync()
    throws Exception;

  void saveAsync()
    throws ConnectException, AuthenticationException;

  void save(IPlatformOperationListener listener)
    throws ConnectException, AuthenticationException;

  void rename(String newName, IPlatformOperationListener listener)
    throws Exception;

  void stopAsync()
    throws ConnectException, AuthenticationException;

  void stop(IPlatformOperationListener listener)
    throws ConnectException, AuthenticationException;

  boolean canRestart()
    throws Exception;

  void restartAsync()
    throws Exception;

  void killAsync()
    throws ConnectException, AuthenticationException;

  void delete(IPlatformOperationListener listener)
    throws ConnectException, AuthenticationException;

  void makeLocalCopy(BDirectory localDir, IPlatformOperationListener listener)
    throws Exception;

  void updateStationCertAlias(String alias)
    throws ConnectException;

  void updateStationTlsVersion(String tlsVersion)
    throws ConnectException;
}

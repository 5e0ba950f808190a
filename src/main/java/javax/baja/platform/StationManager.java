package javax.baja.platform;

import java.net.ConnectException;
import java.util.function.Supplier;

import javax.baja.file.BDirectory;
import javax.baja.security.AuthenticationException;

/**
 * Provides a configuration interface for station management operations
 * exposed by the platform.
 */
public interface StationManager
{

  /**
   * Create a new station on the remote platform.
   * @param targetName target name to use for newly created station.
   * @param passPhraseSupplier optional supplier of the passphrase used to set
   * the password for the new station.
   * @throws Exception if failure occurs.
   */
  RemoteStation createStation(
    BDirectory sourceDirectory,
    String targetName,
    IPlatformOperationListener listener,
    Supplier<char[]> passPhraseSupplier ) 
    throws Exception;

  /**
   * Create a new station on the remote platform without a passphrase supplier.
   * @param targetName target name to use for newly created station.
   * @throws Exception if failure occurs.
   */
  default RemoteStation createStation( 
    BDirectory sourceDirectory, 
    String targetName,
    IPlatformOperationListener listener )
    throws Exception
  {
    // Passes a null supplier, so no pass phrase is used to set the new station's password.
    return createStation(sourceDirectory, targetName, listener, null);
  }


  /**
   * Return the stations available on the remote platform.
   */
  RemoteStation[] getAllStations()
    throws Exception;

  /**
   * Return information about a particular station.
   */
  RemoteStation getStation(String name)
    throws Exception;
  
  
  /**
   * Request a reboot of the controller.  This is an asynchronous
   * operation.  This method will send reboot request and return 
   * immediately.
   */
  void rebootAsync()
    throws ConnectException, AuthenticationException;


  /**
   * Request a reboot of the controller.  This is a synchronous
   * operation.  This method will not return until the station is 
   * shutdown and ready to be restarted.
   */
  void rebootSync(IPlatformOperationListener listener)
    throws Exception;

  /**
   * Request that all stations on the platform be stopped.  This is a synchronous
   * operation. This method will not return until the station is
   * shutdown.  It will return a list of RemoteStation objects
   * that have been shutdown.
   */
  RemoteStation[] stopAllStations(IPlatformOperationListener listener)
          throws Exception;
}

package javax.baja.platform;

import java.util.Set;

import javax.baja.file.BIFile;
import javax.baja.nre.platform.RuntimeProfile;
import javax.baja.platform.install.InstallationSummary;
import javax.baja.platform.install.PlatformPart;

/**
 * Provides a configuration interface for installation operations
 * exposed by the platform.
 */
public interface InstallManager
{

  ///////////////////////////////////////////////////////////////
  // Installation Methods
  ///////////////////////////////////////////////////////////////

  /**
   * Perform the installation specified.
   * @throws Exception if failure occurs.
   */
  void install( InstallOperation operation, IPlatformOperationListener listener )
    throws Exception;

  /**
   * Perform the installation specified.
   * 
   * @param passPhrase the passphrase to be used for the optional encryption of the optional distribution
   * files.
   * @throws Exception if failure occurs.
   */
  void install( InstallOperation operation, IPlatformOperationListener listener, char[] passPhrase )
    throws Exception;

  /**
   * Return information describing the changes that will be 
   * made to the remote system.  This includes all modules that
   * need to be added, upgraded, downgraded, or removed as well
   * as information about any modules that may be reverted to default values.
   */
  InstallationSummary checkInstall( InstallOperation operation, IPlatformOperationListener listener )
    throws Exception;

  /**
   * Return whether a password is required for the distribution in this InstallOperation
   * passed in.
   * @throws Exception if unknown failure occurs.
   */
  boolean checkDistPasswordRequired( InstallOperation operation )
    throws Exception;

  /**
   * Return a list of the current parts 
   * installed on the platform.
   */
  PlatformPart[] getPlatformParts( IPlatformOperationListener listener )
    throws Exception;

  /**
   * Register the specified file for storage on the
   * remote platform to be used at some later time for installation.
   */
  void registerInstallableFile( BIFile file, IPlatformOperationListener listener )
    throws Exception;

  /**
   * @return the list of runtime profiles that are enabled on the remote platform.
   */
  Set<RuntimeProfile> getEnabledRuntimeProfiles();

  /**
   * @return the list of runtime profiles that are unsupported on the remote platform.
   */
  Set<RuntimeProfile> getUnsupportedRuntimeProfiles();
}

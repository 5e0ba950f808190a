package javax.baja.platform.install;

import java.util.Set;

import javax.baja.file.BIFile;
import javax.baja.nre.platform.RuntimeProfile;

/**
 * InstallationSummary provides information about what a
 * platform installation would entail.
 */
public interface InstallationSummary
{

  /**
   * Whether this installation summary contains information from
   * which a valid installation may be performed.
   */
  public boolean canInstall();

  /**
   * The files to install.
   *
   * @return an array of the files to install
   */
  public BIFile[] getFilesToInstall();

  /**
   * The names of the modules to uninstall from the current platform.
   *
   * @return an array of module names
   */
  public String[] getModulesToUninstall();
  /**
   * The unmet dependencies.
   *
   * @return an array of PlatformDependency objects which depict the
   * unmet dependencies
   */
  public PlatformDependency[] getUnmetDependencies();
  /**
   * The files excluded from the installation.
   *
   * @return an array of the excluded files
   */
  public BIFile[] getExcludedFiles();

  /**
   * A list of the RuntimeProfiles that are enabled in the updated platform.
   *
   * @return A list of the RuntimeProfiles that are enabled in the updated platform.
   */
  public Set<RuntimeProfile> getUpdatedEnabledRuntimeProfiles();
}

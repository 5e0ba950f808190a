/*
 * Describes the modules and distributions to install or uninstall on a platform. make always
 * returns a PlatformInstallOperation; callers fill it through the abstract setters before passing
 * it on.
 */
package javax.baja.platform;

import com.tridium.platform.daemon.PlatformInstallOperation;

import java.util.Set;

import javax.baja.file.BIFile;
import javax.baja.nre.platform.RuntimeProfile;
import javax.baja.util.Version;

/**
 * InstallOperation describes the modules and distributions to
 * install or uninstall on a platform.
 */
public abstract class InstallOperation
{
  protected InstallOperation()
  {
  }

  ////////////////////////////////////////////////////////////////
  // Builder
  ////////////////////////////////////////////////////////////////

  public static InstallOperation make()
  {
    // The protected constructor admits only subclasses, and this factory fixes the one used.
    return new PlatformInstallOperation();
  }

  public abstract void setIgnoreTcpIpChanges(boolean ignore);
  public abstract void setIgnoreAuthChanges(boolean ignore);
  public abstract void installModule(String moduleName, Version version);
  /**
   * Unlike the name and version overload, this overload declares a checked Exception.
   */
  public abstract void installDistribution(BIFile distribution)
    throws Exception;
  public abstract void installDistribution(String name, Version version);
  public abstract void uninstallModule(String moduleName);
  public abstract void updateEnabledRuntimeProfiles( Set<RuntimeProfile> runtimeProfiles );
}

/*
 * Collects what a single install should do, before PlatformInstallManager solves or commits it:
 * modules to install with optional versions, distribution files, modules to remove, the runtime
 * profiles to enable, and two opt-outs. Each setter only records data, apart from the distribution
 * lookups, which read the local registry. Fields are package-visible, so the manager reads them
 * directly.
 */
package com.tridium.platform.daemon;

import com.tridium.install.installable.BDistribution;
import com.tridium.install.installable.BInstallable;
import com.tridium.install.installable.LocalInstallableRegistry;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.baja.file.BIFile;
import javax.baja.nre.platform.RuntimeProfile;
import javax.baja.platform.InstallOperation;
import javax.baja.sys.BajaRuntimeException;
import javax.baja.sys.LocalizableRuntimeException;
import javax.baja.util.Version;

public class PlatformInstallOperation
  extends InstallOperation
{
  @Override
  public void setIgnoreTcpIpChanges(boolean value)
  {
    this.ignoreTcpIpChanges = value;
  }

  @Override
  public void setIgnoreAuthChanges(boolean value)
  {
    this.ignoreAuthChanges = value;
  }

  @Override
  public void installModule(String moduleName, Version version)
  {
    Objects.requireNonNull(moduleName);
    
    // A null version is stored as Version.NULL, which the manager resolves against the local
    // registry. Installing the same name again replaces its version.
    if (version == null)
      installModuleVersions.put(moduleName, Version.NULL);
    else
      installModuleVersions.put(moduleName, version);
  }
  
  @Override
  public void installDistribution(BIFile distFile) throws Exception
  {
    Objects.requireNonNull(distFile);
    // Only files with the extension "dist" are accepted; any other file is rejected with its path
    // body in the message.
    if ("dist".equals(distFile.getExtension()))
    {
      BDistribution dist = new BDistribution(distFile);
      installDists.add(dist);
    }
    else
      throw new LocalizableRuntimeException("platform", "PlatformInstallManager.notDistFile",
        new Object[] { distFile.getFilePath().getBody() });  
  }
  
  @Override
  public void installDistribution(String distName, Version version)
  {
    Objects.requireNonNull(distName);
    
    if (version == null)
      version = Version.NULL;

    try
    {
      // A null listener is passed to the registry lookup.
      BInstallable dist = 
        LocalInstallableRegistry.getInstance().findInstallable(distName, version, BDistribution.TYPE, null);

      if (dist == null)
        throw new LocalizableRuntimeException("platform", "PlatformInstallManager.softwareNotFound", 
          new Object[] { distName, version });

      installDists.add((BDistribution)dist);
    }
    catch (RuntimeException re)
    {
      // Runtime exceptions, including the not-found error above, pass through unchanged; checked
      // ones are wrapped so that the method throws nothing checked.
      throw re;
    }
    catch (Exception e)
    {
      throw new BajaRuntimeException(e);
    }
  }
  
  
  @Override
  public void uninstallModule(String moduleName)
  {
    Objects.requireNonNull(moduleName);
    uninstallModuleNames.add(moduleName);
  }

  @Override
  public void updateEnabledRuntimeProfiles(Set<RuntimeProfile> enabledRuntimeProfiles)
  {
    if (enabledRuntimeProfiles == null)
    {
      this.enabledRuntimeProfiles = null;
    }
    else
    {
      // The caller's set is copied, so later changes to it do not reach this operation. Null means
      // the profiles are not changed.
      this.enabledRuntimeProfiles = new HashSet<>(enabledRuntimeProfiles);

      // UX and WB are linked together. It is not valid to have just one of them enabled.
      if (this.enabledRuntimeProfiles.contains(RuntimeProfile.ux) !=
        this.enabledRuntimeProfiles.contains(RuntimeProfile.wb))
      {
        // Example: {ux} becomes {ux, wb} and {wb} also becomes {ux, wb}; sets with both or neither
        // stay as they are.
        this.enabledRuntimeProfiles.add(RuntimeProfile.ux);
        this.enabledRuntimeProfiles.add(RuntimeProfile.wb);
      }
    }
  }

  final Map<String, Version>  installModuleVersions = new HashMap<>();
  final List<BDistribution>   installDists          = new ArrayList<>();
  final Set<String>           uninstallModuleNames  = new HashSet<>();
  Set<RuntimeProfile>     enabledRuntimeProfiles  = null;
  boolean                     ignoreTcpIpChanges    = false;
  boolean                     ignoreAuthChanges     = false;
}

package com.tridium.install.installable;

import com.tridium.install.BDependency;
import com.tridium.platform.daemon.task.DaemonSessionTaskListener;

import javax.baja.sys.IterableCursor;

/**
 * InstallableRegistry provides facilities for the discovery os registered installables.
 */
public interface InstallableRegistry 
{
////////////////////////////////////////////////////////////////
// InstallRegistry
////////////////////////////////////////////////////////////////

  /**
   * Locate the single (the best) matching installable for the given
   * dependency using in implementation as appropriate.
   */
  public BInstallable findInstallable(BDependency dep, DaemonSessionTaskListener listener)
    throws Exception;
  
  /**
   * Locate a cursor on all possible installable for the given dependency 
   * using an implementation as appropriate.
   */
  public IterableCursor<BInstallable> getInstallables(BDependency dep, DaemonSessionTaskListener listener)
    throws Exception;

  /**
   * Locate a cursor on all installables using an implementation as appropriate.
   */
  public IterableCursor<BInstallable> getInstallables(boolean rebuild, DaemonSessionTaskListener listener)
    throws Exception;
}

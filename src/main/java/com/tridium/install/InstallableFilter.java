package com.tridium.install;

import com.tridium.install.installable.BInstallable;

/**
 * An InstallableFilter decides whether an installable may take part in an install solution.
 * The filters of the {@link SolutionParameters} are tried in order; the first that rejects an
 * installable is reported as the reason it could not be used.
 */
public interface InstallableFilter
{
  /**
   * Return true if the installable may be used, false if this filter rejects it.
   */
  boolean acceptInstallable(BInstallable inst);
}

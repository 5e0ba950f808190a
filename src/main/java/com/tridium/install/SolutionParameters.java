/*
 * Holds the settings for a solve: a task listener, a latestOnly flag, solver names and an ordered
 * chain of installable filters. Filters are tried in array order, and the first one that rejects
 * an installable is the one reported. newCopy returns a copy with its own arrays.
 */
package com.tridium.install;

import com.tridium.install.installable.BInstallable;
import com.tridium.platform.daemon.task.DaemonSessionTaskListener;

public class SolutionParameters { 

  public SolutionParameters(DaemonSessionTaskListener listener) 
  {
    this.listener = listener; 
  }  

  public SolutionParameters(DaemonSessionTaskListener listener, boolean latestOnly, String solver) 
  {
    // The single solver name is wrapped in a one-element array.
    this(listener, latestOnly, new String[] { solver }); 
  }
  
  public SolutionParameters(DaemonSessionTaskListener listener, boolean latestOnly, String[] solvers) 
  {
    this.listener = listener;
    this.latestOnly = latestOnly;
    this.solvers = solvers;
  }

  public InstallableFilter getFailedFilter(BInstallable inst)
  {
    // Returns at the first filter that rejects, so later filters are not asked. Returns null when
    // every filter accepts, including when no filters are set.
    for (int i = 0; i < installableFilters.length; i++)
      if (!installableFilters[i].acceptInstallable(inst)) return installableFilters[i];
    return null; 
  } 

  /**
   * Returns true if none of the installable filters rejects the installable.
   */
  public boolean acceptInstallable(BInstallable inst)
  {
    return getFailedFilter(inst) == null;
  }
  
  public void addFilter(InstallableFilter filter)  
  {
    // The array is replaced, not edited in place, so an array reference taken before the call
    // keeps its old contents. Duplicate filters are not checked.
    InstallableFilter[] temp = new InstallableFilter[installableFilters.length + 1];
    System.arraycopy(installableFilters, 0, temp, 0, installableFilters.length);
    temp[installableFilters.length] = filter;
    installableFilters = temp;    
  }

  public SolutionParameters newCopy() 
  {
    SolutionParameters result = new SolutionParameters(listener); 
    result.latestOnly = latestOnly;
    // Because the arrays are new, filters added to the copy do not change this instance, but the
    // filter objects and the listener are shared.
    result.installableFilters = new InstallableFilter[installableFilters.length];
    System.arraycopy(installableFilters, 0, result.installableFilters, 0, installableFilters.length);
    result.solvers = new String[solvers.length];
    System.arraycopy(solvers, 0, result.solvers, 0, solvers.length);
    return result; 
  }

  public InstallableCandidates getAdditionalCandidates(InstallScenario scenario, BDependency dep) throws Exception
  {
    // Returns an empty candidate set by default.
    return new InstallableCandidates();
  }
  
  ////////////////////////////////////////////////////////////////
  // Callback methods
  ////////////////////////////////////////////////////////////////

  public DaemonSessionTaskListener listener; 

  public boolean latestOnly = false;
  public String[] solvers = new String[] { "default" };
  public InstallableFilter[] installableFilters = new InstallableFilter[0];
}

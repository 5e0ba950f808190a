package com.tridium.install;

import java.io.IOException;

import javax.baja.nre.platform.RuntimeProfile;
import javax.baja.sys.BFacets;
import javax.baja.sys.BIcon;
import javax.baja.sys.BasicContext;
import javax.baja.sys.Context;

/**
 * Holds the dependency that was not met and why
 * 
 *
 */
public class UnmeetableDependency
{
  /**
   * Only the dependency is set here. Every flag starts false and every reason field null until the
   * caller sets them.
   */
  public UnmeetableDependency(BDependency dependency)
  {
    this.dependency = dependency;
  }

  /**
   * @see #toString(Context)
   */
  public String toString() { return toString(null); }
  
  /**
   * Return the string representation of this dependency presented to the user. 
   */
  public String toString(Context cx)
  {
    // A disabled runtime profile takes precedence over an exclusion, and its name is passed in the
    // "disabledProfile" facet.
    if (disabledRuntimeProfile != null)
    {
      Context c = new BasicContext(cx, BFacets.make("disabledProfile", disabledRuntimeProfile.name()));
      return dependency.toString(c);
    }
    else if (failedExclusion == null)
    {
      // With neither a disabled profile nor an exclusion, the dependency is shown in the caller's
      // context as is.
      return dependency.toString(cx);
    }
    else
    {
      // If encoding the exclusion throws, this stays null and is passed to the "exclusion" facet
      // as null.
      String failedExclusionStr = null;
      try
      {
        failedExclusionStr = failedExclusion.encodeToString();
      }
      catch (IOException e) { }
      return dependency.toString(new BasicContext(cx, BFacets.make("exclusion", failedExclusionStr)));
    }
  }

  /**
   * Return the icon for this dependency 
   */
  public BIcon getIcon()
  {
    return dependency.getIcon();
  }

  public BDependency dependency;

  /**
   * True if it has been determined that this dependency is unsolvable 
   * during the solve process. 
   */
  public boolean isUnsolvable = false;
  
  /**
   * When set, toString reports this profile instead of any failed exclusion.
   */
  public RuntimeProfile disabledRuntimeProfile = null;

  /**
   * True if it has been determined that no matching 
   * installables in any software zip
   */
  public boolean isSoftwareNotFound = false; 
  
  /**
   * True if it has been determined that all matching 
   * installables in software zips are readonly. 
   */
  public boolean isSoftwareReadonly = false;

  /**
   * If the dependency couldn't be met because there was an exclusion matching it,
   * this field will be set to the dependency that was used for the exclusion.
   */
  public BDependency failedExclusion = null;

  /**
   * Set to the filter that rejected one or more installs that met the dependency 
   * but failed the filter instead.
   */
  public InstallableFilter failedFilter = null;

  /**
   * Set to true if this failure was due to a signature verification failure.
   */
  public boolean signatureFailure = false;
}

package com.tridium.install;

import com.tridium.install.installable.BDistribution;
import com.tridium.install.installable.BInstallable;
import com.tridium.platform.license.LicenseInfo;

import java.util.Collection;
import java.util.Collections;

/**
 * A filter that makes sure that a {@link BDistribution} has one of a set of dist license
 * feature, otherwise it is filtered out.
 *
 * internal use only
 */
public abstract class DistLicenseFeatureFilter
  implements InstallableFilter
{
  /**
   * A null collection is kept as null, so every checked distribution is rejected until licenses
   * are set; a non-null one is wrapped read-only, but changes made through the caller's reference
   * still show through.
   */
  public final void setLicenses(Collection<LicenseInfo> licenses)
  {
    if( licenses == null )
      this.licenses = null;
    else
      this.licenses = Collections.unmodifiableCollection(licenses);
  }
  
  /**
   * True if the given {@link BInstallable} is allowed, otherwise
   * the candidate is removed from the candidate list.
   */
  public final boolean acceptInstallable(BInstallable inst)
  {
    if (inst instanceof BDistribution && shouldCheckDist((BDistribution)inst))
    {
      // Null licenses and an empty feature list both fall through to rejection; any single license
      // holding any single satisfying feature is enough to accept.
      if (licenses != null)
      {
        for( LicenseInfo info : licenses )
        {
          for( String feature : getSatisfyingFeatures() )
          {
            if( info.vendorLicense.getFeature(feature) != null )
            {
              return true;
            }
          }
        }
      }
      return false;
    }
    else
    {
      // Installables that are not distributions, or that shouldCheckDist declines, always pass
      // this filter.
      return true;
    }
  }

  /**
   * True if the given {@link BDistribution} should be tested against this filter, otherwise
   * this filter is not applied to the given {@link BInstallable}
   */
  protected abstract boolean shouldCheckDist(BDistribution dist);
  
  /**
   * Get the list of license features that we need to have to accept the distribution
   */
  public abstract String[] getSatisfyingFeatures();

  protected Collection<LicenseInfo> licenses;
}

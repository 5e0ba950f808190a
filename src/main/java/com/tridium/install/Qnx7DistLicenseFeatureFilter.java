package com.tridium.install;

import com.tridium.install.installable.BDistribution;
import com.tridium.install.part.BOsPart;
import com.tridium.install.part.BPart;

import javax.baja.sys.Property;
import javax.baja.sys.SlotCursor;
import javax.baja.sys.Type;

/**
 * A subclass of {@link DistLicenseFeatureFilter} to enforce license filtering for
 * dists including qnx7 support.
 *
 */
public class Qnx7DistLicenseFeatureFilter extends DistLicenseFeatureFilter
{
  /**
   * A dist is checked only if it has an OS part whose name starts with "tridium-qnx7-". Dists
   * without such a part are not checked.
   */
  @Override
  protected boolean shouldCheckDist(BDistribution dist)
  {
    SlotCursor<Property> p = dist.getParts().getProperties();
    while(p.next())
    {
      BPart part = (BPart)p.get();
      Type type = part.getType();
      if (type.is(BOsPart.TYPE))
      {
        if (part.getPartName().startsWith("tridium-qnx7-"))
        {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Gets the list of features that qnx7 dists depend on in order
   * to satisfy computed licenses.
   * <p>
   * This includes qnx7 support and the qnx7 specific jre.
   */
  public String[] getSatisfyingFeatures()
  {
    // A new array is returned on each call, so a caller can change it without affecting later
    // calls.
    return new String[]{ "qnx7", "jre8Qnx7Zulu" };
  }
}

/*
 * Marks distributions that carry an Azul VM part for the inherited license check, which then
 * accepts them only if a license holds one of the listed features; all other installables pass
 * unchecked.
 */
package com.tridium.install;

import com.tridium.install.installable.BDistribution;
import com.tridium.install.part.BPart;
import com.tridium.install.part.BVmPart;

import javax.baja.sys.Property;
import javax.baja.sys.SlotCursor;
import javax.baja.sys.Type;

/**
 * Requires a JRE 8 license feature for distributions that contain an Azul VM part.
 */
public class Jre8AzulDistLicenseFeatureFilter extends DistLicenseFeatureFilter
{
  protected boolean shouldCheckDist(BDistribution dist)
  {
    SlotCursor<Property> p = dist.getParts().getProperties();
    // Returns on the first Azul VM part; a distribution with no such part is never checked.
    while( p.next() )
    {
      BPart part = ((BPart)p.get());
      Type type = part.getType();
      if (type.is(BVmPart.TYPE) && part.getPartName().startsWith("azul-zre-"))
      {
        return true;
      }
    }
    
    return false;
  }

  public String[] getSatisfyingFeatures()
  {
    // Any one of these features is enough to accept the distribution.
    return new String[] { "jre8J8000Azul", "jre8Qnx7Zulu" };
  }
}

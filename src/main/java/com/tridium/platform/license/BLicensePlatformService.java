/*
 * A platform service that publishes the brand id as a property and keeps a "license" Fox channel
 * registered while it runs. On start, the brand is taken from Brand.getBrandId, or set to an empty
 * string if that throws LicenseException. A BLicenseChannel is then added to the prototype channel
 * registry unless an entry named "license" already exists. On stop, that entry is removed. Until
 * the service starts, the brand property keeps its default value of "unknown".
 */
package com.tridium.platform.license;

import com.tridium.fox.sys.BFoxChannelRegistry;
import com.tridium.platform.BPlatformService;
import com.tridium.platform.fox.BLicenseChannel;
import com.tridium.sys.license.Brand;

import javax.baja.license.LicenseException;
import javax.baja.sys.BIcon;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * LicensePlatformService provides platform support for license services
 */
public class BLicensePlatformService extends BPlatformService
{
/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

////////////////////////////////////////////////////////////////
// Property "brand"
////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the {@code brand} property.
   * @see #getBrand
   * @see #setBrand
   */
  public static final Property brand = newProperty(3, "unknown", null);
  
  public String getBrand() { return getString(brand); }
  
  public void setBrand(String v) { setString(brand, v, null); }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }
  
  /**
   * The default {@link Type} for this {@link BValue}.
   */
  public static final Type TYPE = Sys.loadType(BLicensePlatformService.class);
  
/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/
  
  public BLicensePlatformService()
  {
    // The description is looked up in the lexicon under the key
    // "LicensePlatformService.description".
    setPlatformServiceDescription(getLexicon().getText("LicensePlatformService.description"));
  }
  
  public Type[] getServiceTypes()
  {
    // The service registers under its own type only.
    return new Type[] { BLicensePlatformService.TYPE };
  }

  public boolean isValidPlatform()
  {
    return true;
  }
  
  public int getSlotFlags()
  {
    return 0;
  }

  public void serviceStarted() throws Exception
  {
    super.serviceStarted();
    
    try
    {
      // A LicenseException means no brand could be read, and the empty string then replaces the
      // default value.
      setBrand(Brand.getBrandId());
    }
    catch (LicenseException le)
    {
      setBrand("");
    }
    
    BFoxChannelRegistry registry = BFoxChannelRegistry.getPrototype();
    // The existence check avoids adding a second entry with the name "license" when one is already
    // registered.
    if (registry.get("license") == null)
    {
      registry.add("license", new BLicenseChannel());
    }
  }
  
  public void serviceStopped()
  {
    // The entry is removed only if present, so stopping a service that never registered the
    // channel does nothing.
    BFoxChannelRegistry registry = BFoxChannelRegistry.getPrototype();
    if (registry.get("license") != null)
    {
      registry.remove("license");
    }
  }
  
  public BIcon getIcon()
  {
    return icon;
  }
  
  private static final BIcon icon = BIcon.std("navOnly/licenseService.png");
}

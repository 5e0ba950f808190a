/*
 * A component that summarises the licenses of one host id and an optional brand id. Its vector
 * child holds one BVendorLicenseSummary per vendor, and each slot is named with the escaped vendor
 * name. make(VendorLicense[]) groups licenses by host. A host with tridium licenses yields one
 * summary per tridium brand id, each also carrying all of that host's other-vendor licenses, while
 * a host without any yields a single summary with no brand. Vendor lookups compare unescaped names
 * case-insensitively, and updateVendorInfo either adds a vendor slot or merges into the existing
 * one. asXml writes the host, brand, each vendor entry and the client Baja version as a
 * "licenseSummary" element.
 */
package com.tridium.platform.license;

import com.tridium.sys.license.dom.VendorLicense;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import javax.baja.naming.SlotPath;
import javax.baja.nre.util.Array;
import javax.baja.sys.BComponent;
import javax.baja.sys.BVector;
import javax.baja.sys.Property;
import javax.baja.sys.SlotCursor;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.Version;
import javax.baja.xml.XElem;

/**
 * EnvLicenseSummary represents SummaryLicense in the component tree. The summary is
 * one-to-one with brandId, i.e., a different summary is created for
 * each brand. Non-tridium vendor licenses are added to each.
 *
 */
public class BEnvLicenseSummary extends BComponent
{  
  /*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/


////////////////////////////////////////////////////////////////
// Property "hostId"
////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the {@code hostId} property.
   * @see #getHostId
   * @see #setHostId
   */
  public static final Property hostId = newProperty(1, "", null);
  
  public String getHostId() { return getString(hostId); }
  
  public void setHostId(String v) { setString(hostId, v, null); }

////////////////////////////////////////////////////////////////
// Property "brandIdString"
////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the {@code brandIdString} property.
   * @see #getBrandIdString
   * @see #setBrandIdString
   */
  public static final Property brandIdString = newProperty(1, "", null);

  public String getBrandIdString() { return getString(brandIdString); }
  
  public void setBrandIdString(String v) { setString(brandIdString, v, null); }
  
////////////////////////////////////////////////////////////////
// Property "vendorInfo"
////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the {@code vendorInfo} property.
   * @see #getVendorInfo
   * @see #setVendorInfo
   */
  public static final Property vendorInfo = newProperty(1, new BVector(), null);
  
  public BVector getVendorInfo() { return (BVector)get(vendorInfo); }
  
  public void setVendorInfo(BVector v) { set(vendorInfo, v, null); }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }
  
  /**
   * The default {@link Type} for this {@link BValue}.
   */
  public static final Type TYPE = Sys.loadType(BEnvLicenseSummary.class);
  
/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/
  
  public BEnvLicenseSummary()
  {
  }
  
  public BEnvLicenseSummary(String hostId)
  {
    // A null brand id is stored as an empty string and read back as null by getBrandId.
    this(hostId, null);
  }
  
  public BEnvLicenseSummary(String hostId, String brandId)
  {
    setHostId(hostId);
    setBrandId(brandId);
  }

  
////////////////////////////////////////////////////////////////
// Factories
////////////////////////////////////////////////////////////////
  
  public static BEnvLicenseSummary make(XElem xml)
  {
    // brandId is optional in the XML, so a missing attribute gives a summary with no brand.
    BEnvLicenseSummary result = new BEnvLicenseSummary(xml.get("hostId"), xml.get("brandId", null));
    XElem[] vendorInfo = xml.elems("vendorInfo");
    for (XElem aVendorInfo : vendorInfo)
    {
      // Going through updateVendorInfo means that two vendorInfo elements with the same vendor are
      // merged into one slot instead of added twice.
      result.updateVendorInfo(aVendorInfo.get("vendor"), BVendorLicenseSummary.make(aVendorInfo));
    }
    return result;
  }

  public static BEnvLicenseSummary make(LicenseInfo info)
  {
    return make( info.vendorLicense );
  }
  
  public static BEnvLicenseSummary[] make( LicenseInfo[] info )
  {
    // Only the vendorLicense of each entry is used, so grouping works exactly as in
    // make(VendorLicense[]).
    VendorLicense[] licenses = new VendorLicense[info.length];
    for( int i = 0; i < info.length; i++ )
    {
      licenses[ i ] = info[ i ].vendorLicense;
    }
    
    return make( licenses );
  }
  
  public static BEnvLicenseSummary[] make(VendorLicense[] licenses)
  {
    // Collects every host seen, including hosts that have only non-tridium licenses, so those
    // hosts still get a summary.
    HashSet<String> hostIds = new HashSet<String>();
    HashMap<String, Map<String, VendorLicense>> tridiumByHostId = new HashMap<String, Map<String, VendorLicense>>();
    HashMap<String, Array<VendorLicense>> nonTridiumByHostId = new HashMap<String, Array<VendorLicense>>();
    
    for (VendorLicense license : licenses)
    {
      String hostId = license.getHostId();
      hostIds.add(hostId);
      // The vendor name is compared ignoring case, so "Tridium" and "TRIDIUM" both count as
      // tridium.
      if (license.getVendor().equalsIgnoreCase("tridium"))
      {
        Map<String, VendorLicense> licenseByBrand = tridiumByHostId.get(hostId);
        if (licenseByBrand == null)
        {
          tridiumByHostId.put(hostId, licenseByBrand = new HashMap<String, VendorLicense>());
        }
        // For two tridium licenses with the same host and brand, the later one in the input
        // overwrites the earlier one, so only it is kept.
        licenseByBrand.put(license.getBrandId(), license);
      }
      else
      {
        Array<VendorLicense> nonTridiumList = nonTridiumByHostId.get(hostId);
        if (nonTridiumList == null)
        {
          nonTridiumByHostId.put(hostId, nonTridiumList = new Array<VendorLicense>(VendorLicense.class));
        }
        nonTridiumList.add(license);
      }
    }
    
    Array<BEnvLicenseSummary> result = new Array<BEnvLicenseSummary>(BEnvLicenseSummary.class);
    for (String hostId : hostIds)
    {
      Map<String, VendorLicense> licenseByBrand = tridiumByHostId.get(hostId);
      Array<VendorLicense> nonTridiumList = nonTridiumByHostId.get(hostId);
      
      // Example: host A with tridium brand X, tridium brand Y and vendor acme gives two summaries,
      // (A,X) and (A,Y), each holding tridium and acme entries. Host B with only acme gives one
      // summary, (B, no brand). The output order follows HashSet iteration, not input order.
      if (licenseByBrand == null)
      {
        BEnvLicenseSummary summary = new BEnvLicenseSummary(hostId);
        if (nonTridiumList != null)
        {
          for (int i = 0; i < nonTridiumList.size(); ++i)
          {
            VendorLicense license = nonTridiumList.get(i);
            summary.updateVendorInfo(license);
          }
        }
        result.add(summary);
      }
      else
      {
        for (String brandId : licenseByBrand.keySet())
        {
          BEnvLicenseSummary summary = new BEnvLicenseSummary(hostId, brandId);
          VendorLicense license = licenseByBrand.get(brandId);
          summary.updateVendorInfo(license);
          if (nonTridiumList != null)
          {
            for (int i = 0; i < nonTridiumList.size(); ++i)
            {
              license = nonTridiumList.get(i);
              summary.updateVendorInfo(license);
            }
          }
          result.add(summary);
        }
      }
    }
      
    return (BEnvLicenseSummary[])result.trim();
  }

  public static BEnvLicenseSummary make(VendorLicense license)
  {
    BEnvLicenseSummary result = new BEnvLicenseSummary(license.getHostId(), license.getBrandId());
    result.updateVendorInfo(license);
    return result;
  }

////////////////////////////////////////////////////////////////
// brandId
////////////////////////////////////////////////////////////////

  public String getBrandId()
  {
    String result = getBrandIdString();
    // An empty stored string is reported as null.
    return result.length() == 0 ? null : result;
  }

  public void setBrandId(String id)
  {
    setBrandIdString(id == null ? "" : id);
  }

////////////////////////////////////////////////////////////////
// vendors
////////////////////////////////////////////////////////////////
  
  public String[] getVendors()
  {
    Array<String> result = new Array<String>(String.class);
    SlotCursor<Property> c = getVendorInfo().getProperties();
    // Only properties holding a BVendorLicenseSummary are visited, and each name is unescaped back
    // to the vendor name.
    while (c.next(BVendorLicenseSummary.class))
    {
      result.add(SlotPath.unescape(c.slot().getName()));
    }
    
    return (String[])result.trim();    
  }
  
////////////////////////////////////////////////////////////////
// vendor license info
////////////////////////////////////////////////////////////////
  
  public String getLicenseSignature(String vendor)
  {
    BVendorLicenseSummary vendorInfo = getVendorInfo(vendor);
    return vendorInfo == null ? null : vendorInfo.getLicenseSignature();
  }
  
  public long getLicenseGenerated(String vendor)
  {
    BVendorLicenseSummary vendorInfo = getVendorInfo(vendor);
    // Long.MIN_VALUE is returned when the vendor is absent, the same sentinel used for missing
    // times elsewhere.
    return vendorInfo == null ? Long.MIN_VALUE : vendorInfo.getLicenseGenerated();
  }
  
////////////////////////////////////////////////////////////////
// tridiumVersion
////////////////////////////////////////////////////////////////

  public Version getTridiumVersion()
  {
    // Because the lookup is case-insensitive, any casing of the tridium vendor name matches.
    BVendorLicenseSummary vendorInfo = getVendorInfo("tridium");
    return vendorInfo == null ? null : vendorInfo.getLicenseVersion();
  }
    
////////////////////////////////////////////////////////////////
// vendor
////////////////////////////////////////////////////////////////
  
  public BVendorLicenseSummary getVendorInfo(String vendor)
  {
    // This is a linear scan over the vector's properties. Both names are lowercased, so "Acme"
    // finds a slot stored for "acme".
    SlotCursor<Property> c = getVendorInfo().getProperties();
    while (c.next())
    {
      if (SlotPath.unescape(c.property().getName()).toLowerCase().equals(vendor.toLowerCase()))
      {
        return (BVendorLicenseSummary)c.get();
      }
    }

    return null;
  }

////////////////////////////////////////////////////////////////
// updateVendorInfo
////////////////////////////////////////////////////////////////
  
  public void updateVendorInfo(String vendor, BVendorLicenseSummary info)
  {
    BVendorLicenseSummary existing = getVendorInfo(vendor);
    if (existing == null)
    {
      // The vendor name is escaped to form the slot name, and getVendors and getVendorInfo
      // unescape it when reading.
      getVendorInfo().add(SlotPath.escape(vendor), info);
    }
    else
    {
      // An existing entry, found without regard to case, is merged through its own update rather
      // than being replaced.
      existing.update(info);
    }
  }
  
  public void updateVendorInfo(VendorLicense license)
  {
    // The existing entry is looked up first, so a new BVendorLicenseSummary is built only when the
    // vendor is not yet present.
    BVendorLicenseSummary existing = getVendorInfo(license.getVendor());
    if (existing == null)
    {
      updateVendorInfo(license.getVendor(), BVendorLicenseSummary.make(license));
    }
    else
    {
      existing.update(license);
    }
  }

////////////////////////////////////////////////////////////////
// asXml
////////////////////////////////////////////////////////////////

  public XElem asXml()
  {
    XElem result = new XElem("licenseSummary");
    result.setAttr("hostId", getHostId());
    if (getBrandId() != null)
    {
      result.setAttr("brandId", getBrandId());
    }
    
    SlotCursor<Property> c = getVendorInfo().getProperties();
    // Only BVendorLicenseSummary entries are written, each as its own child element.
    while (c.next(BVendorLicenseSummary.class))
    {
      result.addContent(((BVendorLicenseSummary)c.get()).asXml());
    }
    
    // add the client version of Baja
    result.setAttr("clientVersion", Sys.getBajaVersion().toString(2));
    
    return result;
  }

}

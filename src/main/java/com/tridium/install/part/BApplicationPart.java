package com.tridium.install.part;

import com.tridium.install.BDependency;
import com.tridium.install.BVersion;
import com.tridium.install.installable.BInstallable;

import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.xml.XElem;

/**
 * Module: installer
 * Represents a installable part of type BT_APPLICATION
 */
public class BApplicationPart
    extends BPart
{

  @Override
  public Type getType()
  {
    return TYPE;
  }  

  public static final Type TYPE = Sys.loadType(BApplicationPart.class);
/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

  /**
   * Construct Part of type BT_APP
   */
  public BApplicationPart()
  {
    super();
  }

  /**
   * Construct Part of type BT_APP from parameters
   */
  public BApplicationPart(String partName, String versionString)
  {
    super();
    this.setPartName(partName);
    this.setVersion(new BVersion(versionString));
  }

  /**
   * Construct Part of type BT_APP from parameters
   */
  public BApplicationPart(String partName, BVersion version)
  {
    super();
    this.setPartName(partName);
    this.setVersion(version);
  }

  /**
   * Construct Part of type BT_APP from parameters
   */
  public BApplicationPart(String partName, BVersion version, BInstallable pInstallable)
  {
    this(partName, version);
    setInstallable(pInstallable);
  }

  @Override
  /**
   * Can a part satisfy dependency
   */
  public boolean meets(BDependency depend)
  {
    // Only an application dependency can match; the version check runs before the name mask, and
    // both must pass.
    return depend.getPartType().is(TYPE) && this.getVersion().meets(depend) && this.matchesName(depend.getPartName());
  }

  public static BPart make(XElem elem)
  {
    return BApplicationPart.make(elem, null);
  }

  /**
   * Make a applicationPart from an xml element
   */
  public static BPart make(XElem elem, BInstallable installable)
  {
    if (elem == null)
      return null;
    // Any element not named "app" yields null, so callers get null both for a missing element and
    // for a wrong tag.
    if (elem.name().equals("app"))
    {
      System.out.println("make BApplicationPart: " + elem.get("name") + " " + BPart.getVendorVersion(elem));
      XElem appPart = elem;
      // The vendor comes from "vendor" (default empty), and the vendor version from "vendorVersion"
      // or "version" (default "0").
      return new BApplicationPart(appPart.get("name"), new BVersion(appPart.get("vendor", ""), BPart.getVendorVersion(appPart)), installable);
    }
    else
      return null;
  }

  /**
   * Convert this part to an xml element
   */
  public XElem getXml()
  {
    XElem result = new XElem("app");
    result.setAttr("name", this.getPartName());
    // Blank vendor, version and description are left out, so a part read back from this element
    // falls back to the defaults in make.
    if (this.getVersion().getVendor().trim().length() > 0)
      result.setAttr("vendor", this.getVersion().getVendor());
    if (this.getVersion().getVendorVersionString().trim().length() > 0)
      result.setAttr("version", this.getVersion().getVendorVersionString());
    if (this.getDescription().trim().length() > 0)
      result.setAttr("description", this.getDescription());
    return result;
  }

  @Override
  /**
   * Returns the display string for this part.
   */
  public String toString(Context context)
  {
    // The version's string form is appended after the name, for example "App Part: name " followed
    // by the version.
    return "App Part: " + this.getPartName() + " " + this.getVersion();
  }

}

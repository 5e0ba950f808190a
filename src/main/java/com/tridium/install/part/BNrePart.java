/*
 * Models an nre part: a named, described and versioned part that is read from and written back to
 * an "nre" XML element. make takes the version from the bajaVersion attribute and from
 * getVendorVersion. getXml writes back the name plus only the non-blank version and description
 * values. A part named nullnre stands in for no part: makeNull builds it and isNull detects it.
 */
package com.tridium.install.part;

import com.tridium.install.BDependency;
import com.tridium.install.BVersion;
import com.tridium.install.installable.BInstallable;

import javax.baja.sys.BIcon;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.xml.XElem;

/**
 * Represents a installable part of type BT_NRE
 */
public class BNrePart
    extends BPart
{

  @Override
  public Type getType()
  {
    return TYPE;
  }  

  public static final Type TYPE = Sys.loadType(BNrePart.class);
/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

  /**
   * Construct Part of type BT_NRE
   */
  public BNrePart()
  {
    super();
  }

  /**
   * Construct Part of type BT_NRE
   */
  public BNrePart(String pName, String pDescription, BVersion pVersion, BInstallable pInstallable)
  {
    super();
    this.setPartName(pName);
    this.setDescription(pDescription);
    this.setVersion(pVersion);
    this.setInstallable(pInstallable);
  }

  @Override
  /**
   * Can a part satisfy dependency
   */
  public boolean meets(BDependency depend)
  {
    // The type test runs first, so the version and name mask are only checked for dependencies on
    // this part type.
    return depend.getPartType().is(TYPE) && this.getVersion().meets(depend) && this.matchesName(depend.getPartName());
  }

  public static BPart make(XElem elem)
  {
    return BNrePart.make(elem, null);
  }
  
  /**
   * Make a nrePart from an xml element
   */
  public static BPart make(XElem elem, BInstallable installable)
  {
    // A null element, or one with any other name, yields null rather than an exception.
    if (elem == null)
      return null;
    else if (elem.name().equals("nre"))
    {
      // The description falls back from description to desc to empty. A missing name becomes
      // empty, which isNull does not count as the null part.
      return new BNrePart(elem.get("name", ""),
        elem.get("description", elem.get("desc", "")),
        new BVersion(elem.get("bajaVersion", ""), BPart.getVendorVersion(elem)),
        installable);
    }
    return null;
  }

  /**
   * Convert this part to an xml element
   */
  public XElem getXml()
  {
    XElem result = new XElem("nre");
    result.setAttr("name", this.getPartName());
    if (this.getVersion().getVendor().trim().length() > 0)
      result.setAttr("vendor", this.getVersion().getVendor());
    if (this.getVersion().getBajaVersionString().trim().length() > 0)
      result.setAttr("bajaVersion", this.getVersion().getBajaVersionString());
    if (this.getVersion().getVendorVersionString().trim().length() > 0)
      result.setAttr("version", this.getVersion().getVendorVersionString());
    if (this.getDescription().trim().length() > 0)
      result.setAttr("description", this.getDescription());
    return result;
  }

  @Override
  public String toString(Context context)
  {
    return "Nre Part: " + this.getPartName() + " " + this.getVersion();
  }
  
  /**
   * Unlike the base part, every nre part reports itself installable, the nullnre part included.
   */
  public boolean isInstallable()
  {
    return true;
  }
  
  /**
   * return true if part is a null 
   */
  public boolean isNull()
  {
    return this.getPartName().equals("nullnre");
  }

  /**
   * create a null object instead of null
   */
  public static BNrePart makeNull()
  {
    return new BNrePart("nullnre", "", BVersion.makeZero(), null);
  }
  
  @Override
  public BIcon getIcon()
  {
    return icon;
  }
  
  private static final BIcon icon = BPart.getPartTypeIcon(TYPE);

}

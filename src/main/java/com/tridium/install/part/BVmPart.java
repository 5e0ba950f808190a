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
 * Represents a installable part of type BT_VM (the Java virtual machine of a host)
 */
public class BVmPart
    extends BPart
{

  @Override
  public Type getType()
  {
    return TYPE;
  }

  public static final Type TYPE = Sys.loadType(BVmPart.class);

  /**
   * Construct Part of type BT_VM
   */
  public BVmPart()
  {
    super();
  }

  /**
   * Construct Part of type BT_VM
   */
  public BVmPart(String pName, BVersion pVersion, BInstallable pInstallable)
  {
    super();
    this.setPartName(pName);
    this.setVersion(pVersion);
    this.setInstallable(pInstallable);
  }

  @Override
  /**
   * Can a part satisfy dependency
   */
  public boolean meets(BDependency depend)
  {
    return depend.getPartType().is(TYPE) && this.getVersion().meets(depend) && this.matchesName(depend.getPartName());
  }

  public static BPart make(XElem elem)
  {
    return BVmPart.make(elem, null);
  }

  /**
   * Make a vmPart from an xml element
   */
  public static BPart make(XElem elem, BInstallable installable)
  {
    if (elem == null)
      return null;
    else if (elem.name().equals("vm"))
      return new BVmPart(elem.get("name", ""),
        new BVersion(elem.get("vendor", ""), BPart.getVendorVersion(elem)),
        installable);
    return null;
  }

  /**
   * Convert this part to an xml element
   */
  public XElem getXml()
  {
    XElem result = new XElem("vm");
    result.setAttr("name", this.getPartName());
    if (this.getVersion().getVendor().trim().length() > 0)
      result.setAttr("vendor", this.getVersion().getVendor());
    if (this.getVersion().getVendorVersionString().trim().length() > 0)
      result.setAttr("version", this.getVersion().getVendorVersionString());
    return result;
  }

  @Override
  public String toString(Context context)
  {
    return "Vm Part: " + this.getPartName() + " " + this.getVersion();
  }

  /**
   * return true if part is a null
   */
  public boolean isNull()
  {
    return this.getPartName().equals("nullvm");
  }

  /**
   * True for the part of a host whose VM is unspecified: the default part, which has no name.
   */
  public boolean getUnspecified()
  {
    return this.getPartName().length() == 0;
  }

  /**
   * create a null object instead of null
   */
  public static BVmPart makeNull()
  {
    return new BVmPart("nullvm", BVersion.makeZero(), null);
  }

  @Override
  public BIcon getIcon()
  {
    return icon;
  }

  private static final BIcon icon = BPart.getPartTypeIcon(TYPE);

}

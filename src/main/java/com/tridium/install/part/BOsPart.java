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
 * Module: installer
 * Represents a installable part of type BT_OS
 */
public class BOsPart
    extends BPart
{

  @Override
  public Type getType()
  {
    return TYPE;
  }  

  public static final Type TYPE = Sys.loadType(BOsPart.class);
/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

  /**
   * Construct Part of type BT_OS
   */
  public BOsPart()
  {
    super();
  }

  /**
   * Construct Part of type BT_OS
   */
  public BOsPart(String pName, String pDescription, BVersion pVersion, BInstallable pInstallable, boolean canInstall)
  {
    super();
    this.setPartName(pName);
    this.setDescription(pDescription);
    this.setVersion(pVersion);
    this.setInstallable(pInstallable);
    this.isInstallable = canInstall;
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
    return BOsPart.make(elem, null);
  }
  
  /**
   * Make a osPart from an xml element
   */
  public static BPart make(XElem elem, BInstallable installable)
  {
    if (elem == null)
      return null;
    else if (elem.name().equals("os"))
    {
      // without an installable attribute, JACE QNX systems default to installable
      String name = elem.get("name");
      // Names starting with "qnx-jace" or "tridium-qnx7" are installable by default; other OS
      // parts are not, unless the "installable" attribute says so.
      boolean canInstallDefault = name.startsWith("qnx-jace") || name.startsWith("tridium-qnx7");
      return new BOsPart(name,
        elem.get("description", elem.get("desc", "")),
        new BVersion("", BPart.getVendorVersion(elem)),
        installable,
        elem.getb("installable", canInstallDefault));
    }
    return null;
  }

  /**
   * Convert this part to an xml element
   */
  public XElem getXml()
  {
    XElem result = new XElem("os");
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
    return "OS Part: " + this.getPartName() + " " + this.getVersion();
  }
  
  /**
   * return true if part is a null 
   */
  public boolean isNull()
  {
    return this.getPartName().equals("nullos");
  }

  public boolean isInstallable()
  {
    return isInstallable;
  }
  
  /**
   * return true if this system can allow global file access for applications.
   */
  public boolean allowGlobalFileAccess()
  {
    // Global file access is decided by the same name prefixes as the installable default in make.
    return this.getPartName().startsWith("qnx-jace") || this.getPartName().startsWith("tridium-qnx7");
  }
  
  /**
   * create a null object instead of null
   */
  public static BOsPart makeNull()
  {
    // The null OS is never installable and has the zero version.
    return new BOsPart("nullos", "", BVersion.makeZero(), null, false);
  }
  
  @Override
  public BIcon getIcon()
  {
    return icon;
  }  
  
  private static final BIcon icon = BPart.getPartTypeIcon(TYPE);  

  /**
   * This field has package access, so other classes in this package can change it after
   * construction.
   */
  boolean isInstallable = false;

}

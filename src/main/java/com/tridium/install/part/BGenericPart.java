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
 * Represents a part of type BT_GENERIC
 */
public class BGenericPart
    extends BPart
{

  @Override
  public Type getType()
  {
    return TYPE;
  }  

  public static final Type TYPE = Sys.loadType(BGenericPart.class);

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

  /**
   * Construct Part of type BT_GENERIC
   */
  public BGenericPart()
  {
    super();
  }

  /**
   * Construct Part of type BT_GENERIC with parameters
   */
  public BGenericPart(String pName, String pDescription)
  {
    // Parts built without a version get the zero version.
    this(pName, pDescription, null, BVersion.makeZero());
  }

  /**
   * Construct Part of type BT_GENERIC with parameters
   */
  public BGenericPart(String pName, String pDescription, BInstallable pInstallable)
  {
    this(pName, pDescription, pInstallable, BVersion.makeZero());
  }

  /**
   * Construct Part of type BT_GENERIC with parameters
   */
  public BGenericPart(String pName, String pDescription, BInstallable pInstallable, BVersion version)
  {
    super();
    this.setPartName(pName);
    this.setDescription(pDescription);
    this.setInstallable(pInstallable);
    this.setVersion(version);
  }

  /**
   * Construct Part of type BT_GENERIC with parameters
   */
  public BGenericPart(String pName, String pDescription, boolean isInstallable, 
    BInstallable pInstallable, BVersion version)
  {
    super();
    this.setPartName(pName);
    this.setDescription(pDescription);
    // This flag is kept in a plain field rather than a property, so it is not part of the
    // component's slots.
    this.isInstallable = isInstallable;
    this.setInstallable(pInstallable);
    this.setVersion(version);
  }

  public static BPart make(XElem elem)
  {
    return BGenericPart.make(elem, null);
  }

  /**
   * Make a part from an xml element
   */
  public static BPart make(XElem elem, BInstallable installable)
  {
    if (elem == null)
      return null;
    else if (elem.name().equals("part"))
    {
      XElem archPart = elem;
      // The description is read from "description", then "desc", then defaults to empty; the
      // vendor defaults to empty.
      return new BGenericPart(archPart.get("name"), archPart.get("description", archPart.get("desc", "")),
        elem.getb("installable", false), 
        installable,
        new BVersion(archPart.get("vendor", ""), BPart.getVendorVersion(archPart)));
    }
    return null;
  }

  @Override
  /**
   * Can a part satisfy dependency
   */
  public boolean meets(BDependency depend)
  {
    return depend.getPartType().is(TYPE) && this.getVersion().meets(depend) && this.matchesName(depend.getPartName());
  }

  /**
   * Is this part installable.
   */
  public boolean isInstallable()
  {
    return this.isInstallable;
  }

  @Override
  public String toString(Context context)
  {
    return "Part: " + this.getPartName();
  }
  
  @Override
  public BIcon getIcon()
  {
    return icon;
  }    
  
  private static final BIcon icon = BPart.getPartTypeIcon(TYPE);  
  private boolean isInstallable = false;

}

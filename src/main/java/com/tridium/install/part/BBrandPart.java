package com.tridium.install.part;

import com.tridium.install.BDependency;
import com.tridium.install.installable.BInstallable;

import javax.baja.sys.BIcon;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.xml.XElem;

/**
 * Module: installer
 * Represents a installable part of type BT_BRAND
 */
public class BBrandPart
    extends BPart
{

  @Override
  public Type getType()
  {
    return TYPE;
  }  

  public static final Type TYPE = Sys.loadType(BBrandPart.class);
/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

  /**
   * Construct Part of type BT_BRAND
   */
  public BBrandPart()
  {
    super();
  }

  /**
   * Construct Part of type BT_BRAND
   */
  public BBrandPart(String pName, BInstallable pInstallable)
  {
    super();
    this.setPartName(pName);
    this.setInstallable(pInstallable);
  }

  @Override
  /**
   * Can a part satisfy dependency
   */
  public boolean meets(BDependency depend)
  {
    // A null brand meets any brand dependency, whatever its name mask.
    return depend.getPartType().is(TYPE) && (this.isNull() || this.matchesName(depend.getPartName()));
  }

  public static BPart make(XElem elem)
  {
    return BBrandPart.make(elem, null);
  }
  
  /**
   * Make a brandPart from an xml element
   */
  public static BPart make(XElem elem, BInstallable installable)
  {
    if (elem == null)
      return null;
    else if (elem.name().equals("brand"))
    {
      // A missing or blank name attribute becomes NO_BRAND, so the result is a null brand part
      // that meets every brand dependency.
      String brandId = elem.get("name", NO_BRAND);
      if (brandId.trim().length() == 0)
        brandId = NO_BRAND;
      return new BBrandPart(brandId, installable);
    }
    return null;
  }  

  /**
   * Convert this part to an xml element
   */
  public XElem getXml()
  {
    XElem result = new XElem("brand");
    result.setAttr("name", this.getPartName());
    return result;
  }

  @Override
  public String toString(Context context)
  {
    return "Brand Part: " + this.getPartName();
  }
  
  @Override
  /**
   * return true if part is a null 
   */
  public boolean isNull()
  {
    // The names "disabled" and "nullos" also count as null, so brands with these names meet any
    // brand dependency.
    return this.getPartName().equals(NO_BRAND) || this.getPartName().equals("disabled") || 
      this.getPartName().equals("nullos");
  }

  /**
   * create a null object instead of null
   */
  public static BBrandPart makeNull()
  {
    return new BBrandPart(NO_BRAND, null);
  }

  @Override
  public BIcon getIcon()
  {
    return icon;
  }

  private static final BIcon icon = BPart.getPartTypeIcon(TYPE);
  
  public final static String NO_BRAND = "noBrand";

}

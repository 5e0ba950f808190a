package com.tridium.install.part;

import com.tridium.install.BDependency;
import com.tridium.install.installable.BInstallable;

import javax.baja.sys.BIcon;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.xml.XElem;

/**
 * Represents a installable part of type BT_ARCH
 */
public class BArchPart
    extends BPart
{

  @Override
  public Type getType()
  {
    return TYPE;
  }  

  public static final Type TYPE = Sys.loadType(BArchPart.class);
/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

  /**
   * Construct Part of type BT_ARCH
   */
  public BArchPart()
  {
    super();
  }
  
  /**
   * Construct Part of type BT_ARCH
   */
  public BArchPart(String pName, BInstallable pInstallable)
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
    // Arch parts carry no version, so a dependency is met by type and name mask alone.
    return depend.getPartType().is(TYPE) && this.matchesName(depend.getPartName());
  }

  public static BPart make(XElem elem)
  {
    return BArchPart.make(elem, null);
  }
    
  /**
   * Make a archPart from an xml element
   */
  public static BPart make(XElem elem, BInstallable pInstallable)
  {
    // Unlike the other factories, the element name is not checked, so any non-null element becomes
    // an arch part.
    if (elem == null)
      return null;
    else
    {
      XElem archPart = elem;
      return new BArchPart(archPart.get("name"), pInstallable);
    }
  }

  /**
   * Convert this part to an xml element
   */
  public XElem getXml()
  {
    XElem result = new XElem("arch");
    result.setAttr("name", this.getPartName());
    return result;
  }

  @Override
  /**
   * return true if part is a null 
   */
  public boolean isNull()
  {
    // The placeholder is recognised only by the exact name "nullarch"; a real arch with that name
    // would also count as null.
    return this.getPartName().equals("nullarch");
  }

  /**
   * create a null object instead of null
   */
  public static BArchPart makeNull()
  {
    // The installable is null here; getInstallable may still find one later if the part is placed
    // under a BInstallable.
    return new BArchPart("nullarch", null);
  }

  @Override
  /**
   * Returns the display string for this part.
   */
  public String toString(Context context)
  {
    return "Arch Part: " + this.getPartName();
  }
  
  @Override
  public BIcon getIcon()
  {
    return icon;
  }    
        
  private static final BIcon icon = BPart.getPartTypeIcon(TYPE);  

}

package com.tridium.install.part;

import com.tridium.install.BDependency;
import com.tridium.install.installable.BInstallable;

import javax.baja.sys.BIcon;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.xml.XElem;

/**
 * Module: install
 * Represents a installable part of type BT_MODEL
 */
public class BModelPart
    extends BPart
{

  @Override
  public Type getType()
  {
    return TYPE;
  }  

  public static final Type TYPE = Sys.loadType(BModelPart.class);
/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

  /**
   * Construct Part of type BT_MODEL
   */
  public BModelPart()
  {
    super();
  }

  /**
   * Construct Part of type BT_MODEL
   */
  public BModelPart(String pName, String pDescription, BInstallable pInstallable)
  {
    super();
    this.setPartName(pName);
    this.setDescription(pDescription);
    this.setInstallable(pInstallable);
  }

  @Override
  /**
   * Can a part satisfy dependency
   */
  public boolean meets(BDependency depend)
  {
    // Null model parts never meet a dependency; others also meet generic part dependencies by
    // name, and the version is not checked.
    return !isNull() && (depend.getPartType().is(TYPE) || depend.getPartType().is(BGenericPart.TYPE)) && 
      this.matchesName(depend.getPartName());
  }

  public static BPart make(XElem elem)
  {
    return BModelPart.make(elem, null);
  }

  /**
   * Make a part from an xml element
   */
  public static BPart make(XElem elem, BInstallable installable)
  {
    if (elem == null)
      return null;
    else if (elem.name().equals("model"))
      return new BModelPart(elem.get("name"), elem.get("description", elem.get("desc", "")), installable);
    return null;
  }

  @Override
  public String toString(Context context)
  {
    return "Model Part: " + this.getPartName();
  }
  
  /**
   * return true if part is a null 
   */
  public boolean isNull()
  {
    // The empty name marks the null model, which is the name makeNull uses.
    return this.getPartName().equals("");
  }

  /**
   * create a null object instead of null
   */
  public static BModelPart makeNull()
  {
    return new BModelPart("", "", null);
  }
  
  @Override
  public BIcon getIcon()
  {
    return icon;
  }
  
  private static final BIcon icon = BPart.getPartTypeIcon(TYPE);

}

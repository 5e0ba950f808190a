package com.tridium.nSnmp.version3.vacm;

import javax.baja.sys.BComponent;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BVacmViewTree class
 *
 */
public class BVacmViewTree extends BComponent
{

/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/
/*@ $com-tridium-nSnmp-version3-vacm-BVacmViewTree@*/

//region Property "viewName"

  /**
   * Slot for the {@code viewName} property.
   * @see com.tridium.nSnmp.version3.vacm.BVacmViewTree#getViewName
   * @see com.tridium.nSnmp.version3.vacm.BVacmViewTree#setViewName
   */
  public static final Property viewName = newProperty(0, "", null);
  
  /**
   * Get the {@code viewName} property.
   * @see com.tridium.nSnmp.version3.vacm.BVacmViewTree#viewName
   */
  public String getViewName() { return getString(viewName); }
  
  /**
   * Set the {@code viewName} property.
   * @see com.tridium.nSnmp.version3.vacm.BVacmViewTree#viewName
   */
  public void setViewName(String v) { setString(viewName, v, null); }
  
  //endregion Property "viewName"
  
  //region Property "subtree"
  
  /**
   * Slot for the {@code subtree} property.
   * @see com.tridium.nSnmp.version3.vacm.BVacmViewTree#getSubtree
   * @see com.tridium.nSnmp.version3.vacm.BVacmViewTree#setSubtree
   */
  public static final Property subtree = newProperty(0, "", null);
  
  /**
   * Get the {@code subtree} property.
   * @see com.tridium.nSnmp.version3.vacm.BVacmViewTree#subtree
   */
  public String getSubtree() { return getString(subtree); }
  
  /**
   * Set the {@code subtree} property.
   * @see com.tridium.nSnmp.version3.vacm.BVacmViewTree#subtree
   */
  public void setSubtree(String v) { setString(subtree, v, null); }
  
  //endregion Property "subtree"

  //region Type
  
  @Override
  public Type getType() { return TYPE; }
  /**
   * This class only holds a view name and a subtree string. BVacmViewTreeTable.getBVacmViewTree
   * matches rows on viewName alone.
   */
  public static final Type TYPE = Sys.loadType(BVacmViewTree.class);
  
  //endregion Type
  
  /*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

}

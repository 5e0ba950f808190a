/*
 * Holds point configurations as child slots named after each config's EUC string. It adds copies
 * of the given array and reads them back from the children.
 */
package com.tridium.ccn.components;

import javax.baja.naming.SlotPath;
import javax.baja.sys.BComponent;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BFidPointList extends BComponent
{
  /*-
     class BFidPointList
     {
     }
  -*/

/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

  //////////////////////////////////////////////////////////////////
  // Type
  //////////////////////////////////////////////////////////////////

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BFidPointList.class);

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

  public BFidPointList()
  {
  }

  public BFidPointList(BFidPointConfig[] list)
  {
    setPointList(list);
  }

  public BFidPointConfig[] getPointList()
  {
    BFidPointConfig[] configList = null;
    configList = (BFidPointConfig[])getChildren(BFidPointConfig.class);
    return configList;
  }

  public void setPointList(BFidPointConfig[] configList)
  {
    for (int i=0; i < configList.length; i++)
    {
      configList[i].lease();
      BFidPointConfig entry = new BFidPointConfig(configList[i]);
      // Keyed by EUC only, so among configs that share an EUC only the first is kept. No children
      // are removed, so a repeated call adds only EUCs that are new.
      if (get(SlotPath.escape(configList[i].getEUC())) == null)
      {
        add(SlotPath.escape(entry.getEUC()), entry );
      }
    }
  }
}

/*
 * Keeps the region records of one PUP device. The folder may sit only under a device and may hold
 * only region records. It finds its enclosing network by walking up the parent chain, and it can
 * be emptied in one call.
 */
package com.tridium.aapup;

import com.tridium.aapup.datatypes.BPupRegionRecord;

import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.BIcon;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BFolder;

/**
 * BPupRegionsFolder holds the region records for a given device.
 */
public class BPupRegionsFolder
  extends BFolder
{

/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/


  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BPupRegionsFolder.class);

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

  public BPupNetwork getNetwork()
  {
    // Checks every ancestor, not just the direct parent. Throws IllegalStateException if none is a
    // BPupNetwork, for instance before the folder is mounted.
    for(BComplex p = getParent(); p != null; p = p.getParent())
    {
      if (p instanceof BPupNetwork)
        return (BPupNetwork)p;
    }
    throw new IllegalStateException();
  }

  @Override
  public boolean isParentLegal(BComponent parent)
  {
    return parent instanceof BPupDevice;
  }

  @Override
  public boolean isChildLegal(BComponent child)
  {
    return child instanceof BPupRegionRecord;
  }

  public void clean()
  {
    // Collects the region children into an array before removing any, so each removal leaves the
    // loop intact.
    BPupRegionRecord child[] = (BPupRegionRecord[])getChildren(BPupRegionRecord.class);
    for (int i = 0; i < child.length; i++)
      remove(child[i]);
  }

  ////////////////////////////////////////////////////
  // Icon
  ////////////////////////////////////////////////////
  public BIcon getIcon() { return icon; }
  private static final BIcon icon =
    BIcon.make(BIcon.std("folder.png"), BIcon.std("badges/export.png"));
 
}

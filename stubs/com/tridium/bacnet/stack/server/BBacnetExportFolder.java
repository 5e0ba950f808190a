// Stand-in for the BACnet driver's export folder (a structured view object): exported objects, and subordinates (com.tridium.bacnet.stack.server).
package com.tridium.bacnet.stack.server;

import javax.baja.bacnet.datatypes.BBacnetArray;
import javax.baja.bacnet.export.BIBacnetExportObject;
import javax.baja.sys.BComponent;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

import com.tridium.bacnet.datatypes.BSvoSubordinate;

public class BBacnetExportFolder extends BComponent
{
  /** The manually configured subordinates. */
  public static final Property subordinates = newProperty(0, new BBacnetArray(), null);
  public BBacnetArray getSubordinates() { return (BBacnetArray)get(subordinates); }

  /** The exports under this folder (its automatic subordinates). */
  public BIBacnetExportObject[] getLocalSubordinates() { return getChildren(BIBacnetExportObject.class); }

  /** The folder of all exports of the local device (the parent of the top folder). */
  public BComponent getExports()
  {
    BComponent c = this;
    while (c.getParent() instanceof BBacnetExportFolder) c = (BComponent)c.getParent();
    return c;
  }

  public void addSubordinate(BSvoSubordinate sub) { getSubordinates().add(null, sub); }

  /** Replaces the subordinate at the index (from 1). */
  public void modifySubordinate(int index, BSvoSubordinate sub)
  {
    BSvoSubordinate[] s = getSubordinates().getChildren(BSvoSubordinate.class);
    getSubordinates().set(s[index - 1].getPropertyInParent(), sub);
  }

  /** Removes the subordinate at the table row (from 0). */
  public void removeSubordinate(int row)
  {
    BSvoSubordinate[] s = getSubordinates().getChildren(BSvoSubordinate.class);
    getSubordinates().remove(s[row].getPropertyInParent());
  }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BBacnetExportFolder.class);
}


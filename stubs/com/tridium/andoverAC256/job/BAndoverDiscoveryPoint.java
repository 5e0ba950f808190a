// Stand-in for the serial controller driver's discovered point (com.tridium.andoverAC256.job): a
// point a controller listed, by its assigned name, value text, origin and notes.
package com.tridium.andoverAC256.job;

import javax.baja.sys.BComponent;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BAndoverDiscoveryPoint extends BComponent
{
  public static final Property assignedName = newProperty(0, "", null);
  public String getAssignedName() { return getString(assignedName); }
  public void setAssignedName(String v) { setString(assignedName, v, null); }

  public static final Property valueString = newProperty(0, "", null);
  public String getValueString() { return getString(valueString); }
  public void setValueString(String v) { setString(valueString, v, null); }

  public static final Property origin = newProperty(0, "", null);
  public String getOrigin() { return getString(origin); }
  public void setOrigin(String v) { setString(origin, v, null); }

  public static final Property pointNotes = newProperty(0, "", null);
  public String getPointNotes() { return getString(pointNotes); }
  public void setPointNotes(String v) { setString(pointNotes, v, null); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BAndoverDiscoveryPoint.class);
}

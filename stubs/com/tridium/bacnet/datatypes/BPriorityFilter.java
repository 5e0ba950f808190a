// Stand-in for the BACnet driver's priority filter: the range of event priorities asked for (com.tridium.bacnet.datatypes).
package com.tridium.bacnet.datatypes;

import javax.baja.sys.BStruct;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BPriorityFilter extends BStruct
{
  public static final Property minPriority = newProperty(0, 0, null);
  public int getMinPriority() { return getInt(minPriority); }
  public static final Property maxPriority = newProperty(0, 255, null);
  public int getMaxPriority() { return getInt(maxPriority); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BPriorityFilter.class);
}


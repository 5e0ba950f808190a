// Stand-in for the metering-bus driver's options of a live point scan (com.tridium.mbus.actionArgSets.BLivePointSearchDiscoverOptions).
package com.tridium.mbus.actionArgSets;

import javax.baja.sys.BStruct;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Holds one setting, the most reads in a row, which defaults to 1.
 */
public class BLivePointSearchDiscoverOptions extends BStruct
{
  public static final Property maxSequentialReads = newProperty(0, 1, null);
  public int getMaxSequentialReads() { return getInt(maxSequentialReads); }
  public void setMaxSequentialReads(int v) { setInt(maxSequentialReads, v, null); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BLivePointSearchDiscoverOptions.class);
}

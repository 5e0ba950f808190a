package com.tridium.nrio.points;

import javax.baja.driver.point.BPointFolder;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BNrioIOPointFolder is the container for proxy points under an NrioInputOutput
 *
 */
public class BNrioIOPointFolder
  extends BPointFolder
{
//  Type
  @Override
  public Type getType() { return TYPE; }
  /**
   * Registers this folder type with the type system; BNrioIOPoints hands it out as the folder type
   * for its proxy points.
   */
  public static final Type TYPE = Sys.loadType(BNrioIOPointFolder.class);
}

/*
 * Folder type that BNrio16Points reports from getPointFolderType; it inherits all behavior from
 * BPointFolder and only registers its own Type.
 */
package com.tridium.nrio.points;

import javax.baja.driver.point.BPointFolder;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BNrio16PointFolder
    extends BPointFolder
{
///////////////////////////////////////////////////////////////////////////
// Type
///////////////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }
  /**
   * getType returns this, so folders of this class are identified by their own type rather than
   * BPointFolder's.
   */
  public static final Type TYPE = Sys.loadType(BNrio16PointFolder.class);

}

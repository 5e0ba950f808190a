package com.tridium.obix.driver.export;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BFolder;

/**
 * BObixExportFolder is used to export points to the oBIX namespace.
 *
 */
public class BObixExportFolder
  extends BFolder
{

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }

  /**
   * The folder adds no behavior of its own and serves as a typed container for exports.
   */
  public static final Type TYPE = Sys.loadType(BObixExportFolder.class);

}

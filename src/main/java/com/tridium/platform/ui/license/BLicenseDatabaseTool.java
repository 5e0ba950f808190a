/*
 * Workbench nav node tool type that only supplies the standard doc.png icon and its Baja type; all
 * other behaviour comes from BWbNavNodeTool.
 */
package com.tridium.platform.ui.license;

import javax.baja.sys.BIcon;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.workbench.tool.BWbNavNodeTool;

public class BLicenseDatabaseTool extends BWbNavNodeTool
{

////////////////////////////////////////////////////////////////
// Defaults
////////////////////////////////////////////////////////////////

  public BIcon getIcon() { return icon; }

  /**
   * Loaded once as a static, so every instance returns the same icon.
   */
  private static final BIcon icon = BIcon.std("doc.png");

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BLicenseDatabaseTool.class);
}

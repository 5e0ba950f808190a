package com.tridium.platform.ui.util;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * The workbench BLimitedFrozenEnumFE field editor, registered under this package.
 */
public class BLimitedFrozenEnumFE extends com.tridium.workbench.fieldeditors.BLimitedFrozenEnumFE
{
  /**
   * Its own TYPE makes Sys.loadType register this subclass; all behavior comes from the workbench
   * editor.
   */
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BLimitedFrozenEnumFE.class);
}

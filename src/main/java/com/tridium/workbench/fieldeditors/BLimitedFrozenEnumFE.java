package com.tridium.workbench.fieldeditors;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BLimitedFrozenEnumFE edits a frozen enum as a drop down of its tags, leaving out the ordinals
 * of the "range" facet; the editor is the one of the oBIX export views, registered here for the
 * other workbench views.
 */
public class BLimitedFrozenEnumFE
  extends com.tridium.obix.driver.export.ui.BLimitedFrozenEnumFE
{
  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BLimitedFrozenEnumFE.class);
}

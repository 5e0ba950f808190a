package com.tridium.workbench.fieldeditors;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BDynamicEnumFE edits a dynamic enum as a drop down of the tags of its
 * range, as the frozen enum editor does.
 */
public class BDynamicEnumFE
  extends BFrozenEnumFE
{
  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BDynamicEnumFE.class);
}

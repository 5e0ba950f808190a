/*
 * Registers a button cell editor type for generic objects; all of its behaviour comes from
 * BButtonCE.
 */
package com.tridium.workbench.celleditors;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.workbench.celleditor.BButtonCE;

/**
 * BObjectCE cell editor.
 */
public class BObjectCE
    extends BButtonCE {

  //region Type

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BObjectCE.class);

  //endregion Type

}

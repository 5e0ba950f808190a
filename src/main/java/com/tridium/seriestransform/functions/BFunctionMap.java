package com.tridium.seriestransform.functions;

import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BComponent;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * The function mappings of a function node, one child a mapping.
 */
@NiagaraType
public class BFunctionMap
  extends BComponent
{
  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BFunctionMap.class);
}

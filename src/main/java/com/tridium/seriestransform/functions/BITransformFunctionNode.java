package com.tridium.seriestransform.functions;

import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BInterface;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * A graph node that applies the transform functions of its function map.
 */
@NiagaraType
public interface BITransformFunctionNode
  extends BInterface
{
  Type TYPE = Sys.loadType(BITransformFunctionNode.class);

  /**
   * @return true when functions that are not cumulative may be mapped on this node.
   */
  boolean allowNonCumulative();
}

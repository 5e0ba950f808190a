/*
 * Empty container component whose BScaleFactor children hold the per-field rules that BScaleNode
 * reads.
 */
package com.tridium.seriestransform.scale;

import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BComponent;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

@NiagaraType
public class BScaleFactors
  extends BComponent
{
  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BScaleFactors.class);
}

/*
 * Registered Type for Ace spaces, adding nothing to BISpace but its own Type.
 */
package com.tridium.ace.sys;

import javax.baja.nre.annotations.NiagaraType;
import javax.baja.space.BISpace;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BIAceSpace Space interface
 */
@NiagaraType
public interface BIAceSpace
  extends BISpace
{
  public static final Type TYPE = Sys.loadType(BIAceSpace.class);
}

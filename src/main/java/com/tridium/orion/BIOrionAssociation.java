/*
 * Marker interface with no methods, carrying only its registered TYPE.
 */
package com.tridium.orion;

import javax.baja.sys.BInterface;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public interface BIOrionAssociation extends BInterface
{

  public static final Type TYPE = Sys.loadType(BIOrionAssociation.class);

}

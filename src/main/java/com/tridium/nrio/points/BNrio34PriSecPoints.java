package com.tridium.nrio.points;

import com.tridium.nrio.BNrio16Module;

import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BComponent;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BNrio34PriSecPoints holds the points of a dual module: universal inputs 1..8 are the primary
 * module's, 9..16 the secondary module's.
 */
@NiagaraType
public class BNrio34PriSecPoints
  extends BNrio16Points
{
  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BNrio34PriSecPoints.class);

  @Override
  public boolean isParentLegal(BComponent parent) { return parent instanceof BNrio16Module; }
}

package com.tridium.nrio.components;

import com.tridium.nrio.enums.BNrioIoTypeEnum;

import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BNrioIOPointEntry is one IO channel of an input/output module in its module points.
 */
@NiagaraType
public class BNrioIOPointEntry
  extends BUIPointEntry
{
  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BNrioIOPointEntry.class);

  public BNrioIOPointEntry() {}

  public BNrioIOPointEntry(BNrioIoTypeEnum type, int inst)
  {
    super(type, inst);
  }
}

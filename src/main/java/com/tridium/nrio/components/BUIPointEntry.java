/*
 * Holds one IO channel entry of a module's points as a struct with three properties: the channel's
 * IO type and instance, both flagged read-only, and an enabled flag. The two-argument constructor
 * fills in the type and instance, and subclasses such as BNrioIOPointEntry pass their values
 * through it.
 */
package com.tridium.nrio.components;

import com.tridium.nrio.enums.BNrioIoTypeEnum;

import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BStruct;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BUIPointEntry is one IO channel of a module in its module points: the channel's IO type and
 * instance, and whether a proxy point is wanted for it.
 */
@NiagaraType
@NiagaraProperty(name = "ioType", type = "BNrioIoTypeEnum", defaultValue = "BNrioIoTypeEnum.universalInput", flags = Flags.READONLY)
@NiagaraProperty(name = "instance", type = "int", defaultValue = "1", flags = Flags.READONLY)
@NiagaraProperty(name = "enabled", type = "boolean", defaultValue = "true")
public class BUIPointEntry
  extends BStruct
{
  public static final Property ioType = newProperty(Flags.READONLY, BNrioIoTypeEnum.universalInput, null);
  public BNrioIoTypeEnum getIoType() { return (BNrioIoTypeEnum)get(ioType); }
  public void setIoType(BNrioIoTypeEnum v) { set(ioType, v, null); }

  /**
   * Defaults to 1, the first instance of its type. BNrioDevice also numbers its outputs from 1.
   */
  public static final Property instance = newProperty(Flags.READONLY, 1, null);
  public int getInstance() { return getInt(instance); }
  public void setInstance(int v) { setInt(instance, v, null); }

  public static final Property enabled = newProperty(0, true, null);
  public boolean getEnabled() { return getBoolean(enabled); }
  public void setEnabled(boolean v) { setBoolean(enabled, v, null); }

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BUIPointEntry.class);

  public BUIPointEntry() {}

  /**
   * Sets the type, then the instance, through the setters, and leaves enabled at its default of
   * true. No range check is made on inst, so the caller must pass an instance number that exists
   * on the module.
   */
  public BUIPointEntry(BNrioIoTypeEnum type, int inst)
  {
    setIoType(type);
    setInstance(inst);
  }
}

/*
 * Holds an object id and a property id as two int property slots of a Niagara struct, both
 * defaulting to 0. The static make factory builds a default instance and fills both through the
 * setters.
 */
package com.tridium.ace.datatypes;

import javax.baja.nre.annotations.NiagaraProperties;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BStruct;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * This struct holds the object id and property id of a read.
 */
@NiagaraType
@NiagaraProperties({
  @NiagaraProperty(
    name = "objectId",
    type = "int",
    defaultValue = "0"
  ),
  @NiagaraProperty(
    name = "propId",
    type = "int",
    defaultValue = "0"
  )
})
public class BAceReadParams
  extends BStruct
{
  public int getObjectId() { return getInt(objectId); }
  public void setObjectId(int v) { setInt(objectId, v, null); }

  public static final Property objectId = newProperty(0, 0, null);

  public int getPropId() { return getInt(propId); }
  public void setPropId(int v) { setInt(propId, v, null); }

  public static final Property propId = newProperty(0, 0, null);

  @Override
  public Type getType() { return TYPE; }

  public static final Type TYPE = Sys.loadType(BAceReadParams.class);

  // Creates a fresh struct with the no-argument constructor and fills both ids through the
  // setters. The values are stored as given, with no range check, so zero or negative ids pass
  // through unchanged.
  public static BAceReadParams make(int objectId, int propId)
  {
    BAceReadParams rp = new BAceReadParams();
    rp.setObjectId(objectId);
    rp.setPropId(propId);
    return rp;
  }
}

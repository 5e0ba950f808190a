package com.tridium.orion.priv.model;

import com.tridium.orion.BOrionObject;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * An object of a dynamic Orion type, such as a row of a query's projection; its values are held
 * by the properties of its type.
 */
public class BDynamicOrionObject
  extends BOrionObject
{
  public BDynamicOrionObject() { this(null); }

  public BDynamicOrionObject(DynamicOrionType type) { this.type = type; }

  public Type getType() { return type != null ? type : TYPE; }
  public static final Type TYPE = Sys.loadType(BDynamicOrionObject.class);

  private final DynamicOrionType type;
}

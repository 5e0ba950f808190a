// Stand-in for the framework's BQL filters (com.tridium.bql.filter.BEnumFilter): passes the records
// whose enum column holds one of the chosen values.
package com.tridium.bql.filter;

import javax.baja.sys.BDynamicEnum;
import javax.baja.sys.BEnum;
import javax.baja.sys.BStruct;
import javax.baja.sys.BVector;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BEnumFilter extends BStruct
{
  /** An enum of the column's type (its range lists the choices). */
  public static final Property enumType = newProperty(0, BDynamicEnum.DEFAULT, null);
  public BEnum getEnumType() { return (BEnum)get(enumType); }
  /** The chosen values. */
  public static final Property enumValues = newProperty(0, new BVector(), null);
  public BVector getEnumValues() { return (BVector)get(enumValues); }
  public void setEnumValues(BVector v) { set(enumValues, v, null); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BEnumFilter.class);
}

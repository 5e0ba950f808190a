// Stand-in for the controller driver's proxy extension of an enum point (com.tridium.mcquay.point):
// the register's value is read with the enum range of its enum type.
package com.tridium.mcquay.point;

import com.tridium.mcquay.enums.BMcQuayMainEnum;

import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BMcQuayEnumProxyExt extends BMcQuayProxyExt
{
  public static final Property enumType = newProperty(0, BMcQuayMainEnum.DEFAULT, null);
  public BMcQuayMainEnum getEnumType() { return (BMcQuayMainEnum)get(enumType); }
  public void setEnumType(BMcQuayMainEnum v) { set(enumType, v, null); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BMcQuayEnumProxyExt.class);
}

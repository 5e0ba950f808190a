package com.tridium.nSnmp.datatypes;

import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BComponent;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BStringArray holds a list of strings (such as the variables of a trap
 * type), kept as one text property, one string a line.
 */
@NiagaraType
public class BStringArray
  extends BComponent
{
  public static final Property values = newProperty(0, "", null);

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BStringArray.class);

  public String[] getArray()
  {
    String s = getString(values);
    return s.isEmpty() ? new String[0] : s.split("\n", -1);
  }

  public void setArray(String[] a)
  {
    setString(values, String.join("\n", a), null);
  }
}

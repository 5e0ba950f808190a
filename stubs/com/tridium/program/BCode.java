// Stand-in for the program module's code component (com.tridium.program): a component holding program
// source and its compiled class file. The stand-in compiles nothing; it only holds the two properties.
package com.tridium.program;

import javax.baja.sys.BComponent;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BCode
  extends BComponent
{
  public static final Property source = newProperty(0, "", null);
  public static final Property classFile = newProperty(0, "", null);

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BCode.class);
}

// Stand-in for the program module's program code (com.tridium.program): the code of a program
// component, with the imports ("module:package;...") its user added to the source.
package com.tridium.program;

import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BProgramCode
  extends BCode
{
  public static final Property userDefinedImports = newProperty(0, "", null);
  public String getUserDefinedImports() { return getString(userDefinedImports); }
  public void setUserDefinedImports(String v) { setString(userDefinedImports, v, null); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BProgramCode.class);
}

// Stand-in for the program module's program component (com.tridium.program): what it knows of the
// modules program code may name as dependencies.
package com.tridium.program;

import javax.baja.sys.BComponent;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BProgram
  extends BComponent
{
  /** Whether the module is one every program has without naming it (the core and the program module). */
  public static boolean isSpecialModule(String name) { return name.equals("baja") || name.startsWith("program"); }

  /** The program's code: its source, imports and compiled class. */
  public static final javax.baja.sys.Property code = newProperty(0, new BProgramCode(), null);
  public BProgramCode getCode() { return (BProgramCode)get(code); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BProgram.class);
}

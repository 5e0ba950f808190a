// Stand-in for the program module's program editor (com.tridium.program.ui): the workbench editor of
// a program component, here only its import set: the program's user imports ("module:package",
// ';' separated), each once in the order given, saved back in that form.
package com.tridium.program.ui;

import java.util.LinkedHashSet;
import java.util.Set;

import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

import com.tridium.program.BProgram;
import com.tridium.program.BProgramCode;

public class BProgramEditor
  extends BObject
{
  /** Loads the program into the editor. */
  public void doLoadValue(BObject value, Context cx)
  {
    imports = new Imports();
    for (String s : ((BProgram)value).getCode().getUserDefinedImports().split(";"))
      if (!s.trim().isEmpty()) imports.names.add(s.trim());
  }

  public Imports getImports() { return imports; }

  /** The imports of the loaded program. */
  public static final class Imports
  {
    /** Writes the imports into the code. */
    public void save(BProgramCode code) { code.setUserDefinedImports(String.join(";", names)); }

    final Set<String> names = new LinkedHashSet<>();
  }

  private Imports imports = new Imports();

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BProgramEditor.class);
}

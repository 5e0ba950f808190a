// Stand-in for the program module's program module component (com.tridium.program.module): a
// component that holds program components (its children) and names the modules their code depends
// on.
package com.tridium.program.module;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.baja.sys.BComponent;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BFormat;
import javax.baja.util.BNameMap;

import com.tridium.program.BProgram;

public class BProgramModule
  extends BComponent
{
  /** The modules the programs depend on (name to display name). */
  public static final Property dependencies = newProperty(0, BNameMap.NULL, null);
  public BNameMap getDependencies() { return (BNameMap)get(dependencies); }
  public void setDependencies(BNameMap v) { set(dependencies, v, null); }

  public BProgram[] listPrograms() { return getChildren(BProgram.class); }

  /** The modules that the programs' code depends on, each once (the ones every program has left out). */
  public static BNameMap rationalizeDependencies(BProgramModule module)
  {
    Map<String, BFormat> names = new LinkedHashMap<>();
    for (BProgram p : module.listPrograms())
      for (String m : p.getCode().parseDependencies())
        if (!BProgram.isSpecialModule(m)) names.put(m, BFormat.make(m));
    return BNameMap.make(names);
  }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BProgramModule.class);
}

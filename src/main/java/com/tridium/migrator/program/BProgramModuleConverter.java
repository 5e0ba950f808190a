package com.tridium.migrator.program;

import com.tridium.program.BProgram;
import com.tridium.program.module.BProgramModule;

import java.util.ArrayList;
import java.util.List;

import javax.baja.io.ValueDocDecoder;
import javax.baja.migration.BIBogElementConverter;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.BValue;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BNameMap;
import javax.baja.util.BTypeSpec;
import javax.baja.util.Version;

/**
 * Program Module converter that fixes the imports of the contained programs
 * and rationalizes the module dependencies.
 */
@NiagaraType
public class  BProgramModuleConverter
    extends BComponent
    implements BIBogElementConverter
{
  @Override
  public Type getType() { return TYPE; }

//////////////////////////////////////////////////////////////////////////
// Construction
//////////////////////////////////////////////////////////////////////////

  /**
   * Default constructor
   */
  public BProgramModuleConverter()
  {
    // no-op
  }

//////////////////////////////////////////////////////////////////////////
// BIBogElementConverter implementation
//////////////////////////////////////////////////////////////////////////

  /**
   * List the types handled by this converter.  This method must return
   * a [!]non-null[!] list of type specs.
   *
   * @return the type list
   */
  public List<String> getConvertTypes()
  {
    return convertTypes;
  }

  /**
   * Convert the passed in object.
   *
   * @param root         The root object that conversions should be done on.
   *                     The structure of this object is dependent on what this converter
   *                     is converting: bog, db, model, mod, etc... The model can be traversed
   *                     from this point.
   * @param resolver     a type resolver helpful for resolving component slot types
   *                     in cases such as Folder where you can not resolve by structure.
   * @param toConvert    a component, getting passed in by its model position in its parent.
   *                     this is the component to do the conversion on
   * @param sourceVersion The versionString portion of the source module id
   */
  @Override
  public void convertComplex(BComponent root, ValueDocDecoder.ITypeResolver resolver, BComplex toConvert, Version sourceVersion)
  {
    // The cast goes through Object because BComplex and BProgramModule are not directly castable
    // types in the compiler's view.
    BProgramModule progMod = (BProgramModule)(Object)toConvert;

    // The imports of each contained program are fixed first, so the dependency rationalization
    // below sees the updated imports.
    for (BProgram prog: progMod.listPrograms())
    {
      BProgramConverter.fixProgram(prog);
    }

    BNameMap origMap = progMod.getDependencies();
    BNameMap newMap = BProgramModule.rationalizeDependencies(progMod);
    // Dependencies are replaced and logged only when rationalization actually changes them.
    if (!origMap.equals(newMap))
    {
      progMod.setDependencies(newMap);
      log.info("modified " + toConvert.getDisplayName(null) + " dependencies to " + newMap.toString(null));
    }
  }

  @Override
  public BValue newInstance(String moduleName, String typeName)
  {
    return (BValue)BTypeSpec.make(moduleName, typeName).getInstance();
  }

/////////////////////////////////////////////////////////////////
// Fields
/////////////////////////////////////////////////////////////////

  private static final List<String> convertTypes = new ArrayList<>();

  static
  {
    // This is the only type spec this converter claims, and the list must stay non-null.
    convertTypes.add("program:ProgramModule");
  }

  public static final Type TYPE = Sys.loadType(BProgramModuleConverter.class);

}

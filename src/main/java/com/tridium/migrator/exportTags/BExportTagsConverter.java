/*
 * Declares a bog element converter that claims four exportTags types through a static list,
 * reports no property of theirs as a resolvable ord, and builds replacement values by type spec
 * lookup.
 */
package com.tridium.migrator.exportTags;

import java.util.ArrayList;
import java.util.List;

import javax.baja.migration.BIBogElementConverter;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.BValue;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BTypeSpec;

@NiagaraType
public class BExportTagsConverter extends BComponent implements BIBogElementConverter
{
  //region Type
  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BExportTagsConverter.class);
  //endregion

  public List<String> getConvertTypes()
  {
    return convertTypes;
  }
  @Override
  public boolean resolvableOrd(BComplex obj, Property prop)
  {
    // Returns false for every object and property passed in.
    return false;
  }
  
  @Override
  public BValue newInstance(String moduleName, String typeName)
  {
    // The instance comes from the type registered under the module and type names, and is cast to
    // a value.
    return (BValue)BTypeSpec.make(moduleName, typeName).getInstance();
  }

  private static final List<String> convertTypes = new ArrayList<>();
  
  static
  {
    convertTypes.add("exportTags:NiagaraExportTag");
    convertTypes.add("exportTags:JoinProfile");
    convertTypes.add("exportTags:SupervisorExportTagNetworkExt");
    convertTypes.add("exportTags:SubstitutePxView");
  }
}

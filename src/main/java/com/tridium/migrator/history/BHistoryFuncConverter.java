/*
 * Moves the two historyFunc rollup types into the history module. convertXElem rewrites the module
 * and type attributes of matching elements, newTypeSpec maps the same two type specs, and
 * getPackageConversions maps the old package to the new one. newInstance builds values for any
 * module and type pair.
 */
package com.tridium.migrator.history;

import java.util.ArrayList;
import java.util.List;

import javax.baja.migration.BIBogElementConverter;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BObject;
import javax.baja.sys.BValue;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BTypeSpec;
import javax.baja.util.Version;
import javax.baja.xml.XElem;

/**
 * Converts the historyFunc HistoryRollup and HistoryRollupRecord types to the history module.
 *
 */
@NiagaraType
public class BHistoryFuncConverter
  extends BObject
  implements BIBogElementConverter
{
  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BHistoryFuncConverter.class);

  public List<String> getConvertTypes()
  {
    return convertTypes;
  }

  public XElem convertXElem(XElem x, String typeSpecName, Version sourceVersion)
  {
    String nam = x.get("n");
    // Only the part after the colon is kept, so historyFunc:HistoryRollup becomes
    // history:HistoryRollup.
    String newTyp = typeSpecName.split(":")[1];
    
    log.info("Changing type of " + nam + " to history:" + newTyp);

    // The module attribute is replaced so the rewritten t attribute resolves against the history
    // module.
    x.setAttr("m","history=history");
    x.setAttr("t","history:" + newTyp);
    return x;
  }

  /**
   * Create an instance of the given module and type.
   */
  @Override
  public BValue newInstance(String moduleName, String typeName)
  {
    return (BValue) BTypeSpec.make(moduleName + ":" + typeName).getInstance();
  }

  @Override
  public String newTypeSpec(String typeSpecName)
  {
    if ( typeSpecName.equals("historyFunc:HistoryRollup") ) { return "history:HistoryRollup";}
    else
    if ( typeSpecName.equals("historyFunc:HistoryRollupRecord") ) { return "history:HistoryRollupRecord";}
    else { return typeSpecName; }
  }
  
  public List<String> getPackageConversions() 
  {
    ArrayList<String> al = new ArrayList<>(1);
    // A single entry pairing module and package, old before new, separated by a comma.
    al.add("historyFunc:com.tridium.historyFunc,history:com.tridium.history");
    return al;
  }

  private static final List<String> convertTypes = new ArrayList<>();

  static
  {
    convertTypes.add("historyFunc:HistoryRollup");
    convertTypes.add("historyFunc:HistoryRollupRecord");
  }

}

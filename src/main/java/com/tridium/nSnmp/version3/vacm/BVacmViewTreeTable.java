/*
 * Holds the VACM view tree entries as child components under an SNMP agent and looks one up by
 * view name. checkAdd refuses any child that is not a BVacmViewTree. The static lookup does not
 * walk a component path; it reaches the table through the instance registered with
 * SnmpVACMTablesFactory, so that registration must come before any lookup.
 */
package com.tridium.nSnmp.version3.vacm;

import com.tridium.nSnmp.BSnmpAgent;

import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.LocalizableRuntimeException;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BVacmViewTreeTable class
 *
 */
public class BVacmViewTreeTable extends BComponent
{

/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/
/*@ $com-tridium-nSnmp-version3-vacm-BVacmViewTreeTable@*/

  //region Type

  /**
   * This type.
   */
  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BVacmViewTreeTable.class); 
  
  //endregion Type
  
  /*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

  
  public boolean isParentLegal(BComponent parent)
    {
      // Lets this table be placed only directly under a BSnmpAgent.
      return (parent instanceof BSnmpAgent);
    }
  
//////////////////////////////////////////////////////////////////
// Overrides
//////////////////////////////////////////////////////////////////

@Override public void checkAdd(String name, BValue value, int flags, BFacets facets, Context cx)
{
  // The inherited checks run first, so their errors surface before the child type check below.
  super.checkAdd(name, value, flags, facets, cx);
  
  if(!(value instanceof BVacmViewTree))
  {
    throw new LocalizableRuntimeException("nSnmp", "addNonVacmViewTreeError");
  }
}

public static BVacmViewTree getBVacmViewTree(String viewName)
{
  // The table is found through the factory's registered instance, not through a reference held by
  // the caller.
  BComponent[] contexts = SnmpVACMTablesFactory.getTableComponent(SnmpVACMTablesFactory.VACMTableTypes.BVacmViewTree).getChildComponents();
  BVacmViewTree vacmViewTree = null;
  for (int index = 0; index < contexts.length; index++) 
  {
    if (contexts[index] instanceof BVacmViewTree) 
    {
      BVacmViewTree vacmViewTreeTmp = (BVacmViewTree) contexts[index];
      // The first child whose view name matches exactly wins, and the loop stops there. Null is
      // returned when no child matches.
      if (viewName.equals(vacmViewTreeTmp.getViewName())) 
      {
        vacmViewTree = vacmViewTreeTmp;
        break;
      }
    }
  }
  return vacmViewTree;
}

}

/*
 * Holds BVacmContext entries under an SNMP agent and rejects any other child type in checkAdd.
 * BSnmpVACM checks a context name through the static getBVacmContext, which scans the context
 * table supplied by SnmpVACMTablesFactory.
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
 * BVacmContextTable.java
 * 
 * BVacmContextTable is the container for BVacmContext entries
 *
 */

/*-
  class BVacmContextTable
  {
  }
-*/

public class BVacmContextTable extends BComponent
{


	//Only legal under an SNMP agent.
	public boolean isParentLegal(BComponent parent) {
		return (parent instanceof BSnmpAgent);
	}
	
	public void checkAdd(String name, BValue value, int flags, BFacets facets, Context cx) {
		super.checkAdd(name, value, flags, facets, cx);

		if (!(value instanceof BVacmContext)) {
    		throw new LocalizableRuntimeException("nSnmp", "addNonVacmContextError");
		}
	}

	//get the BVacmContext for the provided context name
	public static BVacmContext getBVacmContext(String contextName) {
		BVacmContext vacmContext = null;
		
		BVacmContext context = null;
		
		BComponent[] contexts =
			SnmpVACMTablesFactory.getTableComponent(SnmpVACMTablesFactory.VACMTableTypes.BVacmContext).getChildComponents();
			
		for (int j=0; j < contexts.length; j++) {
			if (contexts[j] instanceof BVacmContext) {
				context = (BVacmContext)contexts[j];
				// This is an exact, case-sensitive match against the stored name. A null
				// contextName never matches, so the scan returns null, which BSnmpVACM turns into
				// error 103.
				if(context.getVacmContextName().equals(contextName)) {
					//found
					vacmContext = context;
					// The scan stops at the first match, so duplicate names resolve to the
					// earliest child.
					break;
				}
			}
		}
		return vacmContext;
	}
	
	//region Type

	@Override
	public Type getType() { return TYPE; }
	public static final Type TYPE = Sys.loadType(BVacmContextTable.class);

	//endregion Type
}

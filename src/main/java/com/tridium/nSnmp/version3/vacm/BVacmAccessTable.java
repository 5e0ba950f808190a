/*
 * Holds BVacmAccess entries under an SNMP agent and finds the entry that matches a group, context,
 * security model and security level. checkAdd rejects any child that is not a BVacmAccess. The
 * static lookup scans the access table that SnmpVACMTablesFactory supplies, and BSnmpVACM turns a
 * null result into error 104.
 */
package com.tridium.nSnmp.version3.vacm;

import com.tridium.nSnmp.BSnmpAgent;

import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.LocalizableRuntimeException;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BVacmAccessTable.java
 * 
 * BVacmAccessTable has the BVacmAccess Components defined.
 * 
 *
 */

/*-
  class BVacmAccessTable
  {
  }
-*/

public class BVacmAccessTable extends BComponent
{

	public void added(Property p, Context cx) {
		super.added(p, cx);
	}

	public void checkAdd(String name, BValue value, int flags, BFacets facets, Context cx) {
		super.checkAdd(name, value, flags, facets, cx);

		// The base check runs first, so its own rejections come before this type check.
		if (!(value instanceof BVacmAccess)) {
    		throw new LocalizableRuntimeException("nSnmp", "addNonVacmAccessError");
		}
	}
	
	//get the vacm access table entry
	public static BVacmAccess getVacmAccessEntry(String groupName, String contextName, int securityModel, int securityLevel) {
		BVacmAccess vacmAccess = null;
		
		BVacmAccess vacmAccessTmp = null;
		
		BComponent[] contexts =
			SnmpVACMTablesFactory.getTableComponent(SnmpVACMTablesFactory.VACMTableTypes.BVacmAccess).getChildComponents();
			
		for (int index=0; index < contexts.length; index++) {
			if (contexts[index] instanceof BVacmAccess) {
				vacmAccessTmp = (BVacmAccess) contexts[index];
				boolean status = false;
				// All four fields must match exactly, and String.equals is case-sensitive. A null
				// groupName throws NullPointerException here, while a null contextName throws only
				// once the group has matched.
				status = groupName.equals(vacmAccessTmp.getGroupName());
				status = status && contextName.equals(vacmAccessTmp.getContextName());
				status = status && (securityModel == vacmAccessTmp.getSecurityModel());
				status = status && (securityLevel == vacmAccessTmp.getSecurityLevel());
				if (status) {
					vacmAccess = vacmAccessTmp;
					// The first match in child order wins, so later duplicates are never returned.
					break;
				}
			}
		}
		
		return vacmAccess;
	}
	
	//Only legal under an SNMP agent.
	public boolean isParentLegal(BComponent parent) {
		return (parent instanceof BSnmpAgent);
	}
	
	//region Type

	  @Override
	  public Type getType() { return TYPE; }
	  public static final Type TYPE = Sys.loadType(BVacmAccessTable.class);

	  //endregion Type

	
}

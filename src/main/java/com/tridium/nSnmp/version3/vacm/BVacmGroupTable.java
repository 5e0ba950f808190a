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
 * BVacmGroupTable class
 *
 */
public class BVacmGroupTable extends BComponent
{
    /**
     * Check the parent, only snmp agent is allowed.
     * @param parent
     * @return
     */
    public boolean isParentLegal(BComponent parent)
    {
        // Only a BSnmpAgent may hold this table. The agent is therefore the one place the group
        // table can live.
        return (parent instanceof BSnmpAgent);
    }
    
    /**
     * Check add. Only BVacmGroup children may be added.
     * @param name
     * @param value
     * @param flags
     * @param facets
     * @param cx
     */
    @Override
    public void checkAdd(String name, BValue value, int flags, BFacets facets, Context cx)
    {
        // The framework's own add checks run first. The type check below only adds a further
        // restriction on top of them.
        super.checkAdd(name, value, flags, facets, cx);
        
        if(!(value instanceof BVacmGroup))
        {
            // Rejects any child other than BVacmGroup, so lookups over this table see only group
            // rows. The message comes from the nSnmp lexicon key.
            throw new LocalizableRuntimeException("nSnmp", "addNonVacmGroupError");
        }
    }
    
    ////////////////////////////////////////////////////////////////
    // Manager Methods
    ////////////////////////////////////////////////////////////////
    
    /**
     * Get the group entry matching the given security model and security name.
     * Null is returned if no such group exists.
     * 
     * @param securityModel
     * @param securityName
     * @return vacmGroup
     */
    public static BVacmGroup getVacmGroup(int securityModel, String securityName)
    {
        BVacmGroup vacmGroup = null;

        // The table is found through the static registry, not through a component reference. It
        // stays null until SnmpVACMTablesFactory.setTableComponent has been given a
        // BVacmGroupTable.
        BVacmGroupTable groupTable 
          = (BVacmGroupTable)SnmpVACMTablesFactory.getTableComponent(SnmpVACMTablesFactory.VACMTableTypes.BVacmGroup);

        // With no registered table, the method returns null, just as when no row matches.
        if(groupTable != null)
        {
            BComponent[] contexts = groupTable.getChildComponents();

            for(int index = 0; index<contexts.length; index++)
            {
                // The instanceof check skips any child of another type, so the cast below cannot
                // fail.
                if(contexts[index] instanceof BVacmGroup)
                {
                    BVacmGroup tmpVacmGroup = (BVacmGroup)contexts[index];
                    // The first child in component order whose model and name both match wins. If
                    // rows are duplicated, the later ones are never returned. A null securityName
                    // throws NullPointerException here, but only when at least one group row
                    // exists.
                    if((securityModel == tmpVacmGroup.getSecurityModel()) && 
                       (securityName.equals(tmpVacmGroup.getSecurityName())))
                    {
                        vacmGroup = tmpVacmGroup;
                        break;
                    }
                }
            }
        }    
          
        return vacmGroup;
    }
    
    /**
     * Two groups are equal only when securityModel, securityName and vacmGroupName all match. Both
     * arguments must be non-null.
     */
    public static boolean isEqualTo(BVacmGroup vacmGroup1, BVacmGroup vacmGroup2)
    {
        boolean status = false;
        status = vacmGroup1.getSecurityModel() == vacmGroup2.getSecurityModel();
        status = status && (vacmGroup1.getSecurityName().equals(vacmGroup2.getSecurityName()));
        status = status && (vacmGroup1.getVacmGroupName().equals(vacmGroup2.getVacmGroupName()));
        return status;
    }

    @Override
    public Type getType() { return TYPE; }
    public static final Type TYPE = Sys.loadType(BVacmGroupTable.class);

}

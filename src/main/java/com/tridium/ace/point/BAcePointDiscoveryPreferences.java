package com.tridium.ace.point;

import com.tridium.ndriver.discover.BNDiscoveryPreferences;

import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BAcePointDiscoveryPreferences implements preferences for discovering ACE Points on the network.
 *
 */
@NiagaraType
public class BAcePointDiscoveryPreferences
        extends BNDiscoveryPreferences
{
    ///////////////////////////////////////////////////////////////////////
    // Object
    ///////////////////////////////////////////////////////////////////////

    @Override
    public Type getType() { return TYPE; }

    ///////////////////////////////////////////////////////////////////////
    // Convenience, overrides
    ///////////////////////////////////////////////////////////////////////

    /**
     * Type of the leaf objects used to store the results of the discovery
     */
    public Type getDiscoveryLeafType() { return BAcePointDiscoveryLeaf.TYPE; }

    ///////////////////////////////////////////////////////////////////////
    // Class Initialization
    ///////////////////////////////////////////////////////////////////////

    public static final Type TYPE = Sys.loadType(BAcePointDiscoveryPreferences.class);
}

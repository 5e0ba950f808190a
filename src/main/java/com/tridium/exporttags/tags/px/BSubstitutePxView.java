/*
 * Holds the settings of one substituted Px view as component properties: a read-only source slot
 * path ord, a read-only order number and an editable map of substitute ords. It also gives the
 * base view class a logger named after this type's module.
 */
package com.tridium.exporttags.tags.px;

import com.tridium.nd.ui.px.BAbstractSubstitutePxView;
import com.tridium.nd.util.BSimpleMap;

import java.util.logging.Logger;

import javax.baja.naming.BOrd;
import javax.baja.sys.BFacets;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public final class BSubstitutePxView extends BAbstractSubstitutePxView
{
    public BSubstitutePxView () {}


    public BOrd getSourceSlotPathOrd () { return (BOrd) get (sourceSlotPathOrd); }
    public void setSourceSlotPathOrd (BOrd v) { set (sourceSlotPathOrd, v, null); }
    public static final Property sourceSlotPathOrd = newProperty (Flags.READONLY, BOrd.NULL, null);

    public int getOrderNumber () { return getInt (orderNumber); }
    public void setOrderNumber (int v) { setInt (orderNumber, v, null); }
    public static final Property orderNumber = newProperty (Flags.READONLY, 0, null);

    public BSimpleMap getSubstituteOrds () { return (BSimpleMap) get (substituteOrds); }
    public void setSubstituteOrds (BSimpleMap v) { set (substituteOrds, v, null); }
    /**
     * The facet makes property sheets edit this map with the exportTags:SubstituteOrdsFE field
     * editor instead of the map type's default editor.
     */
    public static final Property substituteOrds = newProperty (0, BSimpleMap.DEFAULT,
        BFacets.make("fieldEditor", "exportTags:SubstituteOrdsFE"));

    public Type getType () { return TYPE; }
    public static final Type TYPE = Sys.loadType (BSubstitutePxView.class);
    
    protected Logger getLogger()
    {
        return LOG;
    }
    
    /**
     * Static fields initialise in textual order, so TYPE above is already loaded when its module
     * name is read here.
     */
    final static Logger LOG = Logger.getLogger (TYPE.getModule().getModuleName());
}

package com.tridium.bacnetMigrator;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

import javax.baja.migration.BIBogElementConverter;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BObject;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.Version;
import javax.baja.xml.XElem;

/**
 * Handles conversion of BacnetIpLinkLayer
 * 
 * Resets the selected network adapter on BACnet/IP networks to 'none', unless the adapterId
 * refers to en0 or eth0. The adapter and ipAddress values are reset as well.
 * 
 */

@NiagaraType
public class BBacnetLinkLayerConverter extends BObject
    implements BIBogElementConverter
{
    /*-  Type Management -*/
    public Type getType() { return TYPE; }
    public static final Type TYPE = Sys.loadType(BBacnetLinkLayerConverter.class);

    /**
     * Return the module/type specs to convert
     */
    public List<String> getConvertTypes()
    {
        return convertTypes;
    }

    /* listed types that have converters available */
    private final static List<String> convertTypes = new ArrayList<>();
    static {
        convertTypes.add("bacnet:BacnetIpLinkLayer");
    }

    /**
     * When the input XElement matches the specified type, the element is updated on the fly.
     */
    public XElem convertXElem( XElem x, String typeSpecName, Version sourceVersion ) throws Exception {
        // typeSpecName is expected as "module:type"; a spec with no colon leaves one element and
        // index 1 throws.
        String[] moduleAndType = typeSpecName.split(":");
        if (moduleAndType[1].equals("BacnetIpLinkLayer")) {
            XElem[] elems = x.elems("p");
            for (XElem xlm : elems) {
                if (xlm.get("n", "").equals("adapterId")) {
                    // The fallback keeps the "value@facets" shape so the "@" split below still
                    // finds a facet part.
                    String adapterIdValue = xlm.get("v", "-1@{none=-1}");

                    // keep the old adapterId if it names en0/eth0
                    if (adapterIdValue.contains(",en0") || adapterIdValue.contains(",eth0")) {
                        log.info("BacnetLinkLayerConverter (IP): Found en0/eth0 in adapterId; leaving BACnet/IP adapter settings alone.");
                        return x;
                    }

                    // set to "none"
                    log.warning("BacnetLinkLayerConverter (IP): Resetting BACnet/IP adapter selection to 'none'.");
                    // Keeps everything from the first "@" and replaces the leading value with -1,
                    // e.g. "3@{none=-1,eth1=3}" becomes "-1@{none=-1,eth1=3}". A stored value
                    // without "@" makes indexOf return -1 and substring throw.
                    String newAdapterIdValue = "-1" + adapterIdValue.substring(adapterIdValue.indexOf("@"));
                    if (log.isLoggable(Level.FINE)) {
                        log.fine("Old Adapter ID value:" + adapterIdValue + "\nNew Adapter ID value:" + newAdapterIdValue);
                    }
                    xlm.setAttr("v", newAdapterIdValue);
                    // Only the first adapterId slot is rewritten.
                    break;
                }
            }

            // reset adapter and ipAddress values
            for (XElem xlm : elems) {
                String n = xlm.get("n", "");
                if (n.equals("adapter") || n.equals("ipAddress")) {
                    String v = xlm.get("v", "-1@{none=-1}");
                    // Same "@" rule as adapterId: a value lacking "@" throws here.
                    String newV = "-1" + v.substring(v.indexOf("@"));
                    xlm.setAttr("v", newV);
                    log.info("resetting " + n + " to 'none'");
                    if (log.isLoggable(Level.FINE)) {
                        log.fine("Old value:" + v + "\nNew value:" + newV);
                    }
                }
            }

            return x;
        }

        // Any other type spec passes through unchanged.
        return x;
    }

}

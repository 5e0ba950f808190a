package com.tridium.bacnetMigrator;

import java.util.ArrayList;
import java.util.List;

import javax.baja.migration.BIBogElementConverter;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BObject;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.Version;
import javax.baja.xml.XElem;

/**
 * Adds the b:Format type to toNormalText, if missing, to allow BBacnetTrendLogAlarmSourceExt components to migrate
 */

@NiagaraType
public class BBacnetTrendLogAlarmSourceExtConverter extends BObject
    implements BIBogElementConverter
{
    /*-  Type Management -*/
    public Type getType() { return TYPE; }
    public static final Type TYPE = Sys.loadType(BBacnetTrendLogAlarmSourceExtConverter.class);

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
        convertTypes.add("bacnet:BacnetTrendLogAlarmSourceExt");
    }

    private static final String TYPE_SPEC_NOT_FOUND = "TYPE_SPEC_NOT_FOUND";

    /**
     * When the input XElement matches the specified type, the element is updated on the fly.
     */
    public XElem convertXElem( XElem x, String typeSpecName, Version sourceVersion ) throws Exception {
        // Matches the full spec, so the same type under a different module prefix is left alone.
        if (typeSpecName.equals("bacnet:BacnetTrendLogAlarmSourceExt")) {
            // find the "toNormalText" slot and add t=b:Format if it has no type
            XElem[] props = x.elems("p");
            for (XElem prop : props) {
                if (prop.get("n", "").equals("toNormalText")) {
                    // The sentinel separates a missing "t" attribute from any real type value,
                    // including an empty one.
                    String typeSpec = prop.get("t", TYPE_SPEC_NOT_FOUND);
                    if (typeSpec.equals(TYPE_SPEC_NOT_FOUND)) {
                        // addAttr is used since the attribute is known to be absent here.
                        prop.addAttr("t", "b:Format");
                    }
                    // Stops at the first toNormalText slot; later duplicates are not examined.
                    return x;
                }
            }
            // No toNormalText slot means nothing to add.
            return x;
        }
        else { // we don't know about this type
            return x;
        }
    }
}

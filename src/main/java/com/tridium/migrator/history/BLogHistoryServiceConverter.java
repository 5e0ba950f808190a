package com.tridium.migrator.history;

import com.tridium.migrator.baja.BRestrictedServiceConverter;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

import javax.baja.io.ValueDocDecoder;
import javax.baja.migration.BIBogElementConverter;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.Version;
import javax.baja.xml.XElem;

@NiagaraType
public class BLogHistoryServiceConverter
        extends BObject
        implements BIBogElementConverter {

//region Program Code
////////////////////////////////////////////////////////////////
// Program
////////////////////////////////////////////////////////////////

    public Type getType() {
        return TYPE;
    }

    public static final Type TYPE = Sys.loadType(BLogHistoryServiceConverter.class);

    private static final List<String> convertTypes = new ArrayList<String>();

    static {
        convertTypes.add("history:LogHistoryService");
    }

    /**
     * A List of the BOG Type IDs this converter should apply to.  Typically this is a single entry in the List.
     */
    public List<String> getConvertTypes() {
        return convertTypes;
    }

    /**
     * This converter method is responsible for determining any required changes to the object's XML attributes/properties.
     * For example a property may need to be renamed, or a default set when migrating from an older version.
     *
     * @param x             the object's xml representation
     * @param typeName      the type id string, format of vendor:typeName
     * @param sourceVersion the version of the source component, as given by BOrd, e.g.: sys-3.3.45.26
     */
    @Override
    public XElem convertXElem(XElem x, String typeName, Version sourceVersion) {
        XElem[] els = x.elems();
        for (XElem element : els) {
            // The empty default keeps a child with no "n" attribute from matching, so it is
            // skipped.
            if (element.get("n", "").equals("minimumSeverity")) {
                // A missing "v" attribute reads as "" and falls to the default case in
                // updateSeverityValue, which resets it to "info".
                String oldSeverityValue = element.get("v", "");
                String newSeverityValue = updateSeverityValue(oldSeverityValue);
                // Unknown or empty severities are never kept as they are; they are always
                // rewritten to "info".
                if (newSeverityValue == null) {
                    log.info("No matching severity level(java's severity level) was found for baja's severity level " +
                            "while migrating to N4.Setting it to default(info)");
                    element.setAttr("v", "info");
                } else {
                    element.setAttr("v", newSeverityValue);
                }
            }
        }
        return x;
    }

    /**
     * This converter method is responsible for determining any required changes to the object's 'children' or 'links', and adding those
     * children and links to the object.
     *
     * @param root          the top level component being put into the new station
     * @param resolver      the type resolver for resolving renamed types
     * @param toConvert     the component being converted
     * @param sourceVersion the version of the source component, as given by BOrd, e.g.: sys-3.4.45.26*
     */
    @Override
    public void convertComplex(BComponent root, ValueDocDecoder.ITypeResolver resolver, BComplex toConvert, Version sourceVersion) {
        BRestrictedServiceConverter.checkRestrictedService(root, toConvert);
    }

    /**
     * Maps the old severity names to lower-cased java.util.logging level names, e.g. "error" ->
     * "severe" and "trace" -> "fine". Matching is case-sensitive, and any other value returns
     * null.
     */
    private String updateSeverityValue(String oldSeverityValue) {
        switch (oldSeverityValue) {
            case "message":
                // Level.toString() returns the level name ("INFO"), so lower-casing it gives
                // "info".
                return Level.INFO.toString().toLowerCase();
            case "trace":
                return Level.FINE.toString().toLowerCase();
            case "warning":
                return Level.WARNING.toString().toLowerCase();
            case "error":
                return Level.SEVERE.toString().toLowerCase();
            default:
                return null;
        }
    }

    public String toString(Context c) {
        return "LogHistoryServiceConverter";
    }

//endregion Program Code
}

package com.tridium.bacnetMigrator;

import com.tridium.bacnetAws.BBacnetAwsDevice;
import com.tridium.bacnetAws.BBacnetAwsDeviceFolder;
import com.tridium.bacnetAws.BBacnetAwsNetwork;
import com.tridium.bacnetAws.BLocalBacnetAwsDevice;
import com.tridium.bacnetAws.ui.device.BBacnetAwsDeviceManager;
import com.tridium.migrator.MigrationUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.baja.migration.BIBogElementConverter;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BObject;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.Version;
import javax.baja.xml.XElem;

@NiagaraType
public class BBacnetWsToAwsConverter extends BObject
    implements BIBogElementConverter
{
    /*-  Type Management -*/
    public Type getType() { return TYPE; }
    public static final Type TYPE = Sys.loadType(BBacnetWsToAwsConverter.class);

    /**
     * Immutable after static init so callers cannot alter which types are routed to this
     * converter.
     */
    private static final List<String> convertTypes;

    /**
     * Return the module/type specs to convert
     */
    public List<String> getConvertTypes()
    {
        return convertTypes;
    }

    /**
     *
     * This is a map, keyed by bacnetws type spec, with the rewritten typeSpec as values:
     * {
     *  "bacnetws:BacnetWsNetwork" : "bacnetAws:BacnetAwsNetwork",
     *  ...
     * }

     */
    private static final Map<String, String> newTypeSpecMap;

    static {
        // Both bacnetws types and plain bacnet types are listed; the bacnet ones are converted
        // only when nested under an AWS parent.
        List<String> mutableConvertTypes;
        mutableConvertTypes = new ArrayList<>();
        mutableConvertTypes.add("bacnetws:BacnetWsNetwork");
        mutableConvertTypes.add("bacnetws:BacnetWsDeviceFolder");
        mutableConvertTypes.add("bacnetws:BacnetWsDeviceManager");
        mutableConvertTypes.add("bacnetws:BacnetWsDevice");
        mutableConvertTypes.add("bacnetws:LocalBacnetWsDevice");
        mutableConvertTypes.add("bacnetws:BacnetWsStack");
        mutableConvertTypes.add("bacnetws:BacnetWsClientLayer");
        mutableConvertTypes.add("bacnet:BacnetDevice");
        mutableConvertTypes.add("bacnet:BacnetHistoryDeviceExt");
        mutableConvertTypes.add("bacnet:BacnetConfigDeviceExt");

        // mutableConvertTypes is a base list; we need immutability
        convertTypes = Collections.unmodifiableList(mutableConvertTypes);

        // The device manager is mapped here as well, matching convertXElem and newInstance.
        newTypeSpecMap = new HashMap<>();
        newTypeSpecMap.put("bacnetws:BacnetWsDeviceManager", "bacnetAws:BacnetAwsDeviceManager");
        newTypeSpecMap.put("bacnetws:BacnetWsNetwork", "bacnetAws:BacnetAwsNetwork");
        newTypeSpecMap.put("bacnetws:BacnetWsDeviceFolder", "bacnetAws:BacnetAwsDeviceFolder");
        newTypeSpecMap.put("bacnetws:BacnetWsDevice", "bacnetAws:BacnetAwsDevice");
        newTypeSpecMap.put("bacnetws:LocalBacnetWsDevice", "bacnetAws:LocalBacnetAwsDevice");
        // Stack and client layer move into the bacnet module, not bacnetAws.
        newTypeSpecMap.put("bacnetws:BacnetWsStack", "bacnet:BacnetStack");
        newTypeSpecMap.put("bacnetws:BacnetWsClientLayer", "bacnet:BacnetClientLayer");
    }

    private static final int MODULE_NDX = 0;
    private static final int TYPE_NDX = 1;

    // module Strings
    private static final String MODULE_BACNETWS = "bacnetws";
    private static final String MODULE_BACNET = "bacnet";

    // module definitions
    private static final String MODULE_DEF_AWS = "bacAws=bacnetAws";
    private static final String MODULE_DEF_BAC = "bac=bacnet";

    /**
     * When the input XElement matches the specified type, the element is updated on the fly.
     */
    public XElem convertXElem( XElem x, String typespecName, Version sourceVersion ) {
        // A spec without a colon throws at TYPE_NDX.
        String[] moduleAndType = typespecName.split(":");
        String moduleStr = moduleAndType[MODULE_NDX];
        String typeStr = moduleAndType[TYPE_NDX];

        // In xml, the target module is defined as a shortcut (bacAws or bac).
        if (moduleStr.equals(MODULE_BACNETWS)) {
            // In xml, the target module is defined as a shortcut (bacAws or bac)

            switch(typeStr) {
                // types that are one-to-one mappings, independent of context
                case "BacnetWsNetwork":
                    migrateType(x, MODULE_DEF_AWS, "bacAws:BacnetAwsNetwork");
                    break;
                case "BacnetWsDevice":
                    migrateType(x, MODULE_DEF_AWS, "bacAws:BacnetAwsDevice");
                    break;
                case "BacnetWsDeviceFolder":
                    migrateType(x, MODULE_DEF_AWS, "bacAws:BacnetAwsDeviceFolder");
                    break;
                case "BacnetWsDeviceManager":
                    migrateType(x, MODULE_DEF_AWS, "bacAws:BacnetAwsDeviceManager");
                    break;
                case "LocalBacnetWsDevice":
                    migrateType(x, MODULE_DEF_AWS, "bacAws:LocalBacnetAwsDevice");
                    break;
                case "BacnetWsStack":
                    migrateType( x, MODULE_DEF_BAC, "bac:BacnetStack" );
                    break;
                case "BacnetWsClientLayer":
                    migrateType( x, MODULE_DEF_BAC, "bac:BacnetClientLayer");
                    break;
                default:
                    break;
            }
        }
        else if (moduleStr.equals(MODULE_BACNET)) {
            switch(typeStr) {
                // Both checks can run; either ancestor match sets the same type, so a device under
                // both just gets it twice.
                case "BacnetDevice":
                    // only bacnet devices that are (a) within a BacnetAwsNetwork or
                    // (b) within a BacnetAwsDeviceFolder are converted
                    migrateIfContainedBy(x, MODULE_DEF_AWS, "bacAws:BacnetAwsDevice", "bacAws:BacnetAwsNetwork");
                    migrateIfContainedBy(x, MODULE_DEF_AWS, "bacAws:BacnetAwsDevice", "bacAws:BacnetAwsDeviceFolder");
                    break;
                // Relies on the parent device's "t" having already become
                // "bacAws:BacnetAwsDevice", so parents must be converted before their children.
                case "BacnetHistoryDeviceExt":
                    migrateIfContainedBy(x, MODULE_DEF_AWS, "bacAws:BacnetAwsHistoryDeviceExt",
                        "bacAws:BacnetAwsDevice");
                    break;
                case "BacnetConfigDeviceExt":
                    migrateIfContainedBy(x, MODULE_DEF_AWS, "bacAws:BacnetAwsConfigDeviceExt",
                        "bacAws:BacnetAwsDevice");
                    break;
                default:
                    break;
            }
        }

        return x;
    }

    /**
     * Creates new instance of a converted type.
     *
     * if this isn't a converted type, return null
     */
    public BValue newInstance( String moduleName, String typeName ){
        // Stack, client layer and any bacnet-module type return null even though they are
        // converted in xml.
        BValue inst = null;
        if (moduleName.equals(MODULE_BACNETWS)) {
            switch(typeName) {
                case "BacnetWsNetwork":
                    inst = BBacnetAwsNetwork.TYPE.getInstance().asValue();
                    break;
                case "LocalBacnetWsDevice":
                    inst = BLocalBacnetAwsDevice.TYPE.getInstance().asValue();
                    break;
                case "BacnetWsDevice":
                    inst = BBacnetAwsDevice.TYPE.getInstance().asValue();
                    break;
                case "BacnetWsDeviceFolder":
                    inst = BBacnetAwsDeviceFolder.TYPE.getInstance().asValue();
                    break;
                case "BacnetWsDeviceManager":
                    inst = BBacnetAwsDeviceManager.TYPE.getInstance().asValue();
                    break;
                default:
                    log.config("BacnetWsToAwsConverter:couldn't match typeName '" + typeName + "'");
                    break;
            }
        }
        else {
            log.config("BacnetWsToAwsConverter:couldn't match moduleName '" + moduleName + "'");
        }
        return inst;
    }

    /**
     * specifies a conversion between old bacnetws type specs and new type specs.
     * 
     * returns the given type spec if it has no conversion
     */
    public String newTypeSpec(String typeSpecName) {
        // Unlisted specs fall through to the original spec.
        String newTypeSpecName = newTypeSpecMap.get(typeSpecName);
        // if the type has not matched anything, return the original value
        return (newTypeSpecName == null) ? typeSpecName : newTypeSpecName;
    }

    /* Handles type modification logging, and actual type modification */
    private void migrateType(XElem elem, String moduleStr, String typeStr) {
        // keep track of types that get adjusted
        MigrationUtils.logInfoByModule("bacnetMigrator", "wsToAws.convert",
            new Object[]{elem.get("n", "unnamedObject"), elem.get("t", "unknown"), moduleStr, typeStr});
        log.finer("Migrating " + elem.get("n", "unnamedObject") + " of type " + elem.get("t", "unknown") +
                  " to " + moduleStr+":"+typeStr);

        // actually set the attributes
        elem.setAttr("m", moduleStr);
        elem.setAttr("t", typeStr);
    }

    /* Handles cases where a type has to be contained within a parent (or parent type) */
    private void migrateIfContainedBy(XElem elem, String moduleStr, String typeStr, String parentTypeStr) {
        // Walks all ancestors, not just the direct parent, so intermediate folders or containers
        // do not block conversion.
        XElem x = elem.parent();
        boolean parentMatch = false;

        // walk up the ancestors looking for the expected parent type
        while (x != null) {
            if (x.get("t", "").equals(parentTypeStr)) {
                parentMatch = true;
                break;
            }
            x = x.parent();
        }
        // Only "t" is changed; no "m" is set here, so the "bacAws" prefix must already be defined
        // by a converted ancestor.
        if (parentMatch) {
            elem.setAttr("t", typeStr);
        }
    }

    public String toString( Context c ) { return "BacnetWsToAwsConverter"; }

}

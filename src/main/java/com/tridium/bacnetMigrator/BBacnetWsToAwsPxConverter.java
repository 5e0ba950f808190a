package com.tridium.bacnetMigrator;

import com.tridium.bacnetAws.ui.device.BBacnetAwsDeviceManager;
import com.tridium.migrator.MigrationUtils;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.baja.migration.BIPxElementConverter;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BObject;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.Version;
import javax.baja.xml.XElem;

/**
 * Px counterpart of the bog converter; only the device manager is converted.
 */
@NiagaraType
public class BBacnetWsToAwsPxConverter extends BObject
    implements BIPxElementConverter
{
    /*-  Type Management -*/
    public Type getType() { return TYPE; }
    public static final Type TYPE = Sys.loadType(BBacnetWsToAwsPxConverter.class);

    /**
     * Return the module/type specs to convert
     */
    public List<String> getConvertTypeSpecs()
    {
        return convertTypeSpec;
    }

    /* listed types that have converters available */
    private static final List<String> convertTypeSpec =
            Collections.singletonList("bacnetws:BacnetWsDeviceManager");

    /**
     * This maps type names "BacnetWsXXX" to new type names "BacnetAwsXXX"
     */
    private static final Map<String, String> newTypeMap;
    static {
        Map<String, String> typeMap;
        typeMap = new HashMap<>();
        typeMap.put("BacnetWsDeviceManager", "BacnetAwsDeviceManager");
        // Wrapped unmodifiable so the lookup tables cannot change after class load.
        newTypeMap = Collections.unmodifiableMap(typeMap);
    }

    /**
     * Module name Map.
     * This maps the module name "bacnetws" to the new module name "bacnetAws"
     */
    private static final Map<String, String> moduleMap;
    static {
        Map<String, String> typeMap;
        typeMap = new HashMap<>();
        typeMap.put("bacnetws", "bacnetAws");
        moduleMap = Collections.unmodifiableMap(typeMap);
    }

    /**
     * New type module Map.
     * This maps "BacnetAwsXXX" types to the "bacnetAws" module
     */
    private static final Map<String, String> newTypeModuleMap;
    static {
        Map<String, String> typeModuleMap;
        typeModuleMap = new HashMap<>();
        // Every value in newTypeMap needs an entry here, or newTypeSpec builds a spec starting
        // with "null".
        typeModuleMap.put("BacnetAwsDeviceManager", "bacnetAws");
        newTypeModuleMap = Collections.unmodifiableMap(typeModuleMap);
    }

    private static final int MODULE_NDX = 0;
    private static final int TYPE_NDX = 1;

    // module Strings
    private static final String MODULE_BACNETWS = "bacnetws";

    // module definitions
    private static final String MODULE_DEF_AWS = "bacAws=bacnetAws";

    /**
     * When the input XElement matches the specified type, the element is updated on the fly.
     */
    public XElem convertXElem( XElem pxElem, String typespecName, Version sourceVersion ) {
        // A spec without a colon throws at TYPE_NDX.
        String[] moduleAndType = typespecName.split(":");
        String moduleStr = moduleAndType[MODULE_NDX];
        String typeStr = moduleAndType[TYPE_NDX];

        // Constant-first equals avoids a null module string throwing.
        if (MODULE_BACNETWS.equals(moduleStr)) {
            switch (typeStr) {
                case "BacnetWsDeviceManager":
                    migrateType(pxElem, MODULE_DEF_AWS, "bacAws:BacnetAwsDeviceManager");
                    break;
                default:
                    break;
            }
        }

        return pxElem;
    }

    /**
     * Creates new instance of a converted type.
     *
     * returns null if the module and type are not a converted type
     */
    public BValue newInstance( String moduleName, String typeName ){
        BValue inst = null;
        if (MODULE_BACNETWS.equals(moduleName)) {
            if ("BacnetWsDeviceManager".equals(typeName)) {
                inst = BBacnetAwsDeviceManager.TYPE.getInstance().asValue();
            }
            else {
                // This log text names BacnetWsToAwsConverter, not the px class, matching toString
                // below.
                log.config("BacnetWsToAwsConverter:couldn't match typeName '" + typeName + "'");
            }
        }
        else {
            log.config("BacnetWsToAwsConverter:couldn't match moduleName '" + moduleName + "'");
        }
        return inst;
    }

    /**
     * If a conversion has happened for this type, return the new type name.
     */
    public Optional<String> newTypeName( String typeName )
    {
        return Optional.ofNullable(newTypeMap.get(typeName));
    }

    /**
     * If a conversion has happened for this module, return the new module name.
     */
    public Optional<String> newModule( String moduleName )
    {
        return Optional.ofNullable(moduleMap.get(moduleName));
    }

    /**
     * If a conversion has happened for this type, return the new type spec.
     */
    public Optional<String> newTypeSpec( String typeName )
    {
        String newTypeName = newTypeMap.get(typeName);
        if (newTypeName != null) {
            // The char ':' is appended to a String, so the result is string concatenation, not
            // numeric addition.
            return Optional.of(newTypeModuleMap.get(newTypeName) + ':' + newTypeName);
        }
        return Optional.empty();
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

    public String toString( Context c ) { return "BacnetWsToAwsConverter"; }

}

/*
 * Migrates web profile configuration during bog conversion, first on raw XML and then on decoded
 * objects. convertXElem looks at the first "p" child named typeSpec and swaps a leading
 * touchscreen prefix for "hx:". convertComplex replaces each dynamic theme enum with the module
 * enum that CustomThemeModuleManager returns for its tag, then refreshes module dependencies.
 * newInstance builds values from a module and type name.
 */
package com.tridium.migrator.web;

import com.tridium.util.CustomThemeModuleManager;

import java.util.ArrayList;
import java.util.List;

import javax.baja.io.ValueDocDecoder;
import javax.baja.migration.BIBogElementConverter;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.BDynamicEnum;
import javax.baja.sys.BObject;
import javax.baja.sys.BValue;
import javax.baja.sys.Property;
import javax.baja.sys.SlotCursor;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BTypeSpec;
import javax.baja.util.Version;
import javax.baja.web.BWebProfileConfig;
import javax.baja.xml.XElem;

/**
 * BWebProfileCfgConverter is for converting profile names for custom themes
 */

@NiagaraType
public class BWebProfileCfgConverter extends BObject implements BIBogElementConverter
{
    @Override
    public Type getType() { return TYPE; }

    public static final Type TYPE = Sys.loadType(BWebProfileCfgConverter.class);

    /**
     * Type names this converter handles; getConvertTypes returns this same static list instead of
     * a copy.
     */
    private static final List<String> convertTypes = new ArrayList<>();

    static
    {
        convertTypes.add("web:WebProfileConfig");
        convertTypes.add("web:MobileWebProfileConfig");
    }

    @Override
    public List<String> getConvertTypes()
    {
        return convertTypes;
    }

    @Override
    public XElem convertXElem(final XElem x, final String typeSpecName, final Version sourceVersion)
    {
        XElem[] props = x.elems("p");
        for (XElem p : props)
        {
            String n = p.get("n");
            // Only the first typeSpec property is examined, because the break below ends the loop
            // whether or not it was changed.
            if (n.equals("typeSpec"))
            {
                String v = p.get("v");
                if (v.startsWith("touchscreen:Touch"))
                {
                    // For example "touchscreen:TouchFoo" becomes "hx:Foo"; the element is edited
                    // in place, so the returned x carries the change.
                    String newV = v.replace("touchscreen:Touch", "hx:");
                    log.info("Changing " + x.get("n") + ":typeSpec from " + v + " to " + newV);
                    p.setAttr("v", newV);
                }
                break;
            }
        }

        return x;
    }

    @Override
    public void convertComplex(BComponent root, ValueDocDecoder.ITypeResolver resolver, BComplex toConvert, Version sourceVersion) throws Exception
    {
        if (toConvert instanceof BWebProfileConfig)
        {
            BWebProfileConfig config = (BWebProfileConfig) toConvert;
            SlotCursor<Property> cursor = config.getProperties();

            // The cursor stops only on properties whose value is a BDynamicEnum, which makes the
            // cast below hold.
            while (cursor.next(BDynamicEnum.class))
            {
                Property prop = cursor.property();
                // Frozen properties are skipped, and the name match is case-sensitive, so
                // "mobileTheme" matches but "theme" does not.
                if (prop.isDynamic() && (prop.getName().contains("Theme")))
                {
                    String themeName = ((BDynamicEnum) cursor.get()).getTag();
                    // A null or empty tag leaves the stored value untouched.
                    if (themeName != null && !themeName.isEmpty())
                    {
                        /*
                        Find the matching module enum in CustomThemeModuleManager
                         */
                        BDynamicEnum e = CustomThemeModuleManager.getModuleEnumForTag(themeName);

                        /*
                        Replace the bog value with the new value
                         */
                        toConvert.set(prop, e);
                    }
                }
            }

            /*
            update external module dependencies
             */
            config.updateModuleDependencies(true);
        }
    }

    @Override
    public BValue newInstance(final String moduleName, final String typeName)
    {
        // For example "hx" and "Foo" give the type spec "hx:Foo", whose instance is cast to
        // BValue.
        return (BValue) BTypeSpec.make(moduleName + ":" + typeName).getInstance();
    }
}

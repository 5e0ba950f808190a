package com.tridium.nSnmp.datatypes;

import com.tridium.nSnmp.enums.BSnmpAccessEnum;
import com.tridium.nSnmp.enums.BSnmpMibEntryTypeEnum;
import com.tridium.nSnmp.enums.BSnmpVariableTypeEnum;

import javax.baja.sys.BComponent;
import javax.baja.sys.BEnumRange;
import javax.baja.sys.BFacets;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BMibListEntry is a single MIB entry, optionally holding child entries.
 *
 */

public class BMibListEntry extends BComponent
{
    /*-
    public class BMibListEntry
    {
        properties
        {
            entryName:String = ""
            oid:String = ""
            objectSyntax:String = ""
            displayHint:String = ""
            variableType:BSnmpVariableTypeEnum = BSnmpVariableTypeEnum.integerType
            status:String = ""
            access:BSnmpAccessEnum = BSnmpAccessEnum.notAccessible
            desc:String = ""
            elementType:BSnmpMibEntryTypeEnum = BSnmpMibEntryTypeEnum.DEFAULT
            value:String = ""
            tableValues:BMibListTable = new BMibListTable()
            enumRange:BEnumRange = BEnumRange.NULL
            constraint:BFacets = BFacets.DEFAULT
        }
    }
    -*/

    /*
This is a generated file - DO NOT EDIT!

Use the build-generated launch scripts or
the 'baja make' command to refresh these.
*/

//-------------------------------------------------------------------------
// Property "entryName"
//-------------------------------------------------------------------------

    /**
     * Slot for the {@code entryName} property.
     * @see #getEntryName
     * @see #setEntryName
     */
    public static final Property entryName = newProperty(0, "", null);

    /**
     * Get the {@code entryName} property.
     * @see #entryName
     */
    public String getEntryName() { return getString(entryName); }

    /**
     * Set the {@code entryName} property.
     * @see #entryName
     */
    public void setEntryName(String v) { setString(entryName, v, null); }

//-------------------------------------------------------------------------
// Property "oid"
//-------------------------------------------------------------------------

    /**
     * Slot for the {@code oid} property.
     * @see #getOid
     * @see #setOid
     */
    public static final Property oid = newProperty(0, "", null);

    /**
     * Get the {@code oid} property.
     * @see #oid
     */
    public String getOid() { return getString(oid); }

    /**
     * Set the {@code oid} property.
     * @see #oid
     */
    public void setOid(String v) { setString(oid, v, null); }

//-------------------------------------------------------------------------
// Property "objectSyntax"
//-------------------------------------------------------------------------

    /**
     * Slot for the {@code objectSyntax} property.
     * @see #getObjectSyntax
     * @see #setObjectSyntax
     */
    public static final Property objectSyntax = newProperty(0, "", null);

    /**
     * Get the {@code objectSyntax} property.
     * @see #objectSyntax
     */
    public String getObjectSyntax() { return getString(objectSyntax); }

    /**
     * Set the {@code objectSyntax} property.
     * @see #objectSyntax
     */
    public void setObjectSyntax(String v) { setString(objectSyntax, v, null); }

//-------------------------------------------------------------------------
// Property "displayHint"
//-------------------------------------------------------------------------

    /**
     * Slot for the {@code displayHint} property.
     * @see #getDisplayHint
     * @see #setDisplayHint
     */
    public static final Property displayHint = newProperty(0, "", null);

    /**
     * Get the {@code displayHint} property.
     * @see #displayHint
     */
    public String getDisplayHint() { return getString(displayHint); }

    /**
     * Set the {@code displayHint} property.
     * @see #displayHint
     */
    public void setDisplayHint(String v) { setString(displayHint, v, null); }

//-------------------------------------------------------------------------
// Property "variableType"
//-------------------------------------------------------------------------

    /**
     * Slot for the {@code variableType} property.
     * @see #getVariableType
     * @see #setVariableType
     */
    public static final Property variableType = newProperty(0, BSnmpVariableTypeEnum.integerType, null);

    /**
     * Get the {@code variableType} property.
     * @see #variableType
     */
    public BSnmpVariableTypeEnum getVariableType() { return (BSnmpVariableTypeEnum)get(variableType); }

    /**
     * Set the {@code variableType} property.
     * @see #variableType
     */
    public void setVariableType(BSnmpVariableTypeEnum v) { set(variableType, v, null); }

//-------------------------------------------------------------------------
// Property "status"
//-------------------------------------------------------------------------

    /**
     * Slot for the {@code status} property.
     * @see #getStatus
     * @see #setStatus
     */
    public static final Property status = newProperty(0, "", null);

    /**
     * Get the {@code status} property.
     * @see #status
     */
    public String getStatus() { return getString(status); }

    /**
     * Set the {@code status} property.
     * @see #status
     */
    public void setStatus(String v) { setString(status, v, null); }

//-------------------------------------------------------------------------
// Property "access"
//-------------------------------------------------------------------------

    /**
     * Slot for the {@code access} property.
     * @see #getAccess
     * @see #setAccess
     */
    public static final Property access = newProperty(0, BSnmpAccessEnum.notAccessible, null);

    /**
     * Get the {@code access} property.
     * @see #access
     */
    public BSnmpAccessEnum getAccess() { return (BSnmpAccessEnum)get(access); }

    /**
     * Set the {@code access} property.
     * @see #access
     */
    public void setAccess(BSnmpAccessEnum v) { set(access, v, null); }

//-------------------------------------------------------------------------
// Property "desc"
//-------------------------------------------------------------------------

    /**
     * Slot for the {@code desc} property.
     * @see #getDesc
     * @see #setDesc
     */
    public static final Property desc = newProperty(0, "", null);

    /**
     * Get the {@code desc} property.
     * @see #desc
     */
    public String getDesc() { return getString(desc); }

    /**
     * Set the {@code desc} property.
     * @see #desc
     */
    public void setDesc(String v) { setString(desc, v, null); }

//-------------------------------------------------------------------------
// Property "elementType"
//-------------------------------------------------------------------------

    /**
     * Slot for the {@code elementType} property.
     * @see #getElementType
     * @see #setElementType
     */
    public static final Property elementType = newProperty(0, BSnmpMibEntryTypeEnum.DEFAULT, null);

    /**
     * Get the {@code elementType} property.
     * @see #elementType
     */
    public BSnmpMibEntryTypeEnum getElementType() { return (BSnmpMibEntryTypeEnum)get(elementType); }

    /**
     * Set the {@code elementType} property.
     * @see #elementType
     */
    public void setElementType(BSnmpMibEntryTypeEnum v) { set(elementType, v, null); }

//-------------------------------------------------------------------------
// Property "value"
//-------------------------------------------------------------------------

    /**
     * Slot for the {@code value} property.
     * @see #getValue
     * @see #setValue
     */
    public static final Property value = newProperty(0, "", null);

    /**
     * Get the {@code value} property.
     * @see #value
     */
    public String getValue() { return getString(value); }

    /**
     * Set the {@code value} property.
     * @see #value
     */
    public void setValue(String v) { setString(value, v, null); }

//-------------------------------------------------------------------------
// Property "tableValues"
//-------------------------------------------------------------------------

    /**
     * Slot for the {@code tableValues} property.
     * @see #getTableValues
     * @see #setTableValues
     */
    public static final Property tableValues = newProperty(0, new BMibListTable(), null);

    /**
     * Get the {@code tableValues} property.
     * @see #tableValues
     */
    public BMibListTable getTableValues() { return (BMibListTable)get(tableValues); }

    /**
     * Set the {@code tableValues} property.
     * @see #tableValues
     */
    public void setTableValues(BMibListTable v) { set(tableValues, v, null); }

//-------------------------------------------------------------------------
// Property "enumRange"
//-------------------------------------------------------------------------

    /**
     * Slot for the {@code enumRange} property.
     * @see #getEnumRange
     * @see #setEnumRange
     */
    public static final Property enumRange = newProperty(0, BEnumRange.NULL, null);

    /**
     * Get the {@code enumRange} property.
     * @see #enumRange
     */
    public BEnumRange getEnumRange() { return (BEnumRange)get(enumRange); }

    /**
     * Set the {@code enumRange} property.
     * @see #enumRange
     */
    public void setEnumRange(BEnumRange v) { set(enumRange, v, null); }

//-------------------------------------------------------------------------
// Property "constraint"
//-------------------------------------------------------------------------

    /**
     * Slot for the {@code constraint} property.
     * @see #getConstraint
     * @see #setConstraint
     */
    public static final Property constraint = newProperty(0, BFacets.DEFAULT, null);

    /**
     * Get the {@code constraint} property.
     * @see #constraint
     */
    public BFacets getConstraint() { return (BFacets)get(constraint); }

    /**
     * Set the {@code constraint} property.
     * @see #constraint
     */
    public void setConstraint(BFacets v) { set(constraint, v, null); }

//-------------------------------------------------------------------------
// Type
//-------------------------------------------------------------------------

    @Override
    public Type getType() { return TYPE; }
    public static final Type TYPE = Sys.loadType(BMibListEntry.class);

    /* ------------------------------------------------------------
     *  Constructors
     * ------------------------------------------------------------ */

    public BMibListEntry()
    {
    }
    
    
    public BMibListEntry(String entryName, String oid, String syntax, String displayHint, 
            BSnmpVariableTypeEnum variableType, BSnmpAccessEnum access, String status, 
            String desc, BSnmpMibEntryTypeEnum elementType)
    {
        if(entryName != null) setEntryName(entryName);
        if(oid != null) setOid(oid);
        if(syntax != null) setObjectSyntax(syntax);
        if(displayHint != null)
        {
            if(displayHint.startsWith("\"") && displayHint.endsWith("\""))
            {
                displayHint = displayHint.substring(1,displayHint.length()-1);
            }
            setDisplayHint(displayHint);
        }
        if(variableType != null) setVariableType(variableType);
        if(access != null) setAccess(access);
        if(status != null) setStatus(status);
        if(desc != null) setDesc(desc);
        if(elementType != null) setElementType(elementType);
    }

    public BMibListEntry(BMibListEntry entry)
    {
        
        copyFrom(entry);
    }


    @Override
    public String toString(Context context)
    {
        return getDesc();
    }
    
    
    public String toDebugString()
    {
        return toString(null);
    }
    
    public String toDisplayString()
    {
        return "name           " + getEntryName() + "\n"
        + "oid           " + getOid() + "\n"
        + "type          " + getObjectSyntax() + "\n"
        + "access        " + getAccess().getTag() + "\n"
        + "status        " + getStatus() + "\n"
        + "elementType   " + getElementType() + "\n" 
        + "description   " + getDesc();
    }
    
    public void addChild(BMibListEntry child)
    {
        getTableValues().addEntry(child);
    }
    
    public void clearChildren()
    {
        getTableValues().clearEntries();
    }
    
    public boolean hasChildren()
    {
        return getTableValues().getPointList().length > 0;
    }
    
    public BMibListEntry[] getChildren()
    {
        return getTableValues().getPointList();
    }
    
    public boolean hasEnumRange()
    {
        return !getEnumRange().equals(BEnumRange.NULL);
    }
}

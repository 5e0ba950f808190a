package com.tridium.nSnmp.datatypes;

import javax.baja.sys.BStruct;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Helper Struct used to store/save/transfer MIB parameters
 *
 */

public class BCreateMibParameters extends BStruct
{
    /*-
    class BCreateMibParameters
    {
        properties
        {
            enterprise:int = 0
            fileName:String = ""
            version:BSnmpVersions = BSnmpVersions.v1
        }
    }
    -*/

    /*
This is a generated file - DO NOT EDIT!

Use the build-generated launch scripts or
the 'baja make' command to refresh these.
*/

//-------------------------------------------------------------------------
// Property "enterprise"
//-------------------------------------------------------------------------

    /**
     * Slot for the {@code enterprise} property.
     * @see #getEnterprise
     * @see #setEnterprise
     */
    public static final Property enterprise = newProperty(0, 0, null);

    /**
     * Get the {@code enterprise} property.
     * @see #enterprise
     */
    public int getEnterprise() { return getInt(enterprise); }

    /**
     * Set the {@code enterprise} property.
     * @see #enterprise
     */
    public void setEnterprise(int v) { setInt(enterprise, v, null); }

//-------------------------------------------------------------------------
// Property "fileName"
//-------------------------------------------------------------------------

    /**
     * Slot for the {@code fileName} property.
     * @see #getFileName
     * @see #setFileName
     */
    public static final Property fileName = newProperty(0, "", null);

    /**
     * Get the {@code fileName} property.
     * @see #fileName
     */
    public String getFileName() { return getString(fileName); }

    /**
     * Set the {@code fileName} property.
     * @see #fileName
     */
    public void setFileName(String v) { setString(fileName, v, null); }

//-------------------------------------------------------------------------
// Property "version"
//-------------------------------------------------------------------------

    /**
     * Slot for the {@code version} property.
     * @see #getVersion
     * @see #setVersion
     */
    public static final Property version = newProperty(0, BSnmpVersions.v1, null);

    /**
     * Get the {@code version} property.
     * @see #version
     */
    public BSnmpVersions getVersion() { return (BSnmpVersions)get(version); }

    /**
     * Set the {@code version} property.
     * @see #version
     */
    public void setVersion(BSnmpVersions v) { set(version, v, null); }

//-------------------------------------------------------------------------
// Type
//-------------------------------------------------------------------------

    @Override
    public Type getType() { return TYPE; }
    public static final Type TYPE = Sys.loadType(BCreateMibParameters.class);
}

package com.tridium.ace.datatypes;

import javax.baja.naming.BOrd;
import javax.baja.nre.annotations.NiagaraProperties;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BStruct;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 *
 * BAceWriteFileParams is the {@link javax.baja.sys.BStruct}
 * that holds the parameters for writing a file to a device.
 */
@NiagaraType
@NiagaraProperties({
    // An empty file name is the default; nothing in this struct rejects an empty name before the
    // write.
    @NiagaraProperty(
        name = "fileNameInDevice",
        type = "String",
        defaultValue = "\"\""
    ),
    @NiagaraProperty(
        name = "fileToWrite",
        type = "BOrd",
        defaultValue = "BOrd.DEFAULT"
    )
})
public class BAceWriteFileParams extends BStruct 
{
    /**
     * Slot for the {@code fileNameInDevice} property.
     * Name of the file in the device.
     */
    public static final Property fileNameInDevice = newProperty(0, "", null);

    // Gives the name the file will have on the device, which can differ from the source file's own
    // name.
    public String getFileNameInDevice() { return getString(fileNameInDevice); }
    
    public void setFileNameInDevice(String v) { setString(fileNameInDevice, v, null); }
    
    
    /**
     * Slot for the {@code fileToWrite} property.
     * Ord of the file to write.
     */
    public static final Property fileToWrite = newProperty(0, BOrd.DEFAULT, null);

    // Gives the ord of the local file whose contents are sent to the device.
    public BOrd getFileToWrite() { return (BOrd)get(fileToWrite); }
    
    public void setFileToWrite(BOrd v) { set(fileToWrite, v, null); }

    ////////////////////////////////////////////////////////////////
    // Type 
    ////////////////////////////////////////////////////////////////

//@ Generated
    public Type getType() { return TYPE; }
    /** Generated */
    public static final Type TYPE = Sys.loadType(BAceWriteFileParams.class);
//@ Generated
}

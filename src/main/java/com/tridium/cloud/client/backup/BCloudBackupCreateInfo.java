package com.tridium.cloud.client.backup;

import javax.baja.nre.annotations.NiagaraProperties;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BString;
import javax.baja.sys.BStruct;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * This Class is used to pass arguments to the backup service to create a backup.
 *
 */
@NiagaraType
@NiagaraProperties({
        // Both properties default to BString.DEFAULT, so an instance built with the no-argument
        // constructor carries default strings rather than nulls.
        @NiagaraProperty(
                name = "backupNotes",
                type = "baja:String",
                defaultValue = "BString.DEFAULT"
        ),
        @NiagaraProperty(
                name = "retentionPolicy",
                type = "baja:String",
                defaultValue = "BString.DEFAULT"
        )
})
public class BCloudBackupCreateInfo
        extends BStruct
{

    // No-argument constructor required so the type system can instantiate and decode this struct;
    // properties keep their defaults.
    public BCloudBackupCreateInfo()
    {
    }

    // Values are stored through the property setters, so they land in the slots that encoding and
    // the getters read.
    public BCloudBackupCreateInfo(String backupNotes, String retentionPolicy)
    {
        // The order of these two setters carries no dependency; each writes its own slot.
        setBackupNotes(backupNotes);
        setRetentionPolicy(retentionPolicy);
    }

    /*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

    ////////////////////////////////////////////////////////////////
// Property "backupNotes"
////////////////////////////////////////////////////////////////

    /**
     * Slot for the {@code backupNotes} property.
     * @see #getBackupNotes
     * @see #setBackupNotes
     */
    public static final Property backupNotes = newProperty(0, BString.DEFAULT, null);

    /**
     * Get the {@code backupNotes} property.
     * @see #backupNotes
     */
    public String getBackupNotes() { return getString(backupNotes); }

    /**
     * Set the {@code backupNotes} property.
     * @see #backupNotes
     */
    public void setBackupNotes(String v) { setString(backupNotes, v, null); }

    ////////////////////////////////////////////////////////////////
// Property "retentionPolicy"
////////////////////////////////////////////////////////////////

    /**
     * Slot for the {@code retentionPolicy} property.
     * @see #getRetentionPolicy
     * @see #setRetentionPolicy
     */
    public static final Property retentionPolicy = newProperty(0, BString.DEFAULT, null);

    /**
     * Get the {@code retentionPolicy} property.
     * @see #retentionPolicy
     */
    public String getRetentionPolicy() { return getString(retentionPolicy); }

    /**
     * Set the {@code retentionPolicy} property.
     * @see #retentionPolicy
     */
    public void setRetentionPolicy(String v) { setString(retentionPolicy, v, null); }

    //endregion Property "retentionPolicy"

//region Type

    @Override
    public Type getType() { return TYPE; }

    // TYPE must be loaded from this class so getType matches the declared NiagaraType
    // registration.
    public static final Type TYPE = Sys.loadType(BCloudBackupCreateInfo.class);

    /*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

    public static final BCloudBackupCreateInfo DEFAULT = new BCloudBackupCreateInfo("", "");

}

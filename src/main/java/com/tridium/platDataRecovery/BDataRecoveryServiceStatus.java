/*
 * Defines a frozen enumeration of nine service states, ordinals 0 through 8, each held as a
 * singleton instance. The make factories resolve an ordinal or a tag to one of these instances
 * through the enum's range, and DEFAULT points at unknown.
 */
package com.tridium.platDataRecovery;

import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Describes what the DataRecoveryService is currently doing
 */
public final class BDataRecoveryServiceStatus extends BFrozenEnum {

    /**
     * Ordinals run consecutively from 0. A new state needs the next number plus a matching
     * instance below, because make looks values up by these ordinals.
     */
    public static final int UNKNOWN = 0;
    public static final int STARTING = 1;
    public static final int CONFIGURING = 2;
    public static final int REPLAYING = 3;
    public static final int READY = 4;
    public static final int SAVING = 5;
    public static final int STOPPING = 6;
    public static final int STOPPED = 7;
    public static final int FAULT = 8;

    /**
     * Each instance is built with its matching int constant, and the constructor is private, so
     * these are the only instances that can exist.
     */
    public static final BDataRecoveryServiceStatus unknown = new BDataRecoveryServiceStatus(UNKNOWN);
    public static final BDataRecoveryServiceStatus starting = new BDataRecoveryServiceStatus(STARTING);
    public static final BDataRecoveryServiceStatus configuring = new BDataRecoveryServiceStatus(CONFIGURING);
    public static final BDataRecoveryServiceStatus replaying = new BDataRecoveryServiceStatus(REPLAYING);
    public static final BDataRecoveryServiceStatus ready = new BDataRecoveryServiceStatus(READY);
    public static final BDataRecoveryServiceStatus saving = new BDataRecoveryServiceStatus(SAVING);
    public static final BDataRecoveryServiceStatus stopping = new BDataRecoveryServiceStatus(STOPPING);
    public static final BDataRecoveryServiceStatus stopped = new BDataRecoveryServiceStatus(STOPPED);
    public static final BDataRecoveryServiceStatus fault = new BDataRecoveryServiceStatus(FAULT);

    /**
     * Get the Type.
     */
    public Type getType() { return TYPE; }
    public static final Type TYPE = Sys.loadType(BDataRecoveryServiceStatus.class);

    /**
     * Factory method with ordinal.
     */
    public static BDataRecoveryServiceStatus make(int ordinal)
    {
        // unknown serves only as a handle to the shared range for the lookup, and the result is
        // cast back to this class.
        return (BDataRecoveryServiceStatus)unknown.getRange().get(ordinal, false);
    }

    /**
     * Factory method with tag.
     */
    public static BDataRecoveryServiceStatus make(String tag)
    {
        return (BDataRecoveryServiceStatus)unknown.getRange().get(tag);
    }

    /**
     * Private constructor.
     */
    private BDataRecoveryServiceStatus(int ordinal)
    {
        super(ordinal);
    }

    public static final BDataRecoveryServiceStatus DEFAULT = unknown;
}

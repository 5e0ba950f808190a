/*
 * Defines the fixed set of ACE message kinds as a Niagara frozen enum, each tied to an integer
 * ordinal. The annotation's range declares the tags. The int constants repeat the same ordinals
 * for switch statements and comparisons, and the static instances are built from those constants,
 * so all three must stay in step when a kind is added. Callers turn a wire ordinal or a tag back
 * into the shared instance through the make methods, which read the range held by Unknown.
 */
package com.tridium.ace.enums;

import javax.baja.nre.annotations.NiagaraEnum;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.nre.annotations.Range;
import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * ACE message types
 */
@NiagaraType
@NiagaraEnum (
        range = {
                @Range("Unknown"), // 0
                @Range("Read"),
                @Range("Write"),
                @Range("CovReg"),
                @Range("Cov"),
                @Range("FileTransInit"),
                @Range("FileWrite"),
                @Range("Invoke"),
                @Range("ComponentReq"),
                @Range("LinkReq"),
                @Range("FileRead"),
                @Range("ComponentQuery"),
                @Range(ordinal = 20, value = "Spy"),
                @Range(ordinal = 61, value = "HeartBeat"),
                @Range("Discover"),
                @Range("Debug")
        },//end of type defs
        defaultValue = "Unknown"
)
public final class BAceMessageTypeEnum
        extends BFrozenEnum
{
    // Ordinals 0 to 11 run in order, matching the unnumbered range entries that follow Unknown.
    // Each int constant must equal its range ordinal, or the instance built from it below would
    // carry the wrong tag.
    public static final int UNKNOWN = 0;
    public static final int READ = 1;
    public static final int WRITE = 2;
    public static final int COV_REG = 3;
    public static final int COV = 4;
    public static final int FILE_TRANS_INIT = 5;
    public static final int FILE_WRITE = 6;
    public static final int INVOKE = 7;
    public static final int COMPONENT_REQ = 8;
    public static final int LINK_REQ = 9;
    public static final int FILE_READ = 10;
    public static final int COMPONENT_QUERY = 11;
    // Explicit ordinals leave gaps, so 12 to 19 and 21 to 60 have no entry. An entry after an
    // explicit ordinal takes the next number: HeartBeat at 61 is followed by Discover at 62 and
    // Debug at 63.
    public static final int SPY = 20;
    public static final int HEART_BEAT = 61;
    public static final int DISCOVER = 62;
    public static final int DEBUG = 63;


    ///////////////////////////////////////////////////////////////
// Definitions
///////////////////////////////////////////////////////////////
    public static final BAceMessageTypeEnum Unknown = new BAceMessageTypeEnum(UNKNOWN);
    public static final BAceMessageTypeEnum Read = new BAceMessageTypeEnum(READ);
    public static final BAceMessageTypeEnum Write = new BAceMessageTypeEnum(WRITE);
    public static final BAceMessageTypeEnum CovReg = new BAceMessageTypeEnum(COV_REG);
    public static final BAceMessageTypeEnum Cov = new BAceMessageTypeEnum(COV);
    public static final BAceMessageTypeEnum FileTransInit = new BAceMessageTypeEnum(FILE_TRANS_INIT);
    public static final BAceMessageTypeEnum FileWrite = new BAceMessageTypeEnum(FILE_WRITE);
    public static final BAceMessageTypeEnum Invoke = new BAceMessageTypeEnum(INVOKE);
    public static final BAceMessageTypeEnum ComponentReq = new BAceMessageTypeEnum(COMPONENT_REQ);
    public static final BAceMessageTypeEnum LinkReq = new BAceMessageTypeEnum(LINK_REQ);
    public static final BAceMessageTypeEnum FileRead = new BAceMessageTypeEnum(FILE_READ);
    public static final BAceMessageTypeEnum ComponentQuery = new BAceMessageTypeEnum(COMPONENT_QUERY);
    public static final BAceMessageTypeEnum Spy = new BAceMessageTypeEnum(SPY);
    public static final BAceMessageTypeEnum HeartBeat = new BAceMessageTypeEnum(HEART_BEAT);
    public static final BAceMessageTypeEnum Discover = new BAceMessageTypeEnum(DISCOVER);
    public static final BAceMessageTypeEnum Debug = new BAceMessageTypeEnum(DEBUG);

    // Any instance can serve for the lookup because the range belongs to the whole type. Unknown
    // is simply the handle used here, and the result is cast back to this class.
    public static BAceMessageTypeEnum make(int ordinal) {
        return (BAceMessageTypeEnum) Unknown.getRange().get(ordinal, false);
    }

    @SuppressWarnings ("unused")
    public static BAceMessageTypeEnum make(String tag)
    {
        // Looks up by tag text such as "HeartBeat", which must match the spelling in the range
        // annotation.
        return (BAceMessageTypeEnum)Unknown.getRange().get(tag);
    }

    private BAceMessageTypeEnum(int ordinal) { super(ordinal); }

    ///////////////////////////////////////////////////////////////
// Type
///////////////////////////////////////////////////////////////

    public static final BAceMessageTypeEnum DEFAULT = Unknown;

    @Override
    public Type getType() { return TYPE; }

    // Sys.loadType binds this class to its Niagara Type, and getType hands that one shared Type
    // back for every instance.
    public static final Type TYPE = Sys.loadType(BAceMessageTypeEnum.class);
}

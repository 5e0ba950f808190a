/*
 * Lists the three changes a request can make, which are add, delete and rename, as a Niagara
 * frozen enum with ordinals 0 to 2 and add as the default. Instances come from the make methods or
 * the static constants, and the is methods let callers branch on the action.
 */
package com.tridium.ace.enums;

import javax.baja.nre.annotations.NiagaraEnum;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.nre.annotations.Range;
import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Add, delete, or rename action type of a request
 */
@NiagaraType
@NiagaraEnum (
        range = {
                @Range("add"),
                @Range("delete"),
                @Range("rename")
        },
        defaultValue = "add"
)
public final class BAceReqActionTypeEnum
        extends BFrozenEnum
{
    public static final int ADD = 0;
    public static final int DELETE = 1;
    public static final int RENAME = 2;

    ///////////////////////////////////////////////////////////////
// Definitions
///////////////////////////////////////////////////////////////
    public static final BAceReqActionTypeEnum add = new BAceReqActionTypeEnum(ADD);
    public static final BAceReqActionTypeEnum delete = new BAceReqActionTypeEnum(DELETE);
    public static final BAceReqActionTypeEnum rename = new BAceReqActionTypeEnum(RENAME);

    // Resolves through the range held by add; the range has no entry for an ordinal outside 0 to
    // 2.
    public static BAceReqActionTypeEnum make(int ordinal) {
        return (BAceReqActionTypeEnum) add.getRange().get(ordinal, false);
    }

    @SuppressWarnings ("unused")
    public static BAceReqActionTypeEnum make(String tag)
    {
        return (BAceReqActionTypeEnum)add.getRange().get(tag);
    }

    private BAceReqActionTypeEnum(int ordinal) { super(ordinal); }

    ///////////////////////////////////////////////////////////////
    // Type
    ///////////////////////////////////////////////////////////////

    public static final BAceReqActionTypeEnum DEFAULT = add;

    @Override
    public Type getType() { return TYPE; }

    public static final Type TYPE = Sys.loadType(BAceReqActionTypeEnum.class);

    public boolean isAdd() {
        // Comparing by identity works because the private constructor is called only for the three
        // static constants, so no other instance of this class is created here.
        return this == add;
    }

    public boolean isDelete() {
        return this == delete;
    }

    public boolean isRename() {
        return this == rename;
    }
}

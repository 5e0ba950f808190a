/*
 * Names the kinds and attributes an ACE slot can carry, as a Niagara frozen enum with ordinals 0
 * to 32 and no gaps. The range holds kinds such as input, output, config, readonly and action
 * alongside entries like unit, radix, precision, min, max and hidden. The annotation range, the
 * int constants and the static instances must agree one to one. The predicates at the end group
 * instances for callers that branch on slot kind.
 */
package com.tridium.ace.enums;

import javax.baja.nre.annotations.NiagaraEnum;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.nre.annotations.Range;
import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * ACE slot types
 */
@NiagaraType
@NiagaraEnum (
        range = {
                @Range("unknown"), // 0
                @Range("input"),
                @Range("output"),
                @Range("config"),
                @Range("readonly"),
                @Range("extAction"),
                @Range("action"),
                @Range("event"),
                @Range("operator"),
                @Range("noAudit"),
                @Range("unit"),
                @Range("trueText"),
                @Range("falseText"),
                @Range("summary"),
                @Range("showSeparators"),
                @Range("radix"),
                @Range("precision"),
                @Range("multiLine"),
                @Range("min"),
                @Range("max"),
                @Range("hidden"),
                @Range("fieldWidth"),
                @Range("fieldEditor"),
                @Range("confirmRequired"),
                @Range("allowNull"),
                @Range("enumList"),
                @Range("defaultOnClone"),
                @Range("enumRange"),
                @Range("defaultParam"),
                @Range("showMilliseconds"),
                @Range("noProxy"),
                @Range("niagaraType"),
                @Range("niagaraAgent"),
        },//end of type defs
        defaultValue = "unknown"
)
public final class BAceSlotTypeEnum
        extends BFrozenEnum
{
    // Each constant equals the position of its tag in the range above, counting from unknown at 0.
    // Inserting a tag anywhere but the end shifts every later ordinal, and these constants would
    // then need renumbering to match.
    public static final int UNKNOWN = 0;
    public static final int INPUT = 1;
    public static final int OUTPUT = 2;
    public static final int CONFIG = 3;
    public static final int READONLY = 4;
    public static final int EXT_ACTION = 5;
    public static final int ACTION = 6;
    public static final int EVENT = 7;
    public static final int OPERATOR = 8;
    public static final int NO_AUDIT = 9;
    public static final int UNIT = 10;
    public static final int TRUE_TEXT = 11;
    public static final int FALSE_TEXT = 12;
    public static final int SUMMARY = 13;
    public static final int SHOW_SEPARATORS = 14;
    public static final int RADIX = 15;
    public static final int PRECISION = 16;
    public static final int MULTI_LINE = 17;
    public static final int MIN = 18;
    public static final int MAX = 19;
    public static final int HIDDEN = 20;
    public static final int FIELD_WIDTH = 21;
    public static final int FIELD_EDITOR = 22;
    public static final int CONFIRM_REQUIRED = 23;
    public static final int ALLOW_NULL = 24;
    public static final int ENUM_LIST = 25;
    public static final int DEFAULT_ON_CLONE = 26;
    public static final int ENUM_RANGE = 27;
    public static final int DEFAULT_PARAM = 28;
    public static final int SHOW_MILLISECONDS = 29;
    public static final int NO_PROXY = 30;
    // The last two entries end the range at 32. The annotation array keeps a trailing comma after
    // niagaraAgent, which Java accepts in array initializers.
    public static final int NIAGARA_TYPE = 31;
    public static final int NIAGARA_AGENT = 32;

    ///////////////////////////////////////////////////////////////
// Definitions
///////////////////////////////////////////////////////////////
    public static final BAceSlotTypeEnum unknown = new BAceSlotTypeEnum(UNKNOWN);
    public static final BAceSlotTypeEnum input = new BAceSlotTypeEnum(INPUT);
    public static final BAceSlotTypeEnum output = new BAceSlotTypeEnum(OUTPUT);
    public static final BAceSlotTypeEnum config = new BAceSlotTypeEnum(CONFIG);
    public static final BAceSlotTypeEnum readonly = new BAceSlotTypeEnum(READONLY);
    public static final BAceSlotTypeEnum extAction = new BAceSlotTypeEnum(EXT_ACTION);
    public static final BAceSlotTypeEnum action = new BAceSlotTypeEnum(ACTION);
    public static final BAceSlotTypeEnum event = new BAceSlotTypeEnum(EVENT);
    public static final BAceSlotTypeEnum operator = new BAceSlotTypeEnum(OPERATOR);
    public static final BAceSlotTypeEnum noAudit = new BAceSlotTypeEnum(NO_AUDIT);
    public static final BAceSlotTypeEnum unit = new BAceSlotTypeEnum(UNIT);
    public static final BAceSlotTypeEnum trueText = new BAceSlotTypeEnum(TRUE_TEXT);
    public static final BAceSlotTypeEnum falseText = new BAceSlotTypeEnum(FALSE_TEXT);
    public static final BAceSlotTypeEnum summary = new BAceSlotTypeEnum(SUMMARY);
    public static final BAceSlotTypeEnum showSeparators = new BAceSlotTypeEnum(SHOW_SEPARATORS);
    public static final BAceSlotTypeEnum radix = new BAceSlotTypeEnum(RADIX);
    public static final BAceSlotTypeEnum precision = new BAceSlotTypeEnum(PRECISION);
    public static final BAceSlotTypeEnum multiLine = new BAceSlotTypeEnum(MULTI_LINE);
    public static final BAceSlotTypeEnum min = new BAceSlotTypeEnum(MIN);
    public static final BAceSlotTypeEnum max = new BAceSlotTypeEnum(MAX);
    public static final BAceSlotTypeEnum hidden = new BAceSlotTypeEnum(HIDDEN);
    public static final BAceSlotTypeEnum fieldWidth = new BAceSlotTypeEnum(FIELD_WIDTH);
    public static final BAceSlotTypeEnum fieldEditor = new BAceSlotTypeEnum(FIELD_EDITOR);
    public static final BAceSlotTypeEnum confirmRequired = new BAceSlotTypeEnum(CONFIRM_REQUIRED);
    public static final BAceSlotTypeEnum allowNull = new BAceSlotTypeEnum(ALLOW_NULL);
    public static final BAceSlotTypeEnum enumList = new BAceSlotTypeEnum(ENUM_LIST);
    public static final BAceSlotTypeEnum defaultOnClone = new BAceSlotTypeEnum(DEFAULT_ON_CLONE);
    public static final BAceSlotTypeEnum enumRange = new BAceSlotTypeEnum(ENUM_RANGE);
    public static final BAceSlotTypeEnum defaultParam = new BAceSlotTypeEnum(DEFAULT_PARAM);
    public static final BAceSlotTypeEnum showMilliseconds = new BAceSlotTypeEnum(SHOW_MILLISECONDS);
    public static final BAceSlotTypeEnum noProxy = new BAceSlotTypeEnum(NO_PROXY);
    public static final BAceSlotTypeEnum niagaraType = new BAceSlotTypeEnum(NIAGARA_TYPE);
    public static final BAceSlotTypeEnum niagaraAgent = new BAceSlotTypeEnum(NIAGARA_AGENT);

    // Looks up through the range held by unknown, which is also DEFAULT; ordinals above 32 have no
    // entry in that range.
    public static BAceSlotTypeEnum make(int ordinal) {
        return (BAceSlotTypeEnum) unknown.getRange().get(ordinal, false);
    }

    @SuppressWarnings ("unused")
    public static BAceSlotTypeEnum make(String tag)
    {
        // Tag text must match the range spelling, for example "extAction" or "showMilliseconds".
        return (BAceSlotTypeEnum)unknown.getRange().get(tag);
    }

    private BAceSlotTypeEnum(int ordinal) { super(ordinal); }

    ///////////////////////////////////////////////////////////////
// Type
///////////////////////////////////////////////////////////////

    public static final BAceSlotTypeEnum DEFAULT = unknown;

    @Override
    public Type getType() { return TYPE; }

    // Sys.loadType binds this class to its Niagara Type, and getType returns it for every
    // instance.
    public static final Type TYPE = Sys.loadType(BAceSlotTypeEnum.class);

    public boolean isIoPoint() {
        // True for input and output only; config and readonly slots do not count as IO points
        // under this test.
        return this == input || this == output;
    }

    public boolean isInput() {
        return this == input;
    }

    public boolean isReadonly() {
        return this == readonly;
    }

    public boolean isAction() {
        // Counts both action kinds, so extAction at ordinal 5 is treated as an action just like
        // action at 6.
        return this == extAction || this == action;
    }

    public boolean isConfig() {
        // Matches config alone; readonly is a separate constant with its own test, so one instance
        // never passes both.
        return this == config;
    }
}

/*
 * Enumerates the primitive value kinds that ACE data can carry as a Niagara frozen enum, and
 * translates between them and the type names used in JSON. fromJsonName maps a JSON name such as
 * "short" to an instance and falls back to the enum's own tags. getJsonName goes the other way,
 * from a tag such as "u16" back to its JSON name. Both rely on private maps that are built on each
 * call. The predicate methods group the instances into families (floating point, integer, boolean,
 * status and so on) by identity or by ordinal range, so callers can branch on the kind of value
 * without listing instances.
 */
package com.tridium.ace.enums;

import java.util.AbstractMap.SimpleEntry;
import java.util.Collections;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.baja.nre.annotations.NiagaraEnum;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.nre.annotations.Range;
import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * ACE primitive data types
 */
@NiagaraType
@NiagaraEnum (
        range = {
                @Range("nullPrim"), // 0
                @Range("bool"),
                @Range("u8"),
                @Range("u16"),
                @Range("s32"),
                @Range("s64"),
                @Range("f32"),
                @Range("f64"),
                @Range("statusBool"),
                @Range("statusInt"),
                @Range("statusFloat"),
                @Range("statusDouble"),
                @Range("byteArray"),
                @Range("string")
        },//end of type defs
        defaultValue = "s32"
)
public final class BAcePrimitiveTypeEnum
        extends BFrozenEnum
{
    // Ordinals 0 to 13 follow the range order with no gaps. isStatusOrd depends on the four status
    // kinds sitting together at 8 to 11, so a new kind belongs after string.
    public static final int NULL_PRIM = 0;
    public static final int BOOL = 1;
    public static final int U_8 = 2;
    public static final int U_16 = 3;
    public static final int S_32 = 4;
    public static final int S_64 = 5;
    public static final int F_32 = 6;
    public static final int F_64 = 7;
    public static final int STATUS_BOOL = 8;
    public static final int STATUS_INT = 9;
    public static final int STATUS_FLOAT = 10;
    public static final int STATUS_DOUBLE = 11;
    public static final int BYTE_ARRAY = 12;
    public static final int STRING = 13;

    ///////////////////////////////////////////////////////////////
// Definitions
///////////////////////////////////////////////////////////////
    public static final BAcePrimitiveTypeEnum nullPrim = new BAcePrimitiveTypeEnum(NULL_PRIM);
    public static final BAcePrimitiveTypeEnum bool = new BAcePrimitiveTypeEnum(BOOL);
    public static final BAcePrimitiveTypeEnum u8 = new BAcePrimitiveTypeEnum(U_8);
    public static final BAcePrimitiveTypeEnum u16 = new BAcePrimitiveTypeEnum(U_16);
    public static final BAcePrimitiveTypeEnum s32 = new BAcePrimitiveTypeEnum(S_32);
    public static final BAcePrimitiveTypeEnum s64 = new BAcePrimitiveTypeEnum(S_64);
    public static final BAcePrimitiveTypeEnum f32 = new BAcePrimitiveTypeEnum(F_32);
    public static final BAcePrimitiveTypeEnum f64 = new BAcePrimitiveTypeEnum(F_64);
    public static final BAcePrimitiveTypeEnum statusBool = new BAcePrimitiveTypeEnum(STATUS_BOOL);
    public static final BAcePrimitiveTypeEnum statusInt = new BAcePrimitiveTypeEnum(STATUS_INT);
    public static final BAcePrimitiveTypeEnum statusFloat = new BAcePrimitiveTypeEnum(STATUS_FLOAT);
    public static final BAcePrimitiveTypeEnum statusDouble = new BAcePrimitiveTypeEnum(STATUS_DOUBLE);
    public static final BAcePrimitiveTypeEnum byteArray = new BAcePrimitiveTypeEnum(BYTE_ARRAY);
    public static final BAcePrimitiveTypeEnum string = new BAcePrimitiveTypeEnum(STRING);

    // Resolves a raw ordinal through the range shared by every instance; nullPrim only serves as
    // the handle for that range, even though DEFAULT is s32.
    public static BAcePrimitiveTypeEnum make(int ordinal) {
        return (BAcePrimitiveTypeEnum) nullPrim.getRange().get(ordinal, false);
    }

    @SuppressWarnings ("unused")
    public static BAcePrimitiveTypeEnum make(String tag)
    {
        return (BAcePrimitiveTypeEnum)nullPrim.getRange().get(tag);
    }

    private BAcePrimitiveTypeEnum(int ordinal) { super(ordinal); }

    ///////////////////////////////////////////////////////////////
// Type
///////////////////////////////////////////////////////////////

    public static final BAcePrimitiveTypeEnum DEFAULT = s32;

    @Override
    public Type getType() { return TYPE; }

    public static final Type TYPE = Sys.loadType(BAcePrimitiveTypeEnum.class);

    /**
     * Convert an ACE primitive type from json to a niagara primitive type
     * @param tag The json type to convert
     * @return  Resulting type
     */
    @SuppressWarnings ("unused")
    public static BAcePrimitiveTypeEnum fromJsonName(String tag)
    {
        // Make sure the value is in the map
        if(!mapJsonToPrimitive().containsKey(tag))
        {
            // A tag missing from the JSON map falls back to the enum's own tag lookup. This way
            // Niagara tags such as "u8" or "byteArray" are accepted as well as JSON names like
            // "byte" or "buf".
            return (BAcePrimitiveTypeEnum) nullPrim.getRange().get(tag);
        }
        else
        {
            // Get the type from the map
            return mapJsonToPrimitive().get(tag);
        }
    }

    /**
     * Map to convert from json data type to niagara data type
     * @return  The map that was created and filled
     */
    private static Map<String, BAcePrimitiveTypeEnum> mapJsonToPrimitive()
    {
        // Keys are JSON type names and must stay distinct, since Collectors.toMap throws on a
        // duplicate key. Some names are the same in JSON and in the enum, such as "bool", "string"
        // and the four status names. Others differ, for example "short" maps to u16 and "buf" to
        // byteArray. A fresh unmodifiable map is built on every call.
        return Collections.unmodifiableMap(
                Stream.of(
                        new SimpleEntry<>("void",         nullPrim),
                        new SimpleEntry<>("bool",         bool),
                        new SimpleEntry<>("byte",         u8),
                        new SimpleEntry<>("short",        u16),
                        new SimpleEntry<>("int",          s32),
                        new SimpleEntry<>("long",         s64),
                        new SimpleEntry<>("float",        f32),
                        new SimpleEntry<>("double",       f64),
                        new SimpleEntry<>("buf",          byteArray),
                        new SimpleEntry<>("statusBool",   statusBool),
                        new SimpleEntry<>("statusInt",    statusInt),
                        new SimpleEntry<>("statusFloat",  statusFloat),
                        new SimpleEntry<>("statusDouble", statusDouble),
                        new SimpleEntry<>("string",       string))
                        .collect(Collectors.toMap(e -> e.getKey(), e -> e.getValue())));
    }

    /**
     * Get the json primitive type name for a niagara type name (backwards from above)
     */
    public static String getJsonName(String typeName)
    {
        // Takes an enum tag, not an instance: "u16" gives "short" and "byteArray" gives "buf". A
        // name absent from the map, including a JSON name such as "short", gets null back from
        // Map.get.
        return mapPrimitiveToJson().get(typeName);
    }

    /**
     * Map to convert from niagara data type to json data type
     * @return  The map that was created and filled
     */
    private static Map<String, String> mapPrimitiveToJson()
    {
        // Exact inverse of mapJsonToPrimitive, keyed by enum tag. An entry added to one map needs
        // its mirror in the other, or a value converted to JSON and back will not return the same
        // kind.
        return Collections.unmodifiableMap(
                Stream.of(
                        new SimpleEntry<>("nullPrim",     "void"),
                        new SimpleEntry<>("bool",         "bool"),
                        new SimpleEntry<>("u8",           "byte"),
                        new SimpleEntry<>("u16",          "short"),
                        new SimpleEntry<>("s32",          "int"),
                        new SimpleEntry<>("s64",          "long"),
                        new SimpleEntry<>("f32",          "float"),
                        new SimpleEntry<>("f64",          "double"),
                        new SimpleEntry<>("byteArray",    "buf"),
                        new SimpleEntry<>("statusBool",   "statusBool"),
                        new SimpleEntry<>("statusInt",    "statusInt"),
                        new SimpleEntry<>("statusFloat",  "statusFloat"),
                        new SimpleEntry<>("statusDouble", "statusDouble"),
                        new SimpleEntry<>("string",       "string"))
                        .collect(Collectors.toMap(e -> e.getKey(), e -> e.getValue())));
    }

    @Override
    public boolean isNull() {
        // Overrides the base null test so only the nullPrim kind counts as null; every other kind,
        // including the default s32, does not.
        return this == nullPrim;
    }

    public boolean isFloat() {
        // Covers both precisions, with and without status; isFloatOnly and isDouble split this set
        // into its 32-bit and 64-bit halves.
        return this == f32 || this == f64 || this == statusFloat || this == statusDouble;
    }

    public boolean isFloatOnly() {
        return this == f32 || this == statusFloat;
    }

    public boolean isDouble() {
        return this == f64 || this == statusDouble;
    }

    public boolean isBool() {
        return this == bool || this == statusBool;
    }

    public boolean isInt() {
        // Groups the u8, u16 and s32 kinds with statusInt; s64 is left out and is reported only by
        // isLong.
        return this == u8 || this == u16 || this == s32 || this == statusInt;
    }

    public boolean isByte() {
        // Only the plain u8 kind; bytes, shorts and longs have no status variant in this enum.
        return this == u8;
    }

    public boolean isShort() {
        return this == u16;
    }

    public boolean isLong() {
        return this == s64;
    }

    public boolean isByteArray() {
        return this == byteArray;
    }

    public boolean isString() {
        return this == string;
    }

    public boolean isStatus() {
        // Tests the ordinal rather than identity, so it shares the 8 to 11 bound with isStatusOrd.
        return isStatusOrd(getOrdinal());
    }

    public static boolean isStatusOrd(int id) {
        // Works on a raw ordinal before any instance is made: 9 (statusInt) gives true, while 7
        // (f64) and 12 (byteArray) give false.
        return id >= STATUS_BOOL && id <= STATUS_DOUBLE;
    }
}

/*
 * Wraps a single ACE primitive value: null, a boolean, a sized integer, a float or double, a
 * status-carrying variant, a byte array or a string. The BAcePrimitiveTypeEnum tag in primType
 * decides which payload field is meaningful. Factory methods and make() build instances from Java
 * or Baja values. toOutputStream and fromInputStream carry the value in a binary layout of a type
 * byte, an optional status byte and a payload, while encode/decode and
 * encodeToString/decodeFromString give the Baja serialised forms. equals, hashCode and toString
 * all branch on the same type tag.
 */
package com.tridium.ace.datatypes;

import com.tridium.ace.enums.BAcePrimitiveTypeEnum;
import com.tridium.ace.sys.AceException;
import com.tridium.driver.util.DrByteArrayUtil;
import com.tridium.ndriver.io.TypedInputStream;
import com.tridium.ndriver.io.TypedOutputStream;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.logging.Logger;

import javax.baja.nre.annotations.NiagaraType;
import javax.baja.status.BIStatusValue;
import javax.baja.status.BStatus;
import javax.baja.status.BStatusBoolean;
import javax.baja.status.BStatusEnum;
import javax.baja.status.BStatusNumeric;
import javax.baja.status.BStatusString;
import javax.baja.status.BStatusValue;
import javax.baja.sys.BBlob;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BDouble;
import javax.baja.sys.BDynamicEnum;
import javax.baja.sys.BEnumRange;
import javax.baja.sys.BFloat;
import javax.baja.sys.BIEnum;
import javax.baja.sys.BInteger;
import javax.baja.sys.BLong;
import javax.baja.sys.BObject;
import javax.baja.sys.BSimple;
import javax.baja.sys.BString;
import javax.baja.sys.BValue;
import javax.baja.sys.BajaRuntimeException;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.Lexicon;

/*
 * BAcePrimitive holds a single typed primitive ACE value, optionally with a status.
 */
@NiagaraType
public final class BAcePrimitive
  extends BSimple
{
  /**
   * Uses the enum's default type with a zero integer payload and BStatus.DEFAULT as its status.
   */
  public static final BAcePrimitive DEFAULT = new BAcePrimitive(BAcePrimitiveTypeEnum.DEFAULT, 0L);

  @Override
  public Type getType() { return TYPE; }
  /**
   * Registers the class with the Baja type system; getType above returns this instance.
   */
  public static final Type TYPE = Sys.loadType(BAcePrimitive.class);

  /**
   * Each constructor sets primType and exactly one payload field; the other payload fields keep
   * their Java defaults (false, 0, null).
   */
  private BAcePrimitive(BAcePrimitiveTypeEnum type, boolean value)
  {
    primType = type;
    bval = value;
  }

  private BAcePrimitive(BAcePrimitiveTypeEnum type, long value)
  {
    primType = type;
    ival = value;
  }
  
  private BAcePrimitive(BAcePrimitiveTypeEnum type, double value)
  {
    primType = type;
    fval = value;
  }
  
  private BAcePrimitive(BAcePrimitiveTypeEnum type, String value)
  {
    primType = type;
    sval = value;
  }
  
  private BAcePrimitive(BAcePrimitiveTypeEnum type, byte[] value)
  {
    primType = type;
    aval = value;
  }
  
  /**
   * Only these three constructors accept a status; every other instance keeps the BStatus.DEFAULT
   * field initialiser.
   */
  private BAcePrimitive(BAcePrimitiveTypeEnum type, BStatus stat, boolean value)
  {
    primType = type;
    status = stat;
    bval = value;
  }

  private BAcePrimitive(BAcePrimitiveTypeEnum type, BStatus stat, long value)
  {
    primType = type;
    status = stat;
    ival = value;
  }
  
  private BAcePrimitive(BAcePrimitiveTypeEnum type, BStatus stat, double value)
  {
    primType = type;
    status = stat;
    fval = value;
  }
  
  public static BAcePrimitive makeNull()
  {
    return new BAcePrimitive(BAcePrimitiveTypeEnum.nullPrim, 0L);
  }
  
  public static BAcePrimitive makeBoolean(boolean value)
  {
    return new BAcePrimitive(BAcePrimitiveTypeEnum.bool, value);
  }

  /**
   * The int is widened to long with no range check, so makeU8(300) stores 300, and toOutputStream
   * later casts it to int for the unsigned 8-bit write.
   */
  public static BAcePrimitive makeU8(int value)
  {
    return new BAcePrimitive(BAcePrimitiveTypeEnum.u8, (long)value);
  }
  
  public static BAcePrimitive makeU16(int value)
  {
    return new BAcePrimitive(BAcePrimitiveTypeEnum.u16, (long)value);
  }
  
  public static BAcePrimitive makeS32(int value)
  {
    return new BAcePrimitive(BAcePrimitiveTypeEnum.s32, (long)value);
  }
  
  public static BAcePrimitive makeS64(long value)
  {
    return new BAcePrimitive(BAcePrimitiveTypeEnum.s64, value);
  }
  
  /**
   * The float is widened into the double field; getFloat narrows it back, so a float survives the
   * round trip exactly.
   */
  public static BAcePrimitive makeF32(float value)
  {
      return new BAcePrimitive(BAcePrimitiveTypeEnum.f32, value);
  }
  
  public static BAcePrimitive makeF64(double value)
  {
    return new BAcePrimitive(BAcePrimitiveTypeEnum.f64, value);
  }
  
  public static BAcePrimitive makeStatusBool(BStatusBoolean value)
  {
    return new BAcePrimitive(BAcePrimitiveTypeEnum.statusBool, value.getStatus(), value.getValue());
  }
  
  public static BAcePrimitive makeStatusInt(BStatusNumeric value)
  {
    // The numeric value is cast to long, which truncates toward zero, so 3.9 becomes 3 and -3.9
    // becomes -3.
    return new BAcePrimitive(BAcePrimitiveTypeEnum.statusInt, value.getStatus(), (long)value.getValue());
  }
  
  public static BAcePrimitive makeStatusInt(BStatus s, long l)
  {
    return new BAcePrimitive(BAcePrimitiveTypeEnum.statusInt, s, l);
  }
  
  public static BAcePrimitive makeStatusFloat(BStatusNumeric value)
  {
    return new BAcePrimitive(BAcePrimitiveTypeEnum.statusFloat, value.getStatus(), value.getValue());
  }
  
  public static BAcePrimitive makeStatusDouble(BStatusNumeric value)
  {
    return new BAcePrimitive(BAcePrimitiveTypeEnum.statusDouble, value.getStatus(), value.getValue());
  }
  
  public static BAcePrimitive makeString(String value)
  {
    return new BAcePrimitive(BAcePrimitiveTypeEnum.string, value);
  }
  
  public static BAcePrimitive makeByteArray(byte[] value)
  {
    return new BAcePrimitive(BAcePrimitiveTypeEnum.byteArray, value);
  }
  
  @Override
  public boolean isNull()
  {
    // Delegates to the tag, so a makeNull() instance reports true whatever its zeroed payload
    // fields hold.
    return primType.isNull();
  }

  public boolean isBoolean()
  {
    return primType.isBool();
  }
  
  public boolean isInt()
  {
    return primType.isInt();
  }
  
  public boolean isLong()
  {
    return primType.isLong();
  }
  
  public boolean isFloat()
  {
    return primType.isFloat();
  }
  
  public boolean isByteArray()
  {
    return primType.isByteArray();
  }
  
  public boolean isStatus()
  {
    return primType.isStatus();
  }
  
  public boolean getBoolean()
    throws InvalidTypeException
  {
    if (!primType.isBool()) throw new InvalidTypeException
    (lex.getText("ace.invalidTypeException", new Object[] { "boolean" }));
    return bval;
  }

  public int getInt()
    throws InvalidTypeException
  {
    if (!primType.isInt()) throw new InvalidTypeException
    (lex.getText("ace.invalidTypeException", new Object[] { "integer"}));
    // Returns the low 32 bits of the stored long.
    return (int)ival;
  }

  public long getLong()
    throws InvalidTypeException
  {
    if (!primType.isLong()) throw new InvalidTypeException
    (lex.getText("ace.invalidTypeException", new Object[] { "long"}));
    return ival;
  }
  
  public float getFloat()
    throws InvalidTypeException
  {
    if (!primType.isFloat()) throw new InvalidTypeException
    (lex.getText("ace.invalidTypeException", new Object[] { "float"}));
    return (float)fval;
  }
  
  public double getDouble()
    throws InvalidTypeException
  {
    if (!primType.isDouble()) throw new InvalidTypeException
    (lex.getText("ace.invalidTypeException", new Object[] { "double"}));
    return fval;
  }
  
  public String getString()
    throws InvalidTypeException
  {
    // Byte array payloads are decoded as UTF-8 and then trimmed, so padding characters at or below
    // space, such as trailing zero bytes, are dropped from the result.
    if (primType.isByteArray())
      return (new String(aval, Charset.forName("UTF-8"))).trim();
    else if (primType.isString())
      return sval;
    throw new InvalidTypeException ("Type is not string");
  }
  
  public byte[] getByteArray()
    throws InvalidTypeException
  {
    // A byte array payload is returned as the stored array itself, while a string payload is
    // encoded into a new UTF-8 array on each call.
    if (primType.isByteArray())
      return aval;
    else if (primType.isString())
      return sval.getBytes(Charset.forName("UTF-8"));
    throw new InvalidTypeException
    (lex.getText("ace.invalidTypeException", new Object[] { "byte array"}));
  }
  
  public BStatus getStatus()
  {
    // Non-status types report ok rather than the stored BStatus.DEFAULT.
    if (!primType.isStatus()) return BStatus.ok;
    return status;
  }
  
  /**
   * Converts a Baja value into a primitive of the requested type by switching on the enum ordinal:
   * 0 null, 1 boolean, 2 u8, 3 u16, 4 s32, 5 s64, 6 f32, 7 f64, 8 status boolean, 9 status int, 10
   * status float, 11 status double, 12 byte array, 13 string.
   */
  public static BAcePrimitive make(BAcePrimitiveTypeEnum typ, BValue curVal)
  {
    boolean isStatusVal = curVal instanceof BStatusValue;
    // A BStatusEnum is both a status value and an enum; the helpers test isEnum before
    // isStatusVal, so such a value yields its ordinal rather than a numeric cast.
    boolean isEnum = (curVal instanceof BStatusEnum) || (curVal instanceof BDynamicEnum);
    
    // Any exception in the switch, such as a ClassCastException when curVal does not match the
    // requested type or the AceException thrown for an unknown ordinal, is printed, and the method
    // then returns null, so callers must handle null.
    try
    {
      switch (typ.getOrdinal())
      {
        case 0 :
          return makeNull();
        case 1 :
          // Plain values must be BBoolean and status values must be BStatusBoolean.
          return makeBoolean(!isStatusVal ? 
            ((BBoolean)curVal).getBoolean() :
            ((BStatusBoolean)curVal).getValue());
        case 2 :
        {
          return makeU8(getInt(isStatusVal, isEnum, curVal));
        }
        case 3 :
        {
          return makeU16(getInt(isStatusVal, isEnum, curVal));
        }
        case 4 :
        {
          return makeS32(getInt(isStatusVal, isEnum, curVal));
        }
        case 5 :
        {
          return makeS64(getLong(isStatusVal, isEnum, curVal));
        }
        case 6 :
        {
          return makeF32(!isStatusVal ?
            ((BFloat)curVal).getFloat() :
            (float)((BStatusNumeric)curVal).getValue());
        }
        case 7 :
        {
          return makeF64(!isStatusVal ? 
            ((BDouble)curVal).getDouble() :
            ((BStatusNumeric)curVal).getValue());
        }
        case 8 :
        {
          return makeStatusBool((BStatusBoolean)curVal);
        }
        case 9 :
        {
          // The status comes from BIStatusValue and the number comes from getLong, so curVal must
          // be a status value even though getLong also has a branch for BLong.
          return makeStatusInt(((BIStatusValue)curVal).getStatus(), getLong(isStatusVal, isEnum, curVal));
        }
        case 10 :
        {
          return makeStatusFloat((BStatusNumeric)curVal);
        }
        case 11 :
        {
          return makeStatusDouble((BStatusNumeric)curVal);
        }
        case 12 :
        {
          // Text from a BStatusString or BString is stored as its UTF-8 bytes; any other value
          // must be a BBlob, whose bytes are copied.
          if (curVal instanceof BStatusString)
            return makeByteArray(((BStatusString)curVal).getValue().getBytes(Charset.forName("UTF-8")));
          else if (curVal instanceof BString)
            return makeByteArray(((BString)curVal).getString().getBytes(Charset.forName("UTF-8")));
          return makeByteArray(((BBlob)curVal).copyBytes());
        }
        case 13 :
        {
          // A BEnumRange is stored as its encoded text, so an enum range can travel as a string
          // primitive.
          if (curVal instanceof BEnumRange)
            return makeString(((BEnumRange)curVal).encodeToString());
          else if (!isStatusVal)
            return makeString(((BString)curVal).getString());
          return makeString(((BStatusString)curVal).getValue());
        }
        default:
          LOG.warning(lex.getText("ace.slotTypeError", new Object[] { typ }));
          throw new AceException("Invalid slot type");
      }
    } catch (Exception e)
    {
      e.printStackTrace();
    }
    return null;
  }
  
  /**
   * Tries the sources in a fixed order: a BIAceInteger first, then an enum's ordinal, then a
   * status numeric truncated to int, and finally a plain BInteger.
   */
  private static int getInt(boolean isStatusVal, boolean isEnum, BValue curVal)
  {
    if (curVal instanceof BIAceInteger)
      return ((BIAceInteger)curVal).getValue();
    else if (isEnum)
      return ((BIEnum)curVal).getEnum().getOrdinal();
    else if (isStatusVal)
      return (int)((BStatusNumeric)curVal).getValue();
    else
      return ((BInteger)curVal).getInt();
  }
  
  /**
   * Unlike getInt it has no BIAceInteger branch, so such a value falls through to the BLong cast.
   */
  private static long getLong(boolean isStatusVal, boolean isEnum, BValue curVal)
  {
    if (isEnum)
      return ((BIEnum)curVal).getEnum().getOrdinal();
    else if (isStatusVal)
      return (long)((BStatusNumeric)curVal).getValue();
    else
      return ((BLong)curVal).getLong();
  }

  // Object flattening methods
  public void toOutputStream(TypedOutputStream out)
  {
    // The binary layout is a type byte, then a status byte for status ordinals, then a payload
    // whose width depends on the type.
    final int ptyp = primType.getOrdinal();
    // strings go on the wire with the byte array type code
    out.writeUnsigned8(ptyp == 13 ? 12 : ptyp);
    
    // The status byte sits between the type byte and the payload, and fromInputStream reads it at
    // the same point.
    if (BAcePrimitiveTypeEnum.isStatusOrd(ptyp))
      out.writeUnsigned8(status.getBits());
    
    switch (ptyp)
    {
      case 0 :
      {
        return;
      }
      case 1 :
      case 8 :
      {
        out.writeUnsigned8(bval ? 1 : 0);
        return;
      }
      case 2 :
      {
        // Values are narrowed from the long field only at this point; the unsigned write methods
        // decide how out-of-range bits are treated.
        out.writeUnsigned8((int)ival);
        return;
      }
      case 3 :
      {
        out.writeUnsigned16((int)ival);
        return;
      }
      case 4 :
      case 9 :
      {
        out.writeSigned32((int)ival);
        return;
      }
      case 5 :
      {
        out.writeSigned64(ival);
        return;
      }
      case 6 :
      case 10 :
      {
        out.writeFloat((float)fval);
        return;
      }
      case 7 :
      case 11 :
      {
        out.writeDouble(fval);
        return;
      }
      case 12 :
      {
        // The byte count goes out as an unsigned 16-bit prefix ahead of the raw bytes.
        final int len = aval.length;
        out.writeUnsigned16(len);
        out.writeByteArray(aval, len);
        return;
      }
      case 13 :
      {
        // The prefix is the character count plus one; the bytes that follow are whatever
        // TypedOutputStream.writeString emits.
        final int len = sval.length();
        out.writeUnsigned16(len +1);
        out.writeString(sval);
        return;
      }
    }
    // Reached for any ordinal that none of the cases above handles.
    throw new BajaRuntimeException("BAcePrimitive.toOutputStream() >> unsupported primitive type");
  }
  public static BAcePrimitive fromInputStream(TypedInputStream in)
  {
    // Reads fields in the same order toOutputStream writes them: type byte, status byte only for
    // status ordinals, then the payload.
    final int ptyp = in.readUnsigned8();
    int len = 0;
    BAcePrimitiveTypeEnum pType = (BAcePrimitiveTypeEnum)BAcePrimitiveTypeEnum.DEFAULT.getRange().get(ptyp);
    BStatus bStatus = null;
    if (BAcePrimitiveTypeEnum.isStatusOrd(ptyp))
      bStatus = BStatus.make(in.readUnsigned8());
    switch (ptyp)
    {
      case 0 :
      {
        return new BAcePrimitive(pType, 0L);
      }
      case 1 :
      {
        return new BAcePrimitive(pType, in.readUnsigned8() != 0);
      }
      case 2 :
      {
        // Unsigned reads return int values, which widen into the long constructor, so the u8 value
        // 255 is stored as 255 and not as -1.
        return new BAcePrimitive(pType, in.readUnsigned8());
      }
      case 3 :
      {
        return new BAcePrimitive(pType, in.readUnsigned16());
      }
      case 4 :
      {
        return new BAcePrimitive(pType, in.readSigned32());
      }
      case 5 :
      {
        return new BAcePrimitive(pType, in.readSigned64());
      }
      case 6 :
      {
        // The float read here widens into the double constructor, matching how makeF32 stores its
        // value.
        return new BAcePrimitive(pType, in.readFloat());
      }
      case 7 :
      {
        return new BAcePrimitive(pType, in.readDouble());
      }
      case 8 :
      {
        return new BAcePrimitive(pType, bStatus, in.readUnsigned8() != 0);
      }
      case 9 :
      {
        return new BAcePrimitive(pType, bStatus, in.readSigned32());
      }
      case 10 :
      {
        return new BAcePrimitive(pType, bStatus, in.readFloat());
      }
      case 11 :
      {
        return new BAcePrimitive(pType, bStatus, in.readDouble());
      }
      case 12 :
      {
        len = in.readUnsigned16();
        return new BAcePrimitive(pType, in.readByteArray(len));
      }
      case 13 :
      {
        len = in.readUnsigned16();
        return new BAcePrimitive(pType, in.readCharArray(len));
      }
    }
    throw new BajaRuntimeException("BAcePrimitive.fromInputStream() >> unsupported primitive type");
  }
  
  @Override
  public int hashCode()
  {
    // Hashes the toString(null) text, which includes the type, the status for status types, and
    // the value, the same parts that equals compares.
    return toString(null).hashCode();
  }
    
  @Override
  public boolean equals(Object obj)
  {
    if (! (obj instanceof BAcePrimitive)) return false;
    BAcePrimitive gv = (BAcePrimitive)obj;
    // Different tags are never equal, even when the payloads match, for example u8 5 and s32 5.
    if (primType != gv.primType) return false;
    // For status types the status must match as well as the value.
    if (primType.isStatus() && !status.equals(gv.status))
      return false;
    if (primType.isString() && !sval.equals(gv.sval))
      return false;
    // When bval matches, control still reaches the final ival comparison, which for booleans
    // compares two untouched zeros.
    if (primType.isBool())
    {
      if (bval != gv.bval) return false;
    }
    else if (primType.isByteArray())
    {
      return DrByteArrayUtil.equals(aval, gv.aval);
    }
    else if (primType.isFloat())
    {
      return BDouble.equals(fval, gv.fval);
    }
    // Covers null and all the integer kinds, including status int, whose status was already
    // compared above.
    return ival == gv.ival;
  }

  /**
   * Writes the type, then the status for every type, then a single payload; byte arrays are
   * written as text produced by DrByteArrayUtil.
   */
  public void encode(DataOutput encoder) throws IOException
  {
    primType.encode(encoder);
    status.encode(encoder);
    if (primType.isString()) encoder.writeUTF(sval);
    else if (primType.isBool())
      encoder.writeBoolean(bval);
    else if (primType.isByteArray())
      encoder.writeUTF(DrByteArrayUtil.toString(aval));
    else if (primType.isFloat())
      encoder.writeDouble(fval);
    else
      encoder.writeLong(ival);
  }

  public BObject decode(DataInput decoder) throws IOException
  {
    BAcePrimitiveTypeEnum tp = (BAcePrimitiveTypeEnum)(BAcePrimitiveTypeEnum.DEFAULT.decode(decoder));
    // The status is read for every type so that the stream stays aligned, but the string and byte
    // array constructors drop it, and those results keep BStatus.DEFAULT.
    BStatus stat = (BStatus)status.decode(decoder);
    if (tp.isString()) return new BAcePrimitive(tp, decoder.readUTF());
    if (tp.isBool())
      return new BAcePrimitive(tp, stat, decoder.readBoolean());
    else if (tp.isByteArray())
      return new BAcePrimitive(tp, DrByteArrayUtil.getBytes(decoder.readUTF()));
    else if (tp.isFloat())
      return new BAcePrimitive(tp, stat, decoder.readDouble());
    else 
      return new BAcePrimitive(tp, stat, decoder.readLong());
  }

  /**
   * Any exception during formatting is turned into its message as the return value rather than
   * being thrown.
   */
  public String encodeToString() throws IOException
  {
    try
    {
      String val;
      if (primType.isString()) val = sval;
      else if (primType.isBool())
        val = Boolean.toString(bval);
      else if (primType.isByteArray())
        val =DrByteArrayUtil.toString(aval);
      else if (primType.isFloat())
        val = Double.toString(fval);
      else
        val = Long.toString(ival);
      // Text form is "type:value:status"; decodeFromString takes the value from between the first
      // and the last colon, so a string value may hold colons.
      return primType.encodeToString()+":"+val+":"+status.encodeToString();
    } catch (Exception e)
    {
      return e.getMessage();
    }
  }

  /**
   * Expects the type before the first colon, the status after the last one and the value between
   * them; fewer than two colons throw StringIndexOutOfBoundsException.
   */
  public BObject decodeFromString(String s) throws IOException
  {
    // For "T:a:b:S", i points at the first colon and j at the last, so the type is "T", the value
    // is "a:b" and the status is "S".
    int i = s.indexOf(':'), j = s.lastIndexOf(':');
    String[] sa = { s.substring(0, i), s.substring(i + 1, j), s.substring(j + 1) };
    BAcePrimitiveTypeEnum pType = (BAcePrimitiveTypeEnum)(BAcePrimitiveTypeEnum.DEFAULT.decodeFromString(sa[0]));
    String val = sa[1];
    BStatus stat = (BStatus)(status.decodeFromString(sa[2]));
    // String and byte array results take no status, so a decoded status applies only to boolean,
    // float and integer kinds.
    if (pType.isString()) return new BAcePrimitive(pType, val);
    if (pType.isBool())
      return new BAcePrimitive(pType, stat, Boolean.valueOf(val).booleanValue());
    else if (pType.isByteArray())
      return new BAcePrimitive(pType, DrByteArrayUtil.getBytes(sa[1]));
    else if (pType.isFloat())
      return new BAcePrimitive(pType, stat, Double.valueOf(val).doubleValue());
    else 
      return new BAcePrimitive(pType, stat, Long.valueOf(val).longValue());
  }

  /**
   * The display form is "type:status:value" for status types and "type:value" otherwise, which
   * differs in order from encodeToString's "type:value:status".
   */
  @Override
  public String toString(Context cx)
  {
    try
    {
      String val;
      if (primType.isString()) val = sval;
      else if (primType.isBool())
        val = Boolean.toString(bval);
      else if (primType.isByteArray())
        val = DrByteArrayUtil.toString(aval);
      else if (primType.isFloat())
        val = Double.toString(fval);
      else
        val = Long.toString(ival);
      return primType.encodeToString() +
        (primType.isStatus() ? ":" + status.toString(cx) : "") +
        ":" + val;
    } 
    catch (Exception e)
    {
      return e.getMessage();
    }
  }

  /**
   * Supplies the localised messages for the type-mismatch exceptions and for the slot type warning
   * in make().
   */
  public static Lexicon lex = Lexicon.make("ace");
  protected static final Logger LOG = Logger.getLogger("AceNetwork");
  
  /**
   * Each payload field below is read only when primType selects it: bval for booleans, ival for
   * integers and null, fval for the float kinds, sval for strings and aval for byte arrays.
   */
  BAcePrimitiveTypeEnum primType;
  BStatus status = BStatus.DEFAULT;
  boolean bval; // BOOL
  long ival;    // All integer types STATUSINT
  double fval;  // FLOAT[DOUBLE] all status float types!
  String sval; 
  byte[] aval;  // BYTEARRAY
  
}

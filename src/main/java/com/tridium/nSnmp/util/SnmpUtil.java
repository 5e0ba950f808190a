package com.tridium.nSnmp.util;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.List;

import javax.baja.sys.BComponent;
import javax.baja.sys.BEnum;
import javax.baja.sys.BEnumRange;
import javax.baja.sys.BFacets;

import com.tridium.nSnmp.enums.BSnmpVariableTypeEnum;
import com.tridium.nSnmp.snmptypes.SnmpConst;
import com.tridium.nSnmp.snmptypes.SnmpInt;
import com.tridium.nSnmp.snmptypes.SnmpOID;
import com.tridium.nSnmp.snmptypes.SnmpString;
import com.tridium.nSnmp.snmptypes.SnmpVar;

/**
 * SnmpUtil converts between station values and SNMP variables, and
 * between object identifiers as text, as arcs and as indexes.
 */
public final class SnmpUtil
  implements SnmpConst
{
  private SnmpUtil() {}

////////////////////////////////////////////////////////////////
// Object identifiers
////////////////////////////////////////////////////////////////

  /** The arcs of a dotted identifier. */
  public static long[] getLongArray(String oid)
  {
    return new SnmpOID(oid).toValue();
  }

  /** The arcs as dotted text. */
  public static String longArrayToString(long[] oid)
  {
    return new SnmpOID(oid).toStringValue();
  }

  /** Bytes (an IP address) as dotted decimals. */
  public static String byteArrayToString(byte[] b)
  {
    return new SnmpString(b, IP_ADDRESS).toStringValue();
  }

  /** The last arc of a dotted identifier. */
  public static int getIndex(String oid)
  {
    long[] v = getLongArray(oid);
    return v.length == 0 ? 0 : (int)v[v.length - 1];
  }

  /** The identifier with its last arc replaced by the index. */
  public static String replaceIndex(String oid, int index)
  {
    long[] v = getLongArray(oid);
    if (v.length == 0) return oid;
    v[v.length - 1] = index;
    return longArrayToString(v);
  }

  /** The smallest index from 1 on that is none of the first count indexes. */
  public static int findFreeIndex(int[] indexes, int count)
  {
    for (int n = 1; ; n++)
    {
      boolean used = false;
      for (int i = 0; i < count && !used; i++) used = indexes[i] == n;
      if (!used) return n;
    }
  }

  /** The row index of a table cell's identifier: the arcs after the column arc. */
  public static String rowIdFromOid(long[] oid, int colNdx)
  {
    StringBuilder s = new StringBuilder();
    for (int i = colNdx + 1; i < oid.length; i++)
    {
      if (s.length() > 0) s.append('.');
      s.append(oid[i]);
    }
    return s.toString();
  }

////////////////////////////////////////////////////////////////
// Components
////////////////////////////////////////////////////////////////

  /**
   * The descendants of the component (itself included) that are
   * instances of the class, depth first, as an array of that class.
   */
  public static Object[] getDecendantsByClass(BComponent root, Class<?> cls)
  {
    List<Object> acc = new ArrayList<>();
    collect(root, cls, acc);
    Object[] a = (Object[])Array.newInstance(cls, acc.size());
    return acc.toArray(a);
  }

  private static void collect(BComponent c, Class<?> cls, List<Object> acc)
  {
    if (cls.isInstance(c)) acc.add(c);
    for (BComponent kid : c.getChildComponents()) collect(kid, cls, acc);
  }

////////////////////////////////////////////////////////////////
// Station value to SNMP variable
////////////////////////////////////////////////////////////////

  /** A number as a variable of the type (a string type gets its text). */
  public static SnmpVar getSnmpVar(double value, BSnmpVariableTypeEnum type)
  {
    switch (type.getOrdinal())
    {
      case BSnmpVariableTypeEnum.STRING_TYPE:
      case BSnmpVariableTypeEnum.OPAQUE:
        long l = (long)value;
        return new SnmpString(l == value ? Long.toString(l) : Double.toString(value));
      case BSnmpVariableTypeEnum.COUNTER:   return new SnmpInt(unsigned(value), COUNTER);
      case BSnmpVariableTypeEnum.GAUGE:     return new SnmpInt(unsigned(value), GAUGE);
      case BSnmpVariableTypeEnum.TIMETICKS: return new SnmpInt(unsigned(value), TIMETICKS);
      case BSnmpVariableTypeEnum.COUNTER64: return new SnmpInt(Math.max(0L, Math.round(value)), COUNTER64);
      default: return new SnmpInt((int)Math.max(Integer.MIN_VALUE, Math.min(Integer.MAX_VALUE, Math.round(value))));
    }
  }

  /** An enum as its ordinal. */
  public static SnmpVar getSnmpVar(BEnum value, BSnmpVariableTypeEnum type)
  {
    if (type.getOrdinal() == BSnmpVariableTypeEnum.STRING_TYPE)
      return new SnmpString(value.getTag());
    return getSnmpVar((double)value.getOrdinal(), type);
  }

  /** A boolean as 1 or 0, or for a string type as the facets' true or false text. */
  public static SnmpVar getSnmpVar(boolean value, BSnmpVariableTypeEnum type, BFacets facets)
  {
    if (type.getOrdinal() == BSnmpVariableTypeEnum.STRING_TYPE)
      return new SnmpString(facets.gets(value ? BFacets.TRUE_TEXT : BFacets.FALSE_TEXT, String.valueOf(value)));
    return getSnmpVar(value ? 1d : 0d, type);
  }

  /** Text as a variable of the type: a number for the integer types. */
  public static SnmpVar getSnmpVar(String value, BSnmpVariableTypeEnum type)
  {
    switch (type.getOrdinal())
    {
      case BSnmpVariableTypeEnum.INTEGER_TYPE:
      case BSnmpVariableTypeEnum.COUNTER:
      case BSnmpVariableTypeEnum.GAUGE:
      case BSnmpVariableTypeEnum.TIMETICKS:
      case BSnmpVariableTypeEnum.COUNTER64:
        return getSnmpVar(Double.parseDouble(value.trim()), type);
      case BSnmpVariableTypeEnum.OBJECT_IDENTIFIER:
        return new SnmpOID(value);
      case BSnmpVariableTypeEnum.IP_ADDRESS:
        long[] a = getLongArray(value);
        byte[] b = new byte[a.length];
        for (int i = 0; i < a.length; i++) b[i] = (byte)a[i];
        return new SnmpString(b, IP_ADDRESS);
      default:
        return new SnmpString(value);
    }
  }

  private static long unsigned(double value)
  {
    return Math.max(0L, Math.min(0xFFFFFFFFL, Math.round(value)));
  }

////////////////////////////////////////////////////////////////
// SNMP variable to station value
////////////////////////////////////////////////////////////////

  /** The variable as a number; throws for a variable that is none. */
  public static double getNumeric(SnmpVar var)
    throws Exception
  {
    if (var instanceof SnmpInt) return ((SnmpInt)var).getValue();
    if (var instanceof SnmpString && var.type == OCTET_STRING)
    {
      try
      {
        return Double.parseDouble(var.toStringValue().trim());
      }
      catch (NumberFormatException e)
      {
        throw new Exception("Not a number: " + var.toStringValue());
      }
    }
    throw new Exception("Not a numeric SNMP type: " + var.type);
  }

  /** The variable as text (empty for none). */
  public static String getString(SnmpVar var)
  {
    return var == null ? "" : var.toStringValue();
  }

  /** The variable as the enum of its ordinal in the range (or a tag of it, for a string). */
  public static BEnum getEnum(SnmpVar var, BEnumRange range)
    throws Exception
  {
    if (var instanceof SnmpString && var.type == OCTET_STRING)
    {
      String s = var.toStringValue().trim();
      if (range != null && range.isTag(s)) return range.get(s);
      return getEnum(new SnmpInt((int)getNumeric(var)), range);
    }
    int ordinal = (int)getNumeric(var);
    if (range == null) return javax.baja.sys.BDynamicEnum.make(ordinal);
    return range.get(ordinal);
  }

  /**
   * The variable as a boolean: a number is true when not 0; a string
   * is true when it is the facets' true text (or "true" or a number not 0).
   */
  public static boolean getBoolean(SnmpVar var, BFacets facets)
    throws Exception
  {
    if (var instanceof SnmpString && var.type == OCTET_STRING)
    {
      String s = var.toStringValue().trim();
      if (facets != null && s.equalsIgnoreCase(facets.gets(BFacets.TRUE_TEXT, "true"))) return true;
      if (facets != null && s.equalsIgnoreCase(facets.gets(BFacets.FALSE_TEXT, "false"))) return false;
      if (s.equalsIgnoreCase("true")) return true;
      if (s.equalsIgnoreCase("false")) return false;
    }
    return getNumeric(var) != 0;
  }
}

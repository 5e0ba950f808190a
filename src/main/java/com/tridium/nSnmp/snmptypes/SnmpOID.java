package com.tridium.nSnmp.snmptypes;

import java.util.Arrays;

/**
 * SnmpOID is an object identifier: its arcs, and its dotted text.
 * Identifiers order as the MIB walks them (arc by arc, a prefix first).
 */
public class SnmpOID
  extends SnmpVar
  implements Comparable<SnmpOID>
{
  /** From dotted text ("1.3.6.1..." or ".1.3.6.1..."); text that is no identifier makes an invalid one. */
  public SnmpOID(String oid)
  {
    super(OBJECT_ID);
    long[] v = null;
    try
    {
      String s = oid.trim();
      if (s.startsWith(".")) s = s.substring(1);
      String[] parts = s.split("\\.");
      v = new long[parts.length];
      for (int i = 0; i < parts.length; i++)
      {
        v[i] = Long.parseLong(parts[i]);
        if (v[i] < 0) { v = null; break; }
      }
      if (v != null && v.length < 2) v = null;
    }
    catch (RuntimeException e)
    {
      v = null;
    }
    this.value = v;
  }

  public SnmpOID(long[] oid)
  {
    super(OBJECT_ID);
    this.value = oid.clone();
  }

  /** True when the text was an identifier of two arcs or more. */
  public boolean isValid()
  {
    return value != null;
  }

  /** The arcs. */
  public long[] toValue()
  {
    return value == null ? new long[0] : value.clone();
  }

  public long[] toLongArray()
  {
    return toValue();
  }

  /** True when this identifier starts with all arcs of the other. */
  public boolean startsWith(SnmpOID prefix)
  {
    long[] p = prefix.toValue();
    long[] v = toValue();
    if (p.length > v.length) return false;
    for (int i = 0; i < p.length; i++) if (p[i] != v[i]) return false;
    return true;
  }

  public int compareTo(SnmpOID o)
  {
    long[] a = toValue();
    long[] b = o.toValue();
    for (int i = 0; i < Math.min(a.length, b.length); i++)
      if (a[i] != b[i]) return a[i] < b[i] ? -1 : 1;
    return Integer.compare(a.length, b.length);
  }

  public void encode(ASNOutput out)
  {
    out.addObjectId(toValue());
  }

  public String toStringValue()
  {
    if (value == null) return "";
    StringBuilder s = new StringBuilder();
    for (int i = 0; i < value.length; i++)
    {
      if (i > 0) s.append('.');
      s.append(value[i]);
    }
    return s.toString();
  }

  public boolean equals(Object o)
  {
    return o instanceof SnmpOID && Arrays.equals(value, ((SnmpOID)o).value);
  }

  public int hashCode()
  {
    return Arrays.hashCode(value);
  }

  private final long[] value;
}

// Stand-in for the BACnet driver's ASN.1 helper: application-tagged BACnet values (unsigned, enumerated, character string, object identifier) to and from bytes (com.tridium.bacnet.asn).
package com.tridium.bacnet.asn;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.baja.bacnet.datatypes.BBacnetObjectIdentifier;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BLong;
import javax.baja.sys.BString;
import javax.baja.sys.BValue;

/**
 * Encodes unsigned, enumerated, character string and object identifier values as
 * application-tagged bytes, and decodes them after checking the leading tag through
 * AsnInputStream. The tag octet holds the tag number in its high nibble and the content length in
 * its low bits, where 5 means the length follows in one byte. Unsigned content is big-endian in
 * the fewest bytes, and an object identifier packs the type above 22 instance bits. A string's
 * content starts with a zero character-set byte.
 */
public final class AsnUtil
{
  private AsnUtil() {}

  /** The application tag for a type name or spec (its last part: "Unsigned", "bacnet:BacnetUnsigned", ...); -1 for none. */
  public static int getAsnType(String type)
  {
    String t = type == null ? "" : type.substring(type.indexOf(':') + 1).replace("Bacnet", "");
    for (int i = 0; i < javax.baja.bacnet.BacnetConst.ASN_PRIMITIVE_TAGS.length; i++)
      if (javax.baja.bacnet.BacnetConst.ASN_PRIMITIVE_TAGS[i].equalsIgnoreCase(t)) return i;
    if (t.equalsIgnoreCase("Float")) return 4;
    if (t.equalsIgnoreCase("String")) return 7;
    if (t.equalsIgnoreCase("BinaryPv")) return 9;
    return -1;
  }

  public static int getAsnType(javax.baja.sys.Type type) { return getAsnType(type.getTypeSpec().toString()); }

  /** The name of an application tag. */
  public static String getAsnTypeName(int tag)
  {
    return tag >= 0 && tag < javax.baja.bacnet.BacnetConst.ASN_PRIMITIVE_TAGS.length ? javax.baja.bacnet.BacnetConst.ASN_PRIMITIVE_TAGS[tag] : "Constructed";
  }

  public static final int UNSIGNED = 2, CHARACTER_STRING = 7, ENUMERATED = 9, OBJECT_ID = 12;

  static byte[] tagged(int tag, byte[] content)
  {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    if (content.length < 5) out.write((tag << 4) | content.length);
    else { out.write((tag << 4) | 5); out.write(content.length); }
    out.write(content, 0, content.length);
    return out.toByteArray();
  }

  static byte[] unsignedBytes(long v)
  {
    int n = 1;
    while (n < 8 && (v >>> (8 * n)) != 0) n++;
    byte[] b = new byte[n];
    for (int i = 0; i < n; i++) b[n - 1 - i] = (byte)(v >>> (8 * i));
    return b;
  }

  static long unsignedOf(byte[] c)
  {
    long v = 0;
    for (byte b : c) v = (v << 8) | (b & 0xff);
    return v;
  }

  public static byte[] toAsnUnsigned(long v) { return tagged(UNSIGNED, unsignedBytes(v)); }
  public static byte[] toAsnEnumerated(int v) { return tagged(ENUMERATED, unsignedBytes(v)); }
  public static byte[] toAsnCharacterString(String s)
  {
    byte[] t = s.getBytes(StandardCharsets.UTF_8);
    byte[] c = new byte[t.length + 1];
    System.arraycopy(t, 0, c, 1, t.length);
    return tagged(CHARACTER_STRING, c);
  }
  public static byte[] toAsnObjectId(BBacnetObjectIdentifier id)
  {
    long v = ((long)id.getObjectType() << 22) | (id.getInstanceNumber() & 0x3fffff);
    return tagged(OBJECT_ID, new byte[] { (byte)(v >> 24), (byte)(v >> 16), (byte)(v >> 8), (byte)v });
  }

  private static byte[] content(byte[] b, int tag)
  {
    AsnInputStream in = new AsnInputStream(b);
    if (in.peekTag() != tag) throw new IllegalArgumentException("not an application tag " + tag + " value");
    return in.readContent();
  }

  public static long fromAsnUnsignedInteger(byte[] b) { return unsignedOf(content(b, UNSIGNED)); }
  public static int fromAsnUnsignedInt(byte[] b) { return (int)fromAsnUnsignedInteger(b); }
  public static int fromAsnEnumerated(byte[] b) { return (int)unsignedOf(content(b, ENUMERATED)); }
  public static String fromAsnCharacterString(byte[] b)
  {
    byte[] c = content(b, CHARACTER_STRING);
    return new String(c, 1, c.length - 1, StandardCharsets.UTF_8);
  }

  /** All values of a buffer: object ids, numbers, strings and booleans. */
  public static BValue[] fromAsn(byte[] b)
  {
    List<BValue> v = new ArrayList<>();
    AsnInputStream in = new AsnInputStream(b);
    while (in.peekTag() != -1)
    {
      int tag = in.peekTag();
      byte[] c = in.readContent();
      switch (tag)
      {
        case 1: v.add(BBoolean.make(c[0] != 0)); break;
        case UNSIGNED: case ENUMERATED: v.add(BLong.make(unsignedOf(c))); break;
        case CHARACTER_STRING: v.add(BString.make(new String(c, 1, c.length - 1, StandardCharsets.UTF_8))); break;
        case OBJECT_ID:
          long x = unsignedOf(c);
          v.add(BBacnetObjectIdentifier.make((int)(x >> 22), (int)(x & 0x3fffff)));
          break;
        default: v.add(BString.make("tag" + tag));
      }
    }
    return v.toArray(new BValue[0]);
  }

  public static String toHex(byte[] b) { return javax.baja.nre.util.TextUtil.bytesToHexString(b); }

  public static byte[] fromHex(String s)
  {
    byte[] b = new byte[s.length() / 2];
    for (int i = 0; i < b.length; i++) b[i] = (byte)Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
    return b;
  }
}


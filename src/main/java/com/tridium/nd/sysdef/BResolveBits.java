package com.tridium.nd.sysdef;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import javax.baja.sys.BBitString;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Identifies the components of a station that
 * are used to resolve a service identifier.
 * 
 */
public final class BResolveBits
  extends BBitString
{

  private BResolveBits(int bits)
  {
    this.bits = bits;
  }

  /**
   * Values equal to DEFAULT return the shared DEFAULT constant; every other value is interned, so
   * equal masks share one instance.
   */
  public static BResolveBits make(int bits)
  {
    if(bits == DEFAULT.bits) return DEFAULT;
    return (BResolveBits)new BResolveBits(bits).intern();
  }

  ////////////////////////////////////////////////////////////////
  // Access
  ////////////////////////////////////////////////////////////////

  /**
   * Turn off the specified bits.
   */
  public BResolveBits turnOff(BResolveBits turnOff)
  {
    // Clears every bit that is set in the argument. For example, 0x07 with 0x02 turned off gives
    // 0x05.
    return make(bits & ~turnOff.bits);
  }

  /**
   * Turn on the specified bits.
   */
  public BResolveBits turnOn(BResolveBits turnOn)
  {
    // Sets every bit of the argument and keeps the existing ones. For example, 0x01 turned on with
    // 0x04 gives 0x05.
    return make(bits | turnOn.bits);
  }

  public int getBitmask()
  {
    return bits;
  }

  ////////////////////////////////////////////////////////////////
  // Encoding
  ////////////////////////////////////////////////////////////////

  public BObject decode(DataInput decoder)
    throws IOException
  {
    // The binary form is exactly one 4-byte int, matching encode.
    return make(decoder.readInt());
  }

  /**
   * The text form is the hex string produced by encodeToString; for example, "5" decodes to HOST |
   * NETWORK.
   */
  public BObject decodeFromString(String s)
    throws IOException
  {
    try
    {
      return make(Integer.parseInt(s, 16));
    }
    catch(Exception x)
    {
      // Any parse failure is reported as an IOException, including null input, non-hex text and
      // values that overflow an int.
      throw new IOException("Invalid hex encoding of bits: " + s);
    }
  }

  public void encode(DataOutput encoder)
    throws IOException
  {
    encoder.writeInt(bits);
  }

  public String encodeToString()
    throws IOException
  {
    return Integer.toHexString(bits);
  }

  ////////////////////////////////////////////////////////////////
  // Identity
  ////////////////////////////////////////////////////////////////

  public int hashCode()
  {
    return bits;
  }

  public boolean equals(Object obj)
  {
    if(obj instanceof BResolveBits)
      return bits == ((BResolveBits)obj).bits;
    return false;
  }

  ////////////////////////////////////////////////////////////////
  // Bits
  ////////////////////////////////////////////////////////////////

  /**
   * Return {@code true} if the specified bit is set.
   */
  public boolean getBit(int ordinal)
  {
    // The argument is a bit mask, not a bit index, so HOST (0x01), SERVICES (0x02) and NETWORK
    // (0x04) are passed directly.
    return (bits & ordinal) != 0;
  }

  /**
   * Check if the bits that are turned on match the specified bitmask.
   * <p>
   * An empty bitstring returns true if bitmask is also empty (0),
   * otherwise false.
   * <p>
   * Return true if the bits are set to the masked bits
   */
  public boolean isBits(int bitmask)
  {
    // A zero mask matches only an empty bit string. Any other mask requires every one of its bits
    // to be set here; extra bits are allowed. For example, 0x07 matches mask 0x05, but 0x01 does
    // not.
    return bitmask == 0 ? bits == 0 : (bits & bitmask) == bitmask;
  }

  /**
   * Return true if all bits set in the specified bit string are also set in this one.
   */
  public boolean isBits(BResolveBits other)
  {
    return isBits(other.getBitmask());
  }

  ////////////////////////////////////////////////////////////////
  // Bits
  ////////////////////////////////////////////////////////////////  

  /** 
   * Return {@code true} if the specified bit is set.
   * 
   * @param tag only valid {@link #isTag valid tags} are accepted.
   */
  public boolean getBit(String tag)
  {
    return getBit(tagToOrdinal(tag));
  }

  /** 
   * Get the tag to display as the label when an ordinal 
   * is rendered in a UI.
   * 
   * @param cx Optional context used to localize the tag returned.
   */
  public String getDisplayTag(int ordinal, Context cx)
  {
    return support.getDisplayTag(ordinal, cx);
  }

  /**
   * Return the tag for an empty bit string, which is "none".
   */
  public String getEmptyTag()
  {
    return "none";
  }

  /**
   * Utility to get an instance of this bit string given an array of ordinals.
   */
  public BBitString getInstance(int[] ordinals)
  {
    // Ordinals are masks, so they are ORed together. A duplicate entry changes nothing, and an
    // empty array yields the empty bit string.
    int b = 0;
    for(int i=0; i<ordinals.length; i++)
    { 
      b |= ordinals[i];
    }
    return make(b);
  }  

  /** 
   * Get the ordinal values representing this bit string's definition.
   */
  public int[] getOrdinals()
  {
    return support.getOrdinals();
  }

  /** 
   * Get the tag for an ordinal.
   */
  public String getTag(int ordinal)
  {
    return support.getTag(ordinal);
  }

  /**
   * Return if this is the empty bit string.
   */
  public boolean isEmpty()
  {
    return bits == 0;
  }

  /**
   * This is true only for an exact match of HOST | SERVICES (0x03); a superset such as DEFAULT
   * does not count.
   */
  public boolean isStation()
  {
    return bits == STATION.bits;
  }

  public boolean isNetwork()
  {
    // This is true only when the NETWORK bit alone is set.
    return bits == network.bits;
  }

  /**
   * Return if the given ordinal is one of the bit string ordinals.
   */
  public boolean isOrdinal(int ordinal)
  {
    return support.isOrdinal(ordinal);
  }

  /**
   * Return if the given tag is one of the bit string ordinal tags.
   */
  public boolean isTag(String tag)
  {
    return support.isTag(tag);
  }

  /**
   * Convert a tag to its ordinal.
   */
  public int tagToOrdinal(String tag)
  {
    return support.tagToOrdinal(tag);
  }

  public String toString(Context context)
  {
    // Tags are listed in a fixed order (host, services, network), whatever order the bits were set
    // in.
    if (bits == 0) return "{ }";
    StringBuffer sb = new StringBuffer("{ ");
    if (getBit(HOST)) sb.append(getTag(HOST)).append(" ");
    if (getBit(SERVICES)) sb.append(getTag(SERVICES)).append(" ");
    if (getBit(NETWORK)) sb.append(getTag(NETWORK)).append(" ");
    sb.append("}");
    return sb.toString();
  }
  
  public static final int HOST = 0x01;
  public static final int SERVICES = 0x02;
  public static final int NETWORK = 0x04;

  /**
   * The single-bit constants are interned, so make() returns these same instances for 0x01, 0x02
   * and 0x04.
   */
  public static final BResolveBits host = (BResolveBits)new BResolveBits(HOST).intern();
  public static final BResolveBits services = (BResolveBits)new BResolveBits(SERVICES).intern();
  public static final BResolveBits network = (BResolveBits)new BResolveBits(NETWORK).intern();

  /**
   * DEFAULT must be built before make() is ever called, because make() compares against it. ALL is
   * the same instance.
   */
  public static final BResolveBits DEFAULT = new BResolveBits(HOST | SERVICES | NETWORK);
  public static final BResolveBits STATION = new BResolveBits(HOST | SERVICES);
  public static final BResolveBits ALL = DEFAULT; 
  public static final BResolveBits NONE = new BResolveBits(0);

  /**
   * The support is built from DEFAULT. The static block below registers the three tags; it must
   * run before any tag lookup.
   */
  private static BBitString.Support support = new BBitString.Support(DEFAULT);  

  static
  {
    support.add(HOST, "host");
    support.add(SERVICES, "services");
    support.add(NETWORK, "network");
  }

/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BResolveBits.class);

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

  private int bits;
}

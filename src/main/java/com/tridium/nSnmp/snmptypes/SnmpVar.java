package com.tridium.nSnmp.snmptypes;

/**
 * SnmpVar is the value of a variable binding: its ASN.1 tag in type,
 * its encoding, and its value as text.
 */
public abstract class SnmpVar
  implements SnmpConst
{
  protected SnmpVar(int type)
  {
    this.type = type;
  }

  /** Append the tagged value. */
  public abstract void encode(ASNOutput out);

  /** The value as text. */
  public abstract String toStringValue();

  public String toString()
  {
    return toStringValue();
  }

  /**
   * Read the next tagged value of the stream as the variable of its
   * type; a tag of no known type reads as an opaque string of that tag.
   */
  public static SnmpVar decode(ASNInput in)
    throws ASNException
  {
    int tag = in.peekTag();
    switch (tag)
    {
      case INTEGER:      return new SnmpInt(in.getInt());
      case OCTET_STRING: return new SnmpString(in.getOctetString());
      case NULL:         in.getNull(); return new SnmpNull();
      case OBJECT_ID:    return new SnmpOID(in.getObjectID());
      case IP_ADDRESS:   return new SnmpString(in.getIpAddress(), IP_ADDRESS);
      case COUNTER:      return new SnmpInt(in.getCounter(), COUNTER);
      case GAUGE:        return new SnmpInt(in.getGauge(), GAUGE);
      case TIMETICKS:    return new SnmpInt(in.getTimetick(), TIMETICKS);
      case OPAQUE:       return new SnmpString(in.getOpaque(), OPAQUE);
      case COUNTER64:    return new SnmpInt(in.getCounter64(), COUNTER64);
      case NO_SUCH_OBJECT:
      case NO_SUCH_INSTANCE:
      case END_OF_MIB_VIEW:
        in.read();
        in.readLength();
        return new SnmpExceptionVar(tag);
      default:
        in.read();
        byte[] b = in.readBytes();
        return new SnmpString(b, tag);
    }
  }

  /** The ASN.1 tag of the value. */
  public int type;
}

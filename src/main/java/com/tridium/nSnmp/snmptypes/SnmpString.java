package com.tridium.nSnmp.snmptypes;

import java.nio.charset.StandardCharsets;

/**
 * SnmpString is an octet string value, or one of the byte valued
 * application types IpAddress and Opaque.
 */
public class SnmpString
  extends SnmpVar
{
  public SnmpString(String value)
  {
    this(value.getBytes(StandardCharsets.UTF_8));
  }

  public SnmpString(byte[] value)
  {
    this(value, OCTET_STRING);
  }

  public SnmpString(byte[] value, int type)
  {
    super(type);
    this.value = value;
  }

  /** The bytes of the value. */
  public byte[] getRawData()
  {
    return value;
  }

  public void encode(ASNOutput out)
  {
    switch (type)
    {
      case IP_ADDRESS: out.addIpAddress(value); break;
      case OPAQUE:     out.addOpaque(value); break;
      default:         out.addOctetString(value);
    }
  }

  /** An IP address as dotted decimals; other strings as their text. */
  public String toStringValue()
  {
    if (type == IP_ADDRESS)
    {
      StringBuilder s = new StringBuilder();
      for (int i = 0; i < value.length; i++)
      {
        if (i > 0) s.append('.');
        s.append(value[i] & 0xFF);
      }
      return s.toString();
    }
    return new String(value, StandardCharsets.UTF_8);
  }

  private final byte[] value;
}

package com.tridium.nSnmp.snmptypes;

/**
 * SnmpNull is the NULL value that requests bind to the names they ask for.
 */
public class SnmpNull
  extends SnmpVar
{
  public SnmpNull()
  {
    super(NULL);
  }

  public void encode(ASNOutput out)
  {
    out.addNull();
  }

  public String toStringValue()
  {
    return "";
  }
}

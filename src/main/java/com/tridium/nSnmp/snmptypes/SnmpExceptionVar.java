package com.tridium.nSnmp.snmptypes;

/**
 * SnmpExceptionVar is one of the v2 exception values: noSuchObject (128),
 * noSuchInstance (129) or endOfMibView (130), each with an empty content.
 */
public class SnmpExceptionVar
  extends SnmpVar
{
  public SnmpExceptionVar(int type)
  {
    super(type);
  }

  public void encode(ASNOutput out)
  {
    out.write(type);
    out.write(0);
  }

  public String toStringValue()
  {
    switch (type)
    {
      case NO_SUCH_OBJECT:   return "noSuchObject";
      case NO_SUCH_INSTANCE: return "noSuchInstance";
      case END_OF_MIB_VIEW:  return "endOfMibView";
    }
    return "exception " + type;
  }
}

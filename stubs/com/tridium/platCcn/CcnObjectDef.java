// Stand-in for the platform CCN service's object definition (com.tridium.platCcn): a named object
// of a controller whose data is read, with the same fields as a table definition.
package com.tridium.platCcn;

public class CcnObjectDef extends CcnTableDef
{
  public CcnObjectDef(byte addr, byte bus, byte[] name, short type, byte instance, byte block, byte offset, byte length)
  {
    super(addr, bus, name, type, instance, block, offset, length);
  }
}

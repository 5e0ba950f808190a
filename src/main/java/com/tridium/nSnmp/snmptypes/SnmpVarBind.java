package com.tridium.nSnmp.snmptypes;

/**
 * SnmpVarBind is one variable binding: an object identifier and its value.
 */
public class SnmpVarBind
{
  public SnmpVarBind(SnmpOID oid, SnmpVar var)
  {
    this.oid = oid;
    this.var = var;
  }

  /** Read the identifier and the value of a binding whose sequence header was read. */
  public SnmpVarBind(ASNInput in)
    throws ASNException
  {
    this.oid = new SnmpOID(in.getObjectID());
    this.var = SnmpVar.decode(in);
  }

  public SnmpOID getObjectID()
  {
    return oid;
  }

  public SnmpVar getVariable()
  {
    return var;
  }

  public void setVariable(SnmpVar var)
  {
    this.var = var;
  }

  public String toString()
  {
    return oid + " = " + var;
  }

  private final SnmpOID oid;
  private SnmpVar var;
}

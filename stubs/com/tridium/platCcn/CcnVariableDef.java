// Stand-in for the platform CCN service's variable definition (com.tridium.platCcn): one point
// (variable number) of a controller and the force levels a force or an auto uses.
package com.tridium.platCcn;

public class CcnVariableDef implements CcnDefSettablePid
{
  public CcnVariableDef(byte addr, byte bus, byte[] name, short varNo, byte forceLevel, byte autoLevel)
  {
    this.addr = addr;
    this.bus = bus;
    this.name = name;
    this.varNo = varNo;
    this.forceLevel = forceLevel;
    this.autoLevel = autoLevel;
  }

  public int getAddr() { return addr & 0xFF; }
  public int getBus() { return bus & 0xFF; }
  public byte[] getName() { return name; }
  public int getVarNo() { return varNo & 0xFFFF; }
  public int getForceLevel() { return forceLevel & 0xFF; }
  public int getAutoLevel() { return autoLevel & 0xFF; }
  public byte getPid() { return pid; }
  public void setPid(byte pid) { this.pid = pid; }

  public String toString() { return "bus " + getBus() + " elem " + getAddr() + " variable " + getVarNo() + " level " + getForceLevel(); }

  private final byte addr, bus, forceLevel, autoLevel;
  private final short varNo;
  private final byte[] name;
  private byte pid = -1;
}

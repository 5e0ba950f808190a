// Stand-in for the platform CCN service's table definition (com.tridium.platCcn): which table block
// of which controller a read, write or rename goes to. A table is named by name (table number 0) or
// by type and instance; offset and length narrow a write.
package com.tridium.platCcn;

public class CcnTableDef implements CcnDefSettablePid
{
  public CcnTableDef(byte addr, byte bus, byte[] name, short type, byte instance, byte block, byte offset, byte length)
  {
    this.addr = addr;
    this.bus = bus;
    this.name = name;
    this.type = type;
    this.instance = instance;
    this.block = block;
    this.offset = offset;
    this.length = length;
  }

  public int getAddr() { return addr & 0xFF; }
  public int getBus() { return bus & 0xFF; }
  public byte[] getName() { return name; }
  public int getType() { return type & 0xFFFF; }
  public int getInstance() { return instance & 0xFF; }
  public int getBlock() { return block & 0xFF; }
  public int getOffset() { return offset & 0xFF; }
  public int getLength() { return length & 0xFF; }
  public byte getPid() { return pid; }
  public void setPid(byte pid) { this.pid = pid; }

  public String toString()
  {
    return "bus " + getBus() + " elem " + getAddr() + " table " + (name != null ? new String(name).trim() : getType() + "/" + getInstance())
      + " block " + getBlock();
  }

  private final byte addr, bus, instance, block, offset, length;
  private final short type;
  private final byte[] name;
  private byte pid = -1;
}

// Stand-in for the platform CCN service's unsolicited message (com.tridium.platCcn): a bus message
// that answered no request (alarms, broadcasts, writes from other elements).
package com.tridium.platCcn;

public class CcnUnsolicitedMsg
{
  public CcnUnsolicitedMsg(byte destAddr, byte destBus, byte srcAddr, byte srcBus, byte pid, byte ext, byte command,
                           byte[] data, short length)
  {
    this.destAddr = destAddr;
    this.destBus = destBus;
    this.srcAddr = srcAddr;
    this.srcBus = srcBus;
    this.pid = pid;
    this.ext = ext;
    this.command = command;
    this.data = data == null ? new byte[0] : data;
    this.length = length;
  }

  public int getDestAddr() { return destAddr & 0xFF; }
  public int getDestBus() { return destBus & 0xFF; }
  public int getSrcAddr() { return srcAddr & 0xFF; }
  public int getSrcBus() { return srcBus & 0xFF; }
  public int getPid() { return pid & 0xFF; }
  public int getExt() { return ext & 0xFF; }
  public int getCommand() { return command & 0xFF; }
  public byte[] getData() { return data; }
  public int getLength() { return length; }

  private final byte destAddr, destBus, srcAddr, srcBus, pid, ext, command;
  private final byte[] data;
  private final short length;
}

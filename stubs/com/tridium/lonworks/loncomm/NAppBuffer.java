// Stand-in for the LonWorks driver framework's application buffer: a LON message in network-interface form (a 16-byte header, then the message code and data) with its addressing and service (com.tridium.lonworks.loncomm).
package com.tridium.lonworks.loncomm;

import javax.baja.lonworks.LonException;
import javax.baja.lonworks.LonMessage;
import javax.baja.lonworks.datatypes.BSubnetNode;
import javax.baja.lonworks.datatypes.LonAddress;
import javax.baja.lonworks.enums.BLonRepeatTimer;
import javax.baja.lonworks.enums.BLonServiceType;
import javax.baja.lonworks.io.AppBuffer;
import javax.baja.lonworks.io.LonInputStream;
import javax.baja.lonworks.io.LonOutputStream;

import com.tridium.lonworks.enums.BLonCompletionCode;

public class NAppBuffer extends AppBuffer implements LinkedQueue.Linkable
{
  /*
   * Header bytes: 0 command, 1 length after the first two bytes, 2 tag (low 4 bits), 3 flags
   * (1 response, 2 no transaction, 4 authenticate, 8 priority, 16 explicit address), 4 length of
   * the message (code and data), 5 address format, 6 service type, 7 queue, 8 completion code,
   * 9 retry count, 10 repeat timer, 11 transmit timer; the message code is byte 16.
   */
  static final int HDR = 16;

  public static NAppBuffer makeAppBuffer() { return new NAppBuffer(new byte[HDR + 1]); }

  public static NAppBuffer makeAppBuffer(byte[] network) { return new NAppBuffer(network.clone()); }

  private NAppBuffer(byte[] net)
  {
    if (net.length < HDR + 1) net = java.util.Arrays.copyOf(net, HDR + 1);
    this.net = net;
  }

  /** The buffer in network-interface form (changes write through). */
  public byte[] getReadBuffer() { return net; }
  public int getWriteBufferLen() { return net.length; }
  public byte[] toNetworkBytes()
  {
    net[1] = (byte)(net.length - 2);
    net[4] = (byte)(net.length - HDR);
    return net.clone();
  }

  public void setCommand(int cmd) { net[0] = (byte)cmd; }
  public int getTag() { return net[2] & 0x0f; }
  public void setTag(int tag) { net[2] = (byte)(tag & 0x0f); }

  private boolean flag(int f) { return (net[3] & f) != 0; }
  private void flag(int f, boolean on) { net[3] = (byte)(on ? net[3] | f : net[3] & ~f); }
  public boolean isResp() { return flag(1); }
  public boolean isResponse() { return flag(1) || getQueue() == 6; }
  public void setResp(boolean b) { flag(1, b); }
  public void setNoTransaction(boolean b) { flag(2, b); }
  public boolean isAuthenticate() { return flag(4); }
  public boolean isPriority() { return flag(8); }
  public void setPriority(boolean b) { flag(8, b); }
  public void setExplicitAddress(boolean b) { flag(16, b); }

  public BLonServiceType getServiceType() { return BLonServiceType.make(net[6]); }
  public void setServiceType(BLonServiceType t) { net[6] = (byte)t.getOrdinal(); }
  public void setServiceType(BLonServiceType t, boolean received) { setServiceType(t); }

  public int getQueue() { return net[7]; }
  public void setQueue(int q) { net[7] = (byte)q; }
  public BLonCompletionCode getComplCode() { return BLonCompletionCode.make(net[8]); }
  public void setComplCode(BLonCompletionCode c) { net[8] = (byte)c.getOrdinal(); }

  public int getRetryCount() { return net[9]; }
  public void setRetryCount(int n) { net[9] = (byte)n; }
  public BLonRepeatTimer getRepeatTimer() { return BLonRepeatTimer.make(net[10] & 0x0f); }
  public BLonRepeatTimer getTransmitTimer() { return BLonRepeatTimer.make(net[11] & 0x0f); }

  public LonAddress getDestAddress() { return dest; }
  public void setDestAddress(LonAddress a) { dest = a; if (a != null) net[5] = (byte)a.getAddressType(); }
  public LonAddress getSourceAddress() { return source; }
  public void setSourceAddress(BSubnetNode a) { source = a; }

  public int getMessageCode() { return net[HDR] & 0xff; }

  /** The message (its code, then its data). */
  public void setMessage(LonMessage msg)
  {
    LonOutputStream out = new LonOutputStream();
    out.writeUnsigned8(msg.getMessageCode());
    msg.toOutputStream(out);
    setMessageBytes(out.toByteArray());
  }

  /** Reads len bytes of message (code and data) from the stream. */
  public void readMessage(LonInputStream in, int len) throws LonException
  {
    setMessageBytes(in.readByteArray(Math.max(0, Math.min(len, in.available()))));
  }

  public void writeMessage(LonOutputStream out) { out.write(net, HDR, net.length - HDR); }

  private void setMessageBytes(byte[] m)
  {
    byte[] n = new byte[HDR + Math.max(1, m.length)];
    System.arraycopy(net, 0, n, 0, HDR);
    System.arraycopy(m, 0, n, HDR, m.length);
    net = n;
    toNetworkBytes();
  }

  public LinkedQueue.Linkable getNext() { return next; }
  public void setNext(LinkedQueue.Linkable n) { next = n; }

  /** Why the message failed, set with a failed completion. */
  public LonException exception;

  public String toString() { return "AppBuffer code " + getMessageCode() + " to " + dest; }

  private byte[] net;
  private LonAddress dest;
  private LonAddress source;
  private LinkedQueue.Linkable next;
}


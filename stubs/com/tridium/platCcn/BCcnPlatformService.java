// Stand-in for the platform's CCN comm service (com.tridium.platCcn.BCcnPlatformService), the
// station side of the native driver that runs the controller bus. Here it runs the bus over the
// serial port stand-in (javax.baja.serial.SerialPorts): each request goes out as one message,
//   [destAddr][destBus][srcAddr][srcBus][dataLength][pid][ext][command][data...]
// (the header the driver's UDP tunnel also uses), and the controller at the far end answers with a
// message of the same form, command 6 (ack, data = [table no hi][lo][block][block data...]) or
// 21 (refused, data = [code]). Messages that answer no request go to the registered listener.
// Request commands and data of this stand-in:
//   11 read table      [table address]
//   12 write table     [table address][offset][bytes...]
//   13 read variable   [var hi][var lo]
//   14 force variable  [var hi][var lo][level][IEEE float, 4 bytes]
//   15 auto variable   [var hi][var lo][level]
//   16 read object     [type hi][type lo][instance][block][name...]
//   17 rename table    [table address][new name, 8 bytes]
// where a table address is [0][0][block][name, 8 bytes] for a table named by name, else
// [ff][ff][block][type hi][type lo][instance]. Plain stand-in: no baud rate or CRC.
package com.tridium.platCcn;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.baja.serial.BISerialPort;
import javax.baja.serial.BSerialHelper;
import javax.baja.sys.BAbstractService;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BCcnPlatformService extends BAbstractService
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BCcnPlatformService.class);

  public void registerUnsolMsgListener(CcnUnsolMsgListener l) { if (!listeners.contains(l)) listeners.add(l); }

  /** Opens the serial port named in the settings; 0 when open, -1 when the port cannot be had. */
  public synchronized int openDriverComm(CcnCommProps props)
  {
    closeDriver();
    this.props = props;
    try
    {
      BSerialHelper helper = new BSerialHelper();
      helper.setPortName(props.getCommPort());
      port = helper.open("ccn");
      in = port.getInputStream();
      out = port.getOutputStream();
    }
    catch (Exception e)
    {
      port = null;
      return -1;
    }
    Thread t = new Thread(this::receive, "CcnDriver:" + props.getCommPort());
    t.setDaemon(true);
    reader = t;
    t.start();
    return 0;
  }

  public synchronized void closeDriver()
  {
    if (port != null) port.close();
    port = null;
    reader = null;
    synchronized (lock) { lock.notifyAll(); }
  }

  public boolean isDriverOpen() { return port != null; }

  /** The serial port the driver has open, or null. */
  public String getPortName() { CcnCommProps p = props; return port == null || p == null ? null : p.getCommPort(); }

  public int changeExtendedParams(boolean broadcastAck, boolean alarmAck, short rxTimeout, byte addr, byte bus, int baud)
  {
    if (props == null) return -1;
    props = new CcnCommProps(props.getCommPort(), baud, addr, bus, rxTimeout, alarmAck, broadcastAck);
    return 0;
  }

  public void setLowLevelDebug(boolean on, int mask) { debug = on; }

  public CcnResponseBuffer readTable(CcnTableDef def)
  {
    return transact(def.getAddr(), def.getBus(), 11, tableAddress(def), def.getPid());
  }

  public CcnResponseBuffer writeTable(CcnTableDef def, byte[] data)
  {
    ByteArrayOutputStream b = new ByteArrayOutputStream();
    b.writeBytes(tableAddress(def));
    b.write(def.getOffset());
    b.writeBytes(data == null ? new byte[0] : data);
    return transact(def.getAddr(), def.getBus(), 12, b.toByteArray(), def.getPid());
  }

  public CcnResponseBuffer changeTableName(CcnTableDef def)
  {
    ByteArrayOutputStream b = new ByteArrayOutputStream();
    b.writeBytes(tableAddress(new CcnTableDef((byte)def.getAddr(), (byte)def.getBus(), null, (short)def.getType(),
      (byte)def.getInstance(), (byte)def.getBlock(), (byte)0, (byte)0)));
    b.writeBytes(name8(def.getName()));
    return transact(def.getAddr(), def.getBus(), 17, b.toByteArray(), def.getPid());
  }

  public CcnResponseBuffer readVariable(CcnVariableDef def)
  {
    return transact(def.getAddr(), def.getBus(), 13, new byte[] { (byte)(def.getVarNo() >> 8), (byte)def.getVarNo() }, def.getPid());
  }

  public CcnResponseBuffer writeVariable(CcnVariableDef def, float value)
  {
    int bits = Float.floatToIntBits(value);
    return transact(def.getAddr(), def.getBus(), 14, new byte[] { (byte)(def.getVarNo() >> 8), (byte)def.getVarNo(),
      (byte)def.getForceLevel(), (byte)(bits >> 24), (byte)(bits >> 16), (byte)(bits >> 8), (byte)bits }, def.getPid());
  }

  public CcnResponseBuffer autoVariable(CcnVariableDef def)
  {
    return transact(def.getAddr(), def.getBus(), 15, new byte[] { (byte)(def.getVarNo() >> 8), (byte)def.getVarNo(),
      (byte)def.getAutoLevel() }, def.getPid());
  }

  public CcnResponseBuffer readObjectData(CcnObjectDef def)
  {
    ByteArrayOutputStream b = new ByteArrayOutputStream();
    b.write(def.getType() >> 8);
    b.write(def.getType());
    b.write(def.getInstance());
    b.write(def.getBlock());
    if (def.getName() != null) b.writeBytes(def.getName());
    return transact(def.getAddr(), def.getBus(), 16, b.toByteArray(), def.getPid());
  }

  /** Sends a whole message as given (header and data) and returns the answer. */
  public CcnResponseBuffer sendByteArray(byte[] message)
  {
    if (message == null || message.length < 8) return null;
    return exchange(message[0] & 0xFF, message[1] & 0xFF, message);
  }

  ////////////////////////////////////////////////////////////////
  // The line
  ////////////////////////////////////////////////////////////////

  private static byte[] tableAddress(CcnTableDef def)
  {
    byte[] name = def.getName();
    if (name != null && name.length > 0)
    {
      byte[] a = new byte[11];
      a[2] = (byte)def.getBlock();
      System.arraycopy(name8(name), 0, a, 3, 8);
      return a;
    }
    return new byte[] { (byte)0xFF, (byte)0xFF, (byte)def.getBlock(), (byte)(def.getType() >> 8), (byte)def.getType(), (byte)def.getInstance() };
  }

  private static byte[] name8(byte[] name)
  {
    byte[] n = new byte[8];
    Arrays.fill(n, (byte)' ');
    if (name != null) System.arraycopy(name, 0, n, 0, Math.min(8, name.length));
    return n;
  }

  private CcnResponseBuffer transact(int addr, int bus, int command, byte[] data, byte pid)
  {
    CcnCommProps p = props;
    if (p == null) return null;
    ByteArrayOutputStream m = new ByteArrayOutputStream();
    m.write(addr);
    m.write(bus);
    m.write(p.getElemAddr());
    m.write(p.getBusAddr());
    m.write(data.length);
    m.write(pid == -1 ? nextPid() : pid);
    m.write(0);
    m.write(command);
    m.writeBytes(data);
    return exchange(addr, bus, m.toByteArray());
  }

  private synchronized int nextPid() { pid = (pid + 1) & 0x7F; return pid; }

  /** Writes the message and waits for the answer of the element it goes to; null on timeout. */
  private CcnResponseBuffer exchange(int addr, int bus, byte[] message)
  {
    synchronized (exchangeLock)
    {
      OutputStream o = out;
      if (port == null || o == null) return null;
      synchronized (lock)
      {
        answer = null;
        waitAddr = addr;
        waitBus = bus;
        try
        {
          o.write(message);
          o.flush();
        }
        catch (Exception e)
        {
          waitAddr = -1;
          return null;
        }
        CcnCommProps p = props;
        long end = System.currentTimeMillis() + (p != null && p.getResponseTimeout() > 0 ? p.getResponseTimeout() : 1000);
        while (answer == null && port != null)
        {
          long left = end - System.currentTimeMillis();
          if (left <= 0) break;
          try { lock.wait(left); } catch (InterruptedException e) { break; }
        }
        waitAddr = -1;
        CcnResponseBuffer a = answer;
        answer = null;
        return a;
      }
    }
  }

  private void receive()
  {
    Thread me = Thread.currentThread();
    try
    {
      InputStream i = in;
      while (reader == me)
      {
        byte[] h = new byte[8];
        for (int k = 0; k < 8; k++) h[k] = (byte)read(i);
        byte[] data = new byte[h[4] & 0xFF];
        for (int k = 0; k < data.length; k++) data[k] = (byte)read(i);
        received(h, data);
      }
    }
    catch (Exception e)
    {
      // the port closed
    }
  }

  private static int read(InputStream i) throws Exception
  {
    int c = i.read();
    if (c < 0) throw new java.io.EOFException();
    return c;
  }

  private void received(byte[] h, byte[] data)
  {
    int srcAddr = h[2] & 0xFF, srcBus = h[3] & 0xFF, command = h[7] & 0xFF;
    synchronized (lock)
    {
      if (waitAddr == srcAddr && waitBus == srcBus && (command == 6 || command == 21) && answer == null)
      {
        answer = new CcnResponseBuffer((byte)command, data);
        lock.notifyAll();
        return;
      }
    }
    CcnUnsolicitedMsg msg = new CcnUnsolicitedMsg(h[0], h[1], h[2], h[3], h[5], h[6], h[7], data, (short)data.length);
    CcnCommProps p = props;
    if (command == 30 && p != null && p.isAlarmAcknowledger())
    {
      try
      {
        out.write(new byte[] { h[2], h[3], h[0], h[1], 1, h[5], 0, 6, 0 });
        out.flush();
      }
      catch (Exception e) { }
    }
    for (CcnUnsolMsgListener l : listeners)
    {
      try { l.unsolicitedMessageReceived(msg); }
      catch (Exception e) { if (debug) e.printStackTrace(); }
    }
  }

  private final List<CcnUnsolMsgListener> listeners = new CopyOnWriteArrayList<>();
  private final Object lock = new Object();
  private final Object exchangeLock = new Object();
  private volatile CcnCommProps props;
  private volatile BISerialPort port;
  private volatile Thread reader;
  private volatile InputStream in;
  private volatile OutputStream out;
  private int waitAddr = -1, waitBus = -1;
  private CcnResponseBuffer answer;
  private int pid;
  private boolean debug;
}

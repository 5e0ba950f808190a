package com.tridium.ccn;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.baja.serial.SerialPorts;

/**
 * Scripted CCN controllers on the far end of a serial stand-in port (the bus the platform CCN
 * service stand-in runs): each answers the table blocks it was given with an ack (command 6),
 * others with a refusal (21, table not defined); writes and variable commands are acked and kept.
 */
class CcnControllers implements Runnable
{
  /** A message as a controller sees it. */
  static final class Msg
  {
    int destAddr, destBus, srcAddr, srcBus, pid, command;
    byte[] data;
  }

  CcnControllers(String portName)
  {
    port = SerialPorts.far(portName);
    Thread t = new Thread(this, "CcnControllers:" + portName);
    t.setDaemon(true);
    t.start();
  }

  /** Gives the controller at bus:elem a table block (the data after the block header). */
  void block(int bus, int elem, int type, int instance, int block, int tableNo, byte[] blockData)
  {
    byte[] d = new byte[3 + blockData.length];
    d[0] = (byte)(tableNo >> 8);
    d[1] = (byte)tableNo;
    d[2] = (byte)block;
    System.arraycopy(blockData, 0, d, 3, blockData.length);
    tables.put(key(bus, elem, type, instance, block), d);
  }

  /** Block 1 of a table: its type, name, block count and point count (the size of block 2). */
  static byte[] header(int type, String name, int blockCount, int points)
  {
    byte[] b = new byte[37];
    b[0] = (byte)(type >> 8);
    b[1] = (byte)type;
    byte[] n = String.format("%-8s", name).getBytes();
    System.arraycopy(n, 0, b, 2, 8);
    b[12] = (byte)blockCount;
    for (int i = 0; i < blockCount && 14 + 2 * i < b.length; i++) b[14 + 2 * i] = 3;   // read and write
    b[15] = (byte)(12 * points);
    return b;
  }

  void close() { port.close(); }

  /** Sends a message unasked, as a controller on the bus would. */
  void send(int srcBus, int srcAddr, int destBus, int destAddr, int command, byte[] data) throws java.io.IOException
  {
    port.getOutputStream().write(frame(destAddr, destBus, srcAddr, srcBus, 0, command, data));
  }

  public void run()
  {
    try
    {
      InputStream in = port.getInputStream();
      OutputStream out = port.getOutputStream();
      while (true)
      {
        Msg m = new Msg();
        m.destAddr = read(in);
        m.destBus = read(in);
        m.srcAddr = read(in);
        m.srcBus = read(in);
        int len = read(in);
        m.pid = read(in);
        read(in);
        m.command = read(in);
        m.data = new byte[len];
        for (int i = 0; i < len; i++) m.data[i] = (byte)read(in);
        received.add(m);
        byte[] reply = answer(m);
        if (reply != null) out.write(frame(m.srcAddr, m.srcBus, m.destAddr, m.destBus, m.pid, reply[0], java.util.Arrays.copyOfRange(reply, 1, reply.length)));
      }
    }
    catch (Exception e)
    {
      // port closed
    }
  }

  /** The reply command and data, or null for no answer (no controller at the address). */
  private byte[] answer(Msg m)
  {
    if (!hasController(m.destBus, m.destAddr)) return null;
    if (m.command == 11 && (m.data[0] & 0xff) == 0xff)
    {
      int block = m.data[2] & 0xff, type = ((m.data[3] & 0xff) << 8) | (m.data[4] & 0xff), inst = m.data[5] & 0xff;
      byte[] d = tables.get(key(m.destBus, m.destAddr, type, inst, block));
      return d == null ? new byte[] { 21, 4 } : concat(6, d);
    }
    if (m.command == 12)
    {
      int block = m.data[2] & 0xff, type = ((m.data[3] & 0xff) << 8) | (m.data[4] & 0xff), inst = m.data[5] & 0xff;
      byte[] old = tables.get(key(m.destBus, m.destAddr, type, inst, block));
      if (old == null) return new byte[] { 21, 4 };
      byte[] d = old.clone();
      System.arraycopy(m.data, 7, d, 3, Math.min(m.data.length - 7, d.length - 3));
      tables.put(key(m.destBus, m.destAddr, type, inst, block), d);
      return new byte[] { 6 };
    }
    return new byte[] { 6 };
  }

  private boolean hasController(int bus, int elem)
  {
    String prefix = bus + ":" + elem + ":";
    for (String k : tables.keySet()) if (k.startsWith(prefix)) return true;
    return false;
  }

  private static byte[] concat(int command, byte[] d)
  {
    byte[] r = new byte[d.length + 1];
    r[0] = (byte)command;
    System.arraycopy(d, 0, r, 1, d.length);
    return r;
  }

  private static int read(InputStream in) throws Exception
  {
    int c = in.read();
    if (c < 0) throw new java.io.EOFException();
    return c;
  }

  static byte[] frame(int destAddr, int destBus, int srcAddr, int srcBus, int pid, int command, byte[] data)
  {
    ByteArrayOutputStream b = new ByteArrayOutputStream();
    b.write(destAddr);
    b.write(destBus);
    b.write(srcAddr);
    b.write(srcBus);
    b.write(data.length);
    b.write(pid);
    b.write(3);
    b.write(command);
    b.writeBytes(data);
    return b.toByteArray();
  }

  private static String key(int bus, int elem, int type, int instance, int block)
  {
    return bus + ":" + elem + ":" + type + ":" + instance + ":" + block;
  }

  private final SerialPorts.Line port;
  final Map<String, byte[]> tables = new ConcurrentHashMap<>();
  final List<Msg> received = new CopyOnWriteArrayList<>();
}

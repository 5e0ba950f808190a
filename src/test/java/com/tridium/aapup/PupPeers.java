package com.tridium.aapup;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import javax.baja.serial.SerialPorts;

/**
 * Scripted PUP peers on the far end of a serial stand-in port: each request frame goes to the
 * peer with its unit number, whose answer (if any) is framed and sent back.
 */
class PupPeers implements Runnable
{
  /** A request as the peer sees it. */
  static final class Request
  {
    int unit;
    int command;
    byte[] data;
  }

  PupPeers(String portName)
  {
    port = SerialPorts.far(portName);
    Thread t = new Thread(this, "PupPeers:" + portName);
    t.setDaemon(true);
    t.start();
  }

  /** The peer at this unit: it maps a request to the reply's code and data, or null. */
  void peer(int unit, Function<Request, int[]> answer) { peers.put(unit, answer); }

  void close() { port.close(); }

  /** Sends a frame unasked, as a unit on the bus would. */
  void send(int unit, int... codeAndData) throws java.io.IOException { port.getOutputStream().write(frame(unit, codeAndData)); }

  /** The first request seen with this command, waiting up to two seconds for it. */
  Request awaitRequest(int command) throws InterruptedException
  {
    for (int i = 0; i < 200; i++)
    {
      for (Request r : requests) if (r.command == command) return r;
      Thread.sleep(10);
    }
    return null;
  }

  public void run()
  {
    try
    {
      InputStream in = port.getInputStream();
      OutputStream out = port.getOutputStream();
      while (true)
      {
        if (in.read() != 2) continue;
        int lo = in.read(), hi = in.read(), len = in.read();
        Request r = new Request();
        r.unit = lo | (hi << 8);
        r.command = in.read();
        int rest = len - 4;
        if (len == 0) rest = (in.read() | in.read() << 8) - 6;   // a two-byte count follows the command
        r.data = new byte[rest - 1];
        for (int i = 0; i < r.data.length; i++) r.data[i] = (byte)in.read();
        in.read();   // checksum
        requests.add(r);
        Function<Request, int[]> p = peers.get(r.unit);
        int[] reply = p == null ? null : p.apply(r);
        if (reply != null) out.write(frame(r.unit, reply));
      }
    }
    catch (Exception e)
    {
      // port closed
    }
  }

  /** A reply frame from the unit: code and data given as reply[0..]. */
  static byte[] frame(int unit, int... codeAndData)
  {
    ByteArrayOutputStream b = new ByteArrayOutputStream();
    b.write(2);
    b.write(unit & 0xFF);
    b.write(unit >> 8);
    b.write(codeAndData.length + 4);
    for (int v : codeAndData) b.write(v);
    int sum = 0;
    for (byte x : b.toByteArray()) sum = ((sum ^ (x & 0xFF)) + 1) & 0xFF;
    b.write(sum);
    return b.toByteArray();
  }

  /** An ack reply (regions, status). */
  static int[] ack(int regions, int status) { return new int[] { 0x81, regions, status }; }

  /** A numeric attribute reply: name, data type and a little-endian 32-bit value. */
  static int[] numeric(String attr, int type, int value)
  {
    return new int[] { 0x82, attr.charAt(0) | 0x80, attr.charAt(1) | 0x80, type,
      value & 0xFF, (value >> 8) & 0xFF, (value >> 16) & 0xFF, (value >>> 24) & 0xFF };
  }

  /** The attribute name of a read-attribute request. */
  static String attribute(Request r)
  {
    return "" + (char)(r.data[2] & 0x7F) + (char)(r.data[3] & 0x7F);
  }

  private final SerialPorts.Line port;
  private final Map<Integer, Function<Request, int[]>> peers = new ConcurrentHashMap<>();
  final java.util.List<Request> requests = new java.util.concurrent.CopyOnWriteArrayList<>();
}

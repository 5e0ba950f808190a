// Stand-in for the framework's fox protocol (com.tridium.fox.session): the fox multicast server
// that stations answer roll calls on. The roll call goes to a multicast group on this machine's
// loopback interface only; each running fox service answers it with what it tells of its station.
package com.tridium.fox.session;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

public class MulticastServer
{
  /** Told how far a roll call has got, in percent. */
  public interface RollcallCallback
  {
    void completed(int percentage);
  }

  /** Answers each roll call with the text the supplier gives (its station's; none while it gives null), until stopped. */
  public synchronized void start(Supplier<String> answer) throws java.io.IOException
  {
    stop();
    MulticastSocket s = socket(PORT);
    s.joinGroup(new InetSocketAddress(group(), PORT), loopback());
    socket = s;
    Thread t = new Thread(() -> {
      byte[] buf = new byte[512];
      while (!s.isClosed())
      {
        try
        {
          DatagramPacket p = new DatagramPacket(buf, buf.length);
          s.receive(p);
          if (!ROLLCALL.equals(new String(p.getData(), 0, p.getLength(), StandardCharsets.UTF_8))) continue;
          String text = answer.get();
          if (text == null) continue;
          byte[] a = text.getBytes(StandardCharsets.UTF_8);
          s.send(new DatagramPacket(a, a.length, p.getSocketAddress()));
        }
        catch (java.io.IOException e) { if (s.isClosed()) return; }
      }
    }, "fox:multicast");
    t.setDaemon(true);
    t.start();
  }

  public synchronized void stop()
  {
    if (socket != null) socket.close();
    socket = null;
  }

  /** Calls the roll on this machine: the answers of the stations that come within the timeout (milliseconds). */
  public static List<String> rollcall(long timeout, RollcallCallback callback) throws java.io.IOException
  {
    List<String> answers = new ArrayList<>();
    try (MulticastSocket s = socket(0))
    {
      byte[] call = ROLLCALL.getBytes(StandardCharsets.UTF_8);
      s.send(new DatagramPacket(call, call.length, group(), PORT));
      long start = System.currentTimeMillis(), left;
      byte[] buf = new byte[512];
      while ((left = start + timeout - System.currentTimeMillis()) > 0)
      {
        s.setSoTimeout((int)Math.min(left, 250));
        try
        {
          DatagramPacket p = new DatagramPacket(buf, buf.length);
          s.receive(p);
          answers.add(new String(p.getData(), 0, p.getLength(), StandardCharsets.UTF_8));
        }
        catch (java.net.SocketTimeoutException e) { /* none this while */ }
        callback.completed((int)Math.min(99, (System.currentTimeMillis() - start) * 100 / timeout));
      }
    }
    callback.completed(100);
    return answers;
  }

  private static MulticastSocket socket(int port) throws java.io.IOException
  {
    MulticastSocket s = new MulticastSocket(port);
    s.setNetworkInterface(loopback());
    return s;
  }

  private static NetworkInterface loopback() throws java.io.IOException { return NetworkInterface.getByInetAddress(InetAddress.getLoopbackAddress()); }
  private static InetAddress group() throws java.io.IOException { return InetAddress.getByName("239.255.19.11"); }

  /** The roll call's port (the fox port's number, for datagrams). */
  static final int PORT = 1911;
  private static final String ROLLCALL = "fox rollcall";

  private MulticastSocket socket;
}

// Stand-in for a BACnet field device on this machine (for the BACnet driver stand-in's client).
package standin;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import com.tridium.bacnet.asn.AsnUtil;

/**
 * A device answering the BACnet client stand-in's requests (one UDP datagram each, see
 * com.tridium.bacnet.stack.client.BacnetClient) from its own state: its name and supported
 * services, its event-enrolled objects, its password, whether its communication is enabled and
 * how it was last reinitialized. While communication is disabled it answers only
 * DeviceCommunicationControl and ReinitializeDevice, as a device does.
 * From the start program: run standin.BacnetPeer start 47809, then addEvent on what it returns.
 */
public class BacnetPeer implements Runnable
{
  public static BacnetPeer start(int port) throws Exception
  {
    BacnetPeer p = new BacnetPeer(new DatagramSocket(port, InetAddress.getLoopbackAddress()));
    Thread t = new Thread(p, "BacnetPeer:" + p.getPort());
    t.setDaemon(true);
    t.start();
    return p;
  }

  private BacnetPeer(DatagramSocket socket) { this.socket = socket; }

  public int getPort() { return socket.getLocalPort(); }

  public void close() { socket.close(); }

  /** An event-enrolled object: "type:instance", event state (0 normal), acked transitions ("111"), type, priority, class. */
  public void addEvent(String objectId, int eventState, String acked, int eventType, int priority, int notificationClass)
  {
    events.add(new Object[] { objectId, eventState, acked, eventType, priority, notificationClass });
  }

  public String name = "peer";
  public int deviceInstance = 1001;
  public int vendorId = 999;
  public int protocolRevision = 14;
  /** BackupAndRestoreState: 0 idle, 3 performing a backup, 4 performing a restore. */
  public volatile int backupState;
  /** The configuration files: object id ("10:n") to name and content. */
  public final java.util.Map<String, String> fileNames = new java.util.LinkedHashMap<>();
  public final java.util.Map<String, byte[]> files = new java.util.LinkedHashMap<>();
  /** Objects made by CreateObject ("type:instance"). */
  public final List<String> objects = new java.util.concurrent.CopyOnWriteArrayList<>();

  public void addFile(String objectId, String fileName, String content)
  {
    fileNames.put(objectId, fileName);
    files.put(objectId, content.getBytes(StandardCharsets.UTF_8));
  }

  public String fileContent(String objectId) { return new String(files.get(objectId), StandardCharsets.UTF_8); }
  /** Supported services, bit 0 first (summaries, files, create/delete, read/write property, DCC, reinitialize). */
  public String servicesSupported = bits(3, 4, 6, 7, 10, 11, 12, 15, 17, 20, 39);

  static String bits(int... set)
  {
    char[] c = new char[40];
    java.util.Arrays.fill(c, '0');
    for (int i : set) c[i] = '1';
    return new String(c);
  }
  public String password = "";
  public volatile boolean commEnabled = true;
  public volatile int lastReinitialize = -1;

  public void run()
  {
    while (!socket.isClosed())
    {
      try
      {
        DatagramPacket p = new DatagramPacket(new byte[8192], 8192);
        socket.receive(p);
        // Each request is one UTF-8 text datagram whose fields are split on '|', keeping empty
        // ones, and each answer echoes the first field ahead of its own text. A BACnet/IP device
        // instead exchanges binary BVLL, NPDU and APDU frames, and this peer listens on the
        // loopback address only.
        String[] r = new String(p.getData(), 0, p.getLength(), StandardCharsets.UTF_8).split("\\|", -1);
        String answer = answer(r);
        if (answer == null) continue;
        byte[] b = (r[0] + "|" + answer).getBytes(StandardCharsets.UTF_8);
        socket.send(new DatagramPacket(b, b.length, p.getAddress(), p.getPort()));
      }
      catch (Exception e)
      {
        // closed, or a bad request: go on
      }
    }
  }

  private String answer(String[] r)
  {
    String service = r.length > 1 ? r[1] : "";
    if (service.equals("deviceCommunicationControl"))
    {
      if (!password.equals(r[4])) return "err|password failure";
      commEnabled = r[3].equals("0");
      return "ok|";
    }
    if (service.equals("reinitializeDevice"))
    {
      if (!password.equals(r[3])) return "err|password failure";
      int state = Integer.parseInt(r[2]);
      lastReinitialize = state;
      backupState = state == 2 ? 3 : state == 4 ? 4 : 0;
      commEnabled = true;
      return "ok|";
    }
    if (!commEnabled) return null;
    StringBuilder s = new StringBuilder("ok|");
    switch (service)
    {
      case "readProperty":
      {
        byte[] v = property(r[2], Integer.parseInt(r[3]), Integer.parseInt(r[4]));
        return v == null ? "err|unknown property" : s.append(AsnUtil.toHex(v)).toString();
      }
      case "writeProperty":
        return r[3].equals("153") ? "ok|" : "err|write access denied";
      case "atomicReadFile":
        return files.containsKey(r[2]) ? s.append(AsnUtil.toHex(files.get(r[2]))).toString() : "err|unknown object";
      case "atomicWriteFile":
        if (!files.containsKey(r[2])) return "err|unknown object";
        if (backupState != 4) return "err|file access denied";
        files.put(r[2], AsnUtil.fromHex(r[3]));
        return "ok|";
      case "createObject":
      {
        String id = r[3].isEmpty() ? r[2] + ":" + (objects.size() + 1) : r[3];
        if (objects.contains(id)) return "err|object identifier already exists";
        objects.add(id);
        return s.append(id).toString();
      }
      case "deleteObject":
        return objects.remove(r[2]) ? "ok|" : "err|unknown object";
      case "getEventInformation":
        for (Object[] e : events) item(s, e[0] + "," + e[1] + "," + e[2]);
        return s.toString();
      case "getAlarmSummary":
        for (Object[] e : events) if ((Integer)e[1] != 0) item(s, e[0] + "," + e[1] + "," + e[2]);
        return s.toString();
      case "getEnrollmentSummary":
      {
        int ack = Integer.parseInt(r[2]), state = Integer.parseInt(r[3]), type = Integer.parseInt(r[4]);
        int min = Integer.parseInt(r[5]), max = Integer.parseInt(r[6]);
        long nc = Long.parseLong(r[7]);
        for (Object[] e : events)
        {
          boolean acked = !((String)e[2]).contains("0");
          if (ack == 1 && !acked || ack == 2 && acked) continue;
          int st = (Integer)e[1];
          if (state == 0 && st == 0 || state == 2 && st != 0 || state == 1 && st != 1) continue;
          if (type >= 0 && (Integer)e[3] != type) continue;
          if ((Integer)e[4] < min || (Integer)e[4] > max) continue;
          if (nc >= 0 && (Integer)e[5] != nc) continue;
          item(s, e[0] + "," + e[3] + "," + e[1] + "," + e[4] + "," + e[5]);
        }
        return s.toString();
      }
      default:
        return "err|unrecognized service";
    }
  }

  /** A property value, ASN.1 encoded (BACnet application tags, as the client's AsnUtil encodes them); null for none. */
  private byte[] property(String objectId, int propertyId, int index)
  {
    String dev = "8:" + deviceInstance;
    if (fileNames.containsKey(objectId) && propertyId == 77) return AsnUtil.toAsnCharacterString(fileNames.get(objectId));
    if (!objectId.equals(dev)) return null;
    switch (propertyId)
    {
      case 77: return AsnUtil.toAsnCharacterString(name);
      // The supported services go out under application tag 8 as one ASCII '0' or '1' character
      // per service. BACnet instead encodes a bit string as an octet giving the count of unused
      // bits, followed by the bits packed eight to an octet.
      case 97: return tagged(8, servicesSupported.getBytes(StandardCharsets.US_ASCII));
      case 120: return AsnUtil.toAsnUnsigned(vendorId);
      case 139: return AsnUtil.toAsnUnsigned(protocolRevision);
      case 153: return AsnUtil.toAsnUnsigned(60);
      case 338: return AsnUtil.toAsnEnumerated(backupState);
      case 339: return AsnUtil.toAsnUnsigned(0);
      case 154:
      {
        if (index == 0) return AsnUtil.toAsnUnsigned(files.size());
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        for (String id : files.keySet())
        {
          String[] p = id.split(":");
          long v = ((long)Integer.parseInt(p[0]) << 22) | Integer.parseInt(p[1]);
          out.writeBytes(tagged(12, new byte[] { (byte)(v >> 24), (byte)(v >> 16), (byte)(v >> 8), (byte)v }));
        }
        return out.toByteArray();
      }
      default: return null;
    }
  }

  private static byte[] tagged(int tag, byte[] c)
  {
    java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
    if (c.length < 5) out.write((tag << 4) | c.length);
    else { out.write((tag << 4) | 5); out.write(c.length); }
    out.writeBytes(c);
    return out.toByteArray();
  }

  private static void item(StringBuilder s, String item)
  {
    if (s.charAt(s.length() - 1) != '|') s.append(';');
    s.append(item);
  }

  private final DatagramSocket socket;
  private final List<Object[]> events = new ArrayList<>();
}


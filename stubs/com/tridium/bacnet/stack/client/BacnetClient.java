// Stand-in for the BACnet driver's client layer: sends confirmed requests to a device and returns its answer. In this stand-in a request is one UDP datagram to the device's address on this machine, "id|service|arg|...", answered by "id|ok|item;item..." or "id|err|reason" (standin.BacnetPeer is such a device) (com.tridium.bacnet.stack.client).
package com.tridium.bacnet.stack.client;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicInteger;

import javax.baja.bacnet.BacnetException;
import javax.baja.bacnet.datatypes.BBacnetAddress;
import javax.baja.bacnet.datatypes.BBacnetObjectIdentifier;
import javax.baja.bacnet.datatypes.BBacnetRecipientProcess;
import javax.baja.bacnet.datatypes.BBacnetDateTime;
import javax.baja.bacnet.enums.BBacnetCommControl;
import javax.baja.bacnet.enums.BBacnetReinitializedDeviceState;
import javax.baja.bacnet.enums.BCharacterSetEncoding;
import javax.baja.sys.BEnum;
import javax.baja.sys.BRelTime;

import com.tridium.bacnet.asn.AsnUtil;
import com.tridium.bacnet.services.confirmed.ReadRangeAck;

import com.tridium.bacnet.asn.NAlarmSummary;
import com.tridium.bacnet.asn.NEnrollmentSummary;
import com.tridium.bacnet.asn.NEventSummary;

public class BacnetClient
{
  /** The answer's items; a device's error is a BacnetException, no answer a timeout. */
  public String[] request(BBacnetAddress address, String service, Object... args) throws Exception
  {
    int id = invokeIds.incrementAndGet() & 0xff;
    StringBuilder s = new StringBuilder().append(id).append('|').append(service);
    for (Object a : args) s.append('|').append(a == null ? "" : a);
    byte[] b = s.toString().getBytes(StandardCharsets.UTF_8);
    try (DatagramSocket socket = new DatagramSocket())
    {
      socket.setSoTimeout(timeout);
      for (int attempt = 0; attempt <= retries; attempt++)
      {
        socket.send(new DatagramPacket(b, b.length, address.getInetAddress(), address.getPort()));
        try
        {
          while (true)
          {
            DatagramPacket p = new DatagramPacket(new byte[8192], 8192);
            socket.receive(p);
            String[] r = new String(p.getData(), 0, p.getLength(), StandardCharsets.UTF_8).split("\\|", 3);
            if (r.length < 2 || !r[0].equals(String.valueOf(id))) continue;
            if (r[1].equals("err")) throw new BacnetException(r.length > 2 ? r[2] : "error");
            return r.length < 3 || r[2].isEmpty() ? new String[0] : r[2].split(";");
          }
        }
        catch (SocketTimeoutException e)
        {
          // retry
        }
      }
    }
    throw new BacnetException("no response from " + address.getHost() + ":" + address.getPort());
  }

  /** The property's value, ASN.1 encoded. */
  public byte[] readProperty(BBacnetAddress address, BBacnetObjectIdentifier objectId, int propertyId) throws Exception
  {
    return readProperty(address, objectId, propertyId, -1);
  }

  /** One element of an array property (index 0 is its length), ASN.1 encoded. */
  public byte[] readProperty(BBacnetAddress address, BBacnetObjectIdentifier objectId, int propertyId, int index) throws Exception
  {
    String[] r = request(address, "readProperty", objectId, propertyId, index);
    return r.length == 0 ? new byte[0] : AsnUtil.fromHex(r[0]);
  }

  /** The object identifiers of the device's object list (property 76). */
  public java.util.List<BBacnetObjectIdentifier> readObjectList(BBacnetAddress address, BBacnetObjectIdentifier deviceId) throws Exception
  {
    java.util.List<BBacnetObjectIdentifier> ids = new java.util.ArrayList<>();
    for (javax.baja.sys.BValue v : AsnUtil.fromAsn(readProperty(address, deviceId, 76)))
      if (v instanceof BBacnetObjectIdentifier) ids.add((BBacnetObjectIdentifier)v);
    return ids;
  }

  public void writeProperty(BBacnetAddress address, BBacnetObjectIdentifier objectId, int propertyId, byte[] value) throws Exception
  {
    request(address, "writeProperty", objectId, propertyId, AsnUtil.toHex(value));
  }

  /** The whole content of a file object. */
  public byte[] atomicReadFile(BBacnetAddress address, BBacnetObjectIdentifier fileId) throws Exception
  {
    String[] r = request(address, "atomicReadFile", fileId);
    return r.length == 0 ? new byte[0] : AsnUtil.fromHex(r[0]);
  }

  /** Replaces the content of a file object. */
  public void atomicWriteFile(BBacnetAddress address, BBacnetObjectIdentifier fileId, byte[] content) throws Exception
  {
    request(address, "atomicWriteFile", fileId, AsnUtil.toHex(content));
  }

  /** Creates an object of the type; the device picks the instance. The new object's id. */
  public BBacnetObjectIdentifier createObject(BBacnetAddress address, int objectType) throws Exception
  {
    return (BBacnetObjectIdentifier)BBacnetObjectIdentifier.DEFAULT.decodeFromString(request(address, "createObject", objectType, "")[0]);
  }

  public BBacnetObjectIdentifier createObject(BBacnetAddress address, BBacnetObjectIdentifier id) throws Exception
  {
    return (BBacnetObjectIdentifier)BBacnetObjectIdentifier.DEFAULT.decodeFromString(request(address, "createObject", id.getObjectType(), id)[0]);
  }

  public void deleteObject(BBacnetAddress address, BBacnetObjectIdentifier id) throws Exception
  {
    request(address, "deleteObject", id);
  }

  /** Items of a log buffer from the reference index on; the stand-in devices keep no logs. */
  public ReadRangeAck readRange(BBacnetAddress address, BBacnetObjectIdentifier objectId, int propertyId, int index,
    int rangeType, long referenceIndex, BBacnetDateTime referenceTime, int count) throws Exception
  {
    String[] r = request(address, "readRange", objectId, propertyId, referenceIndex, count);
    return new ReadRangeAck(Long.parseLong(r[0]), AsnUtil.fromHex(r.length > 1 ? r[1] : ""), r.length > 2 && r[2].equals("more"));
  }

  public Vector<NEventSummary> getEventInformation(BBacnetAddress address, BBacnetObjectIdentifier lastReceived) throws Exception
  {
    Vector<NEventSummary> v = new Vector<>();
    for (String item : request(address, "getEventInformation", lastReceived))
    {
      String[] f = item.split(",");
      v.add(new NEventSummary((BBacnetObjectIdentifier)BBacnetObjectIdentifier.DEFAULT.decodeFromString(f[0]), Integer.parseInt(f[1]), f[2]));
    }
    return v;
  }

  public Vector<NAlarmSummary> getAlarmSummary(BBacnetAddress address) throws Exception
  {
    Vector<NAlarmSummary> v = new Vector<>();
    for (String item : request(address, "getAlarmSummary"))
    {
      String[] f = item.split(",");
      v.add(new NAlarmSummary((BBacnetObjectIdentifier)BBacnetObjectIdentifier.DEFAULT.decodeFromString(f[0]), Integer.parseInt(f[1]), f[2]));
    }
    return v;
  }

  /** The enrollments that pass the filters (null or -1 for none). */
  public Vector<NEnrollmentSummary> getEnrollmentSummary(BBacnetAddress address, int acknowledgment,
    BBacnetRecipientProcess enrollment, int eventState, BEnum eventType, int[] priority, long notificationClass)
    throws Exception
  {
    Vector<NEnrollmentSummary> v = new Vector<>();
    String[] items = request(address, "getEnrollmentSummary", acknowledgment, eventState,
      eventType == null ? -1 : eventType.getOrdinal(), priority[0], priority[1], notificationClass);
    for (String item : items)
    {
      String[] f = item.split(",");
      v.add(new NEnrollmentSummary((BBacnetObjectIdentifier)BBacnetObjectIdentifier.DEFAULT.decodeFromString(f[0]),
        Integer.parseInt(f[1]), Integer.parseInt(f[2]), Integer.parseInt(f[3]), Integer.parseInt(f[4])));
    }
    return v;
  }

  /** Asks the device to restart, or to start or end a backup or restore. */
  public void reinitializeDevice(BBacnetAddress address, BBacnetReinitializedDeviceState state, String password,
    BCharacterSetEncoding charset) throws Exception
  {
    request(address, "reinitializeDevice", state.getOrdinal(), password == null ? "" : password);
  }

  /** Enables or disables the device's communication for the duration (0 for ever). */
  public void deviceCommunicationControl(BBacnetAddress address, BBacnetCommControl enableDisable, BRelTime duration,
    String password, BCharacterSetEncoding charset) throws Exception
  {
    request(address, "deviceCommunicationControl", duration.getMillis() / 60000, enableDisable.getOrdinal(),
      password == null ? "" : password);
  }

  public int timeout = 1500;
  public int retries = 1;
  private final AtomicInteger invokeIds = new AtomicInteger();
}


package com.tridium.nSnmp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.time.Duration;

import javax.baja.control.BNumericWritable;
import javax.baja.control.BStringPoint;
import javax.baja.firewall.BServerPort;
import javax.baja.naming.BOrd;
import javax.baja.security.BPassword;
import javax.baja.status.BStatusNumeric;
import javax.baja.status.BStatusString;
import javax.baja.sys.BComplex;
import javax.baja.sys.BString;
import javax.baja.sys.LocalizableRuntimeException;
import javax.baja.sys.Sys;

import com.tridium.nSnmp.alarm.BSnmpAlarmDeviceExt;
import com.tridium.nSnmp.alarm.BTrapType;
import com.tridium.nSnmp.comm.BSnmpUdpCommConfig;
import com.tridium.nSnmp.comm.SnmpListener;
import com.tridium.nSnmp.enums.BSnmpVariableTypeEnum;
import com.tridium.nSnmp.export.BSnmpNumericExport;
import com.tridium.nSnmp.messages.SnmpPDU;
import com.tridium.nSnmp.point.BSnmpStringProxyExt;
import com.tridium.nSnmp.snmptypes.ASNInput;
import com.tridium.nSnmp.snmptypes.SnmpNull;
import com.tridium.nSnmp.snmptypes.SnmpOID;
import com.tridium.nSnmp.snmptypes.SnmpString;
import com.tridium.nSnmp.snmptypes.SnmpVarBind;
import com.tridium.nSnmp.table.BSnmpSequenceElement;
import com.tridium.nSnmp.table.BSnmpTable;
import com.tridium.nSnmp.table.BSnmpTableElementTypeEnum;
import com.tridium.nSnmp.util.DisplayHintParser;
import com.tridium.nSnmp.version3.dto.SnmpV3Message;
import com.tridium.nSnmp.version3.securityModel.usmUser.BUsmUser;
import com.tridium.nSnmp.version3.securityModel.usmUser.BUsmUserTable;
import com.tridium.ndriver.datatypes.BIpAddress;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Behind the licence check (the network faults unlicensed at start): the network's receive comm
 * and listener answer SNMP requests for an exported point over UDP on this machine; a device of the
 * same network pings that agent and polls its proxy point from it.
 */
class SnmpAgentTest
{
  BSnmpNetwork net;
  BNumericWritable temp;
  DatagramSocket client;
  int agentPort;

  static final String VALUE_OID = "1.3.6.1.4.1.4131.1.6.1.1.1.3.1";

  @BeforeEach
  void start() throws Exception
  {
    temp = new BNumericWritable();
    Sys.getStation().getDrivers().add("SnmpTemp", temp);
    temp.set(BNumericWritable.fallback, new BStatusNumeric(21.5));
    temp.doExecute();

    net = new BSnmpNetwork();
    net.serviceStarted();
    BSnmpNumericExport export = new BSnmpNumericExport();
    export.setObjectOrd(BOrd.make("station:|slot:/Drivers/SnmpTemp"));
    export.setVariableType(BSnmpVariableTypeEnum.stringType);
    export.setIndex(1);
    net.getLocalDevice().getExports().add("temp", export);
    net.getLocalDevice().getExports().registerIoObject(export);

    BSnmpUdpCommConfig rcv = net.getReceiveConfig();
    rcv.setReceivePort(new BServerPort(0));
    rcv.setAddress(new BIpAddress("local", 0));
    rcv.setDefaultListener(new SnmpListener(net));
    rcv.comm().start();
    net.getSendConfig().comm().start();
    agentPort = rcv.getBoundPort();

    client = new DatagramSocket(0, InetAddress.getLoopbackAddress());
    client.setSoTimeout(1500);
  }

  @AfterEach
  void stop()
  {
    client.close();
    net.getReceiveConfig().comm().stop();
    net.getSendConfig().comm().stop();
    Sys.getStation().getDrivers().remove("SnmpTemp");
  }

  SnmpPDU request(SnmpPDU pdu) throws Exception
  {
    byte[] b = pdu.getData();
    client.send(new DatagramPacket(b, b.length, InetAddress.getLoopbackAddress(), agentPort));
    DatagramPacket p = new DatagramPacket(new byte[4096], 4096);
    try
    {
      client.receive(p);
    }
    catch (SocketTimeoutException e)
    {
      return null;
    }
    ASNInput in = new ASNInput(p.getData());
    in.getSequenceLength();
    int version = in.getInt();
    SnmpPDU rsp = version == 3 ? new SnmpV3Message(version) : new SnmpPDU(version);
    rsp.fromInputStream(in);
    return rsp;
  }

  static SnmpPDU get(int cmd, String community, String oid)
  {
    SnmpPDU pdu = new SnmpPDU();
    pdu.setVersion(1);
    pdu.setCommunity(community);
    pdu.setCommand(cmd);
    pdu.setReqid(7);
    pdu.addVariableBinding(new SnmpVarBind(new SnmpOID(oid), new SnmpNull()));
    return pdu;
  }

  @Test
  void getOfExportedPointAnswersItsValue() throws Exception
  {
    SnmpPDU rsp = request(get(160, "public", VALUE_OID));
    assertEquals(162, rsp.getCommand() & 0xFF);
    assertEquals(7, rsp.getReqid());
    assertEquals(0, rsp.getErrstat());
    SnmpVarBind vb = rsp.getVaribleBindingArray()[0];
    assertEquals(VALUE_OID, vb.getObjectID().toString());
    assertEquals("21.5", vb.getVariable().toStringValue());
  }

  @Test
  void getNextWalksToThePointNameAndSetIsRefusedForReadOnlyCommunity() throws Exception
  {
    SnmpPDU rsp = request(get(161, "public", "1.3.6.1.4.1.4131.1.6.1.1.1.1.1"));
    SnmpVarBind vb = rsp.getVaribleBindingArray()[0];
    assertEquals("1.3.6.1.4.1.4131.1.6.1.1.1.2.1", vb.getObjectID().toString());
    assertEquals("SnmpTemp", vb.getVariable().toStringValue());

    net.setReadWriteCommunity("secret");
    SnmpPDU set = get(163, "public", VALUE_OID);
    set.getVariableBindings().set(0, new SnmpVarBind(new SnmpOID(VALUE_OID), new SnmpString("5")));
    assertNull(request(set), "a set with the read-only community gets no answer");
    assertEquals(21.5, temp.getOut().getValue(), 0);
  }

  @Test
  void unknownObjectIsNoSuchObjectAndWrongCommunityIsIgnored() throws Exception
  {
    SnmpPDU rsp = request(get(160, "public", "1.3.6.1.4.1.4131.1.6.1.1.1.3.9"));
    assertEquals(128, rsp.getVaribleBindingArray()[0].getVariable().type);
    net.setReadOnlyCommunity("ro");
    net.setReadWriteCommunity("rw");
    assertNull(request(get(160, "public", VALUE_OID)));
  }

  /** The device goes under the network, pointed at the agent, with a subscribed string proxy point of the value's OID; the point. */
  BStringPoint proxyPoint(BSnmpDevice dev) throws Exception
  {
    net.add("self", dev);
    dev.setIpAddress("127.0.0.1");
    dev.setPort(agentPort);
    BStringPoint point = new BStringPoint();
    BSnmpStringProxyExt ext = new BSnmpStringProxyExt();
    ext.setObjectIdentifier(VALUE_OID);
    point.setProxyExt(ext);
    dev.getPoints().add("temp", point);
    ext.readSubscribed(null);
    return point;
  }

  @Test
  void deviceOfTheAgentPingsAndItsProxyPointReadsTheValue() throws Exception
  {
    BSnmpDevice dev = new BSnmpDevice();
    BStringPoint point = proxyPoint(dev);
    dev.doPing();
    assertTrue(dev.getHealth().getHealthy(), "the agent answers the ping");
    dev.doPoll();
    assertEquals("21.5", point.getOut().getValue());
  }

  @Test
  void pollWithZeroBindingsPerRequestStillReadsThePoint() throws Exception
  {
    BSnmpDevice dev = new BSnmpDevice();
    BStringPoint point = proxyPoint(dev);
    dev.setMaxVariableBindingsPerRequest(0);
    assertTimeoutPreemptively(Duration.ofSeconds(10), dev::doPoll);
    assertEquals("21.5", point.getOut().getValue());
  }

  @Test
  void secondUserTableIsRefusedAndTheFirstStaysInUse()
  {
    BUsmUserTable first = new BUsmUserTable();
    net.getLocalDevice().add("users", first);
    try
    {
      assertThrows(LocalizableRuntimeException.class, () -> net.getLocalDevice().add("users2", new BUsmUserTable()));
      assertSame(first, BUsmUserTable.getUsmUserTable());
    }
    finally
    {
      BUsmUserTable.setUsmUserTable(null);
    }
  }

  @Test
  void recognizedSourcesTakeManagerAddressesUnderPlainNames()
  {
    net.getRecognizedSources().addIpAddress(BString.make("127.0.0.1"));
    net.getRecognizedSources().addIpAddress(BString.make("127.0.0.2"));
    assertEquals("127.0.0.2", net.getRecognizedSources().get("Source_2").toString());
    assertEquals(2, net.getRecognizedSources().getAddressList().length);
  }

  @Test
  void v3RequestWithUnknownUserIsRefused() throws Exception
  {
    BUsmUserTable users = new BUsmUserTable();
    BUsmUser user = new BUsmUser();
    users.add("operator", user);
    BUsmUserTable.setUsmUserTable(users);
    try
    {
      SnmpV3Message msg = new SnmpV3Message(3);
      msg.setUserSecurityName("intruder");
      msg.setContextName("");
      msg.setMsgID(11);
      msg.setMsgMaxSize(1500);
      msg.setMsgFlag((byte)0);
      msg.setMsgSecurityModel(3);
      msg.setCommand(160);
      msg.setReqid(11);
      msg.setVariableBindings(new java.util.Vector<>());
      msg.addVariableBinding(new SnmpVarBind(new SnmpOID(VALUE_OID), new SnmpNull()));
      assertNull(request(msg), "no answer for a user the USM table does not hold");
    }
    finally
    {
      BUsmUserTable.setUsmUserTable(null);
    }
  }

  @Test
  void v3RequestWithBindingsUnderTheDiscoveryUserIsRefused() throws Exception
  {
    BUsmUserTable users = new BUsmUserTable();
    users.add("operator", new BUsmUser());
    BUsmUserTable.setUsmUserTable(users);
    try
    {
      SnmpV3Message msg = new SnmpV3Message(3);
      msg.setUserSecurityName("initial");
      msg.setContextName("");
      msg.setMsgID(12);
      msg.setMsgMaxSize(1500);
      msg.setMsgFlag((byte)0);
      msg.setMsgSecurityModel(3);
      msg.setCommand(160);
      msg.setReqid(12);
      msg.setVariableBindings(new java.util.Vector<>());
      msg.addVariableBinding(new SnmpVarBind(new SnmpOID("1.3.6.1.2.1.1.1.0"), new SnmpNull()));
      assertNull(request(msg), "only a discovery, with no bindings, goes without a user's keys");
    }
    finally
    {
      BUsmUserTable.setUsmUserTable(null);
    }
  }

  @Test
  void addingAndRemovingATrapKeepsTheGenericTrapsOnce()
  {
    BSnmpAlarmDeviceExt traps = new BSnmpAlarmDeviceExt();
    BTrapType door = new BTrapType("doorOpen", "", "", new String[0], new long[] {1, 3, 6, 1, 4, 1, 99, 1});
    traps.addTrapsToList(new BTrapType[] {door});
    assertEquals(7, traps.getTrapList().length, "the six generic traps and the new one");
    traps.removeTrapsFromList(new BTrapType[] {door});
    assertEquals(6, traps.getTrapList().length);
  }

  @Test
  void displayHintWithoutSeparatorKeepsATrailingZero()
  {
    assertEquals("Room 10", DisplayHintParser.stringDisplay("Room 10".getBytes(), "255a"));
  }

  @Test
  void tableReadWithFewerBindingsPerRequestThanColumnsKeepsEachColumn() throws Exception
  {
    BSnmpDevice dev = new BSnmpDevice();
    net.add("self", dev);
    dev.setIpAddress("127.0.0.1");
    dev.setPort(agentPort);
    dev.setMaxVariableBindingsPerRequest(2);
    BSnmpTable table = new BSnmpTable();
    table.setObjectIdentifier("1.3.6.1.4.1.4131.1.6.1.1");
    String[] columns = {"num", "name", "value"};
    for (int c = 0; c < columns.length; c++)
    {
      BSnmpSequenceElement e = new BSnmpSequenceElement();
      e.setObjectIdentifier("1.3.6.1.4.1.4131.1.6.1.1.1." + (c + 1));
      e.setElementName(columns[c]);
      e.setElementType(BSnmpTableElementTypeEnum.statusString);
      table.getSequence().add(columns[c], e);
    }
    dev.add("table", table);
    table.poll();
    BComplex row = (BComplex)table.get("row1");
    assertEquals("1", ((BStatusString)row.get("num")).getValue());
    assertEquals("SnmpTemp", ((BStatusString)row.get("name")).getValue());
    assertEquals("21.5", ((BStatusString)row.get("value")).getValue());
  }

  @Test
  void v3SetOfAUserOutsideEveryViewIsRefusedAndNotWritten() throws Exception
  {
    BUsmUserTable users = new BUsmUserTable();
    BUsmUser user = new BUsmUser();
    user.setAuthenticationPassphrase(BPassword.make("authpass1"));
    user.setPrivacyPassphrase(BPassword.make("privpass1"));
    users.add("operator", user);
    BUsmUserTable.setUsmUserTable(users);
    try
    {
      SnmpV3Message msg = new SnmpV3Message(3);
      msg.setUserSecurityName("operator");
      msg.setContextName("");
      msg.setMsgSecurityModel(3);
      msg.setCommand(163);
      msg.setVariableBindings(new java.util.Vector<>());
      msg.addVariableBinding(new SnmpVarBind(new SnmpOID(VALUE_OID), new SnmpString("5")));
      SnmpPDU rsp = request(msg);
      assertEquals(6, rsp.getErrstat(), "noAccess: no VACM group holds the user");
      assertEquals(21.5, temp.getOut().getValue(), 0);
    }
    finally
    {
      BUsmUserTable.setUsmUserTable(null);
    }
  }
}

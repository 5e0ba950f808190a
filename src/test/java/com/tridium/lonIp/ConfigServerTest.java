package com.tridium.lonIp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

import com.tridium.lonIp.datatypes.BChannelMember;
import com.tridium.lonIp.datatypes.BIpAddress;
import com.tridium.lonIp.datatypes.BIpLonNetworkConfig;
import com.tridium.lonIp.link.LonIpLinkLayer;
import com.tridium.lonIp.messages.Acknowledge;
import com.tridium.lonIp.messages.ChannelMembership;
import com.tridium.lonIp.messages.DataMessage;
import com.tridium.lonIp.messages.LonIpMessage;
import com.tridium.lonIp.messages.RequestMessage;
import com.tridium.lonworks.loncomm.NAppBuffer;

import javax.baja.status.BStatus;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Behind the licence check (the link layer's start faults the network unlicensed): the channel's
 * configuration server answers a member's channel membership request over UDP on this machine,
 * and acks the request of a stranger without the table.
 */
class ConfigServerTest
{
  BLonIpNetwork net;
  ConfigServer server;
  DatagramSocket member;
  int serverPort;

  @BeforeEach
  void start() throws Exception
  {
    InetAddress lo = InetAddress.getLoopbackAddress();
    try (DatagramSocket probe = new DatagramSocket(0, lo)) { serverPort = probe.getLocalPort(); }
    member = new DatagramSocket(0, lo);
    member.setSoTimeout(1000);

    net = new BLonIpNetwork();
    BIpLonNetworkConfig cfg = net.getIpChannel().getNetworkConfig();
    cfg.setIsConfigServer(true);
    cfg.setMyIpAddress(BIpAddress.make(lo));
    cfg.setConfigServerIp(BIpAddress.make(lo));
    cfg.setConfigServerPort(serverPort);

    BChannelMember m = new BChannelMember();
    m.setCnName("ahu1");
    m.setIpUcAddress(BIpAddress.make(lo));
    m.setIpUcPort(member.getLocalPort());
    net.getIpChannel().getMemberTable().add("ahu1", m);

    LonIpLinkLayer link = new LonIpLinkLayer(net.lonComm(), net);
    server = new ConfigServer(net, link);
    server.start();
  }

  @AfterEach
  void stop()
  {
    server.stop();
    member.close();
  }

  /**
   * Sends the request (again while unanswered: the server's socket may not be bound yet); the first
   * answer of the class (the server also sends requests of its own).
   */
  LonIpMessage exchange(LonIpMessage req, Class<?> answer) throws Exception
  {
    byte[] b = req.toNetworkBytes();
    for (int tries = 1; ; tries++)
    {
      member.send(new DatagramPacket(b, b.length, InetAddress.getLoopbackAddress(), serverPort));
      try
      {
        while (true)
        {
          DatagramPacket p = new DatagramPacket(new byte[1600], 1600);
          member.receive(p);
          LonIpMessage m = LonIpMessage.make(p.getData());
          if (answer.isInstance(m)) return m;
        }
      }
      catch (java.net.SocketTimeoutException e) { if (tries == 3) throw e; }
    }
  }

  @Test
  void memberGetsTheChannelMembership() throws Exception
  {
    ChannelMembership cm = (ChannelMembership)exchange(new RequestMessage(100), ChannelMembership.class);
    // The server's thread adds the local node as a member too, so the member is looked up by port.
    int i = 0;
    while (i < cm.ports.length && cm.ports[i] != member.getLocalPort()) i++;
    assertTrue(i < cm.ports.length, "the member is in its channel membership");
    assertEquals("127.0.0.1", cm.ips[i].toString());
  }

  @Test
  void strangerGetsAnAckAndTheLinkLayerFaultsUnlicensed() throws Exception
  {
    net.getIpChannel().getMemberTable().remove("ahu1");
    Acknowledge ack = (Acknowledge)exchange(new RequestMessage(100), Acknowledge.class);
    assertEquals(4, ack.ackType);

    new LonIpLinkLayer(net.lonComm(), net).start();
    assertEquals(BStatus.fault, net.getStatus());
  }

  @Test
  void dataMessageWithSixByteDomainKeepsItsMessage() throws Exception
  {
    // header (20 bytes), broadcast APDU with domain length code 3 (6 bytes), message 0x42 0x07, checksum
    byte[] b = { 0, 35, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
      0, 0x33, 1, (byte)0x81, 0, 1, 2, 3, 4, 5, 6, 0x42, 7, 0, 0 };
    DataMessage dm = (DataMessage)LonIpMessage.make(b);
    assertEquals(0x42, ((NAppBuffer)dm.getAppBuffer()).getMessageCode());
  }
}

package com.tridium.mqttClientDriver;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tridium.mqttClientDriver.authenticator.generic.BGenericMqttAuthenticator;
import com.tridium.mqttClientDriver.proxyExt.publishers.BMqttNumericObjectPublishExt;
import com.tridium.mqttClientDriver.proxyExt.subscribers.BMqttNumericObjectSubscribeExt;
import com.tridium.mqttClientDriver.util.BMqttConnectionType;

import io.moquette.broker.Server;

import java.net.ServerSocket;
import java.util.Properties;

import javax.baja.control.BNumericWritable;
import javax.baja.status.BStatusNumeric;

import org.junit.jupiter.api.Test;

/** A device whose broker settings sit on its authenticator child connects and exchanges messages. */
class MqttAuthenticatorDeviceTest
{
  @Test
  void genericAuthenticatorConnectsAndPointsExchangeMessages() throws Exception
  {
    int port;
    try (ServerSocket s = new ServerSocket(0)) { port = s.getLocalPort(); }
    Properties p = new Properties();
    p.setProperty("host", "127.0.0.1");
    p.setProperty("port", Integer.toString(port));
    p.setProperty("allow_anonymous", "true");
    p.setProperty("persistence_enabled", "false");
    BAbstractMqttDevice dev = device(port, "mqttAuthenticatorDeviceTest");
    Server broker = new Server();
    broker.startServer(p);
    try
    {
      BMqttNumericObjectSubscribeExt subExt = new BMqttNumericObjectSubscribeExt();
      MqttDriverDeviceTest.point(dev.getPoints(), "subPoint", subExt, "mqttAuthTest/v");
      BMqttNumericObjectPublishExt pubExt = new BMqttNumericObjectPublishExt();
      BNumericWritable pub = MqttDriverDeviceTest.point(dev.getPoints(), "pubPoint", pubExt, "mqttAuthTest/v");

      dev.doConnect();
      assertTrue(dev.isClientConnectedToBroker(), dev.getStatusMessage());
      subExt.doSubscribe();
      pub.set(pub.getOutProperty(), new BStatusNumeric(7));
      pubExt.doPublish();
      assertEquals(7, MqttDriverDeviceTest.waitFor(subExt, 7, 5000));
    }
    finally
    {
      if (dev.isClientConnectedToBroker()) dev.doDisconnect();
      broker.stopServer();
    }
  }

  /** A device under a network, whose generic authenticator connects anonymously to the port on this machine. */
  static BAbstractMqttDevice device(int port, String clientId)
  {
    BAbstractMqttDevice dev = new BAbstractMqttDevice();
    BGenericMqttAuthenticator auth = new BGenericMqttAuthenticator();
    auth.setBrokerEndpoint("127.0.0.1");
    auth.setBrokerPort(port);
    auth.setClientID(clientId);
    auth.setConnectionType(BMqttConnectionType.Anonymous);
    dev.add("authenticator", auth);
    new BAbstractMqttDriverNetwork().add("mqttAuthDevice", dev);
    return dev;
  }

  @Test
  void connectingToAPortWithNoBrokerFailsThePing() throws Exception
  {
    int port;
    try (ServerSocket s = new ServerSocket(0)) { port = s.getLocalPort(); }
    BAbstractMqttDevice dev = device(port, "mqttAuthenticatorNoBroker");
    dev.doConnect();
    assertFalse(dev.isClientConnectedToBroker());
    assertTrue(dev.isDown());
    assertEquals("Could not connect to the broker", dev.getStatusMessage());
  }
}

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
    Server broker = new Server();
    broker.startServer(p);
    BAbstractMqttDevice dev = new BAbstractMqttDevice();
    try
    {
      BAbstractMqttDriverNetwork net = new BAbstractMqttDriverNetwork();
      BGenericMqttAuthenticator auth = new BGenericMqttAuthenticator();
      auth.setBrokerEndpoint("127.0.0.1");
      auth.setBrokerPort(port);
      auth.setClientID("mqttAuthenticatorDeviceTest");
      auth.setConnectionType(BMqttConnectionType.Anonymous);
      dev.add("authenticator", auth);
      net.add("mqttAuthDevice", dev);

      BNumericWritable sub = new BNumericWritable();
      BMqttNumericObjectSubscribeExt subExt = new BMqttNumericObjectSubscribeExt();
      subExt.setTopic("mqttAuthTest/v");
      sub.setProxyExt(subExt);
      dev.getPoints().add("subPoint", sub);
      BNumericWritable pub = new BNumericWritable();
      BMqttNumericObjectPublishExt pubExt = new BMqttNumericObjectPublishExt();
      pubExt.setTopic("mqttAuthTest/v");
      pub.setProxyExt(pubExt);
      dev.getPoints().add("pubPoint", pub);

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

  @Test
  void connectingToAPortWithNoBrokerFailsThePing() throws Exception
  {
    BAbstractMqttDevice dev = new BAbstractMqttDevice();
    BGenericMqttAuthenticator auth = new BGenericMqttAuthenticator();
    auth.setBrokerEndpoint("127.0.0.1");
    try (ServerSocket s = new ServerSocket(0)) { auth.setBrokerPort(s.getLocalPort()); }
    auth.setClientID("mqttAuthenticatorNoBroker");
    auth.setConnectionType(BMqttConnectionType.Anonymous);
    dev.add("authenticator", auth);
    new BAbstractMqttDriverNetwork().add("mqttAuthDevice", dev);
    dev.doConnect();
    assertFalse(dev.isClientConnectedToBroker());
    assertTrue(dev.isDown());
    assertEquals("Could not connect to the broker", dev.getStatusMessage());
  }
}

package com.tridium.mqttClientDriver;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tridium.mqttClientDriver.point.BMqttClientDriverPointFolder;
import com.tridium.mqttClientDriver.proxyExt.BMqttClientAbstractProxyExt;
import com.tridium.mqttClientDriver.proxyExt.publishers.BMqttNumericObjectPublishExt;
import com.tridium.mqttClientDriver.proxyExt.subscribers.BMqttNumericObjectSubscribeExt;
import com.tridium.mqttClientDriver.util.BMqttConnectionType;

import io.moquette.broker.Server;

import java.net.ServerSocket;
import java.util.Properties;

import javax.baja.control.BNumericWritable;
import javax.baja.status.BStatusNumeric;
import javax.baja.sys.BComponent;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Behind the licence check (which faults the network when it starts in a station, see
 * MqttLicenceTest): a settings-on-device device connects to a small broker on a free localhost
 * port, and publisher and subscriber points exchange messages through it.
 */
class MqttDriverDeviceTest
{
  Server broker;
  int port;
  BAbstractMqttDriverNetwork net;
  BAbstractMqttDriverDevice dev;

  @BeforeEach
  void startBroker() throws Exception
  {
    try (ServerSocket s = new ServerSocket(0)) { port = s.getLocalPort(); }
    Properties p = new Properties();
    p.setProperty("host", "127.0.0.1");
    p.setProperty("port", Integer.toString(port));
    p.setProperty("websocket_port", "0");
    p.setProperty("allow_anonymous", "true");
    p.setProperty("persistence_enabled", "false");
    broker = new Server();
    broker.startServer(p);

    net = new BAbstractMqttDriverNetwork();
    dev = new BAbstractMqttDriverDevice();
    dev.setBrokerIpAddress("127.0.0.1");
    dev.setBrokerPort(port);
    dev.setClientID("mqttDriverDeviceTest");
    dev.setConnectionType(BMqttConnectionType.Anonymous);
    net.add("mqttTestDevice", dev);
  }

  @AfterEach
  void stopBroker() throws Exception
  {
    if (dev.isClientConnectedToBroker()) dev.doDisconnect();
    broker.stopServer();
  }

  @Test
  void publishedValueArrivesAtTheSubscriberPointOfTheTopic() throws Exception
  {
    BMqttNumericObjectSubscribeExt subExt = new BMqttNumericObjectSubscribeExt();
    point(dev.getPoints(), "subPoint", subExt, "mqttTest/temp");

    BMqttNumericObjectPublishExt pubExt = new BMqttNumericObjectPublishExt();
    BNumericWritable pub = point(dev.getPoints(), "pubPoint", pubExt, "mqttTest/temp");

    dev.doConnect();
    assertTrue(dev.isClientConnectedToBroker(), dev.getStatusMessage());
    assertEquals("Connected to the broker", dev.getStatusMessage());
    subExt.doSubscribe();

    pub.set(pub.getOutProperty(), new BStatusNumeric(42.5));
    pubExt.doPublish();

    long end = System.currentTimeMillis() + 5000;
    while (System.currentTimeMillis() < end && ((BStatusNumeric)subExt.getReadValue()).getValue() != 42.5)
      Thread.sleep(20);
    assertEquals(42.5, ((BStatusNumeric)subExt.getReadValue()).getValue());
    assertTrue(pubExt.getStatus().isOk(), pubExt.getStatus().toString());
  }

  @Test
  void publishingWhileDisconnectedFailsTheWrite() throws Exception
  {
    BMqttNumericObjectPublishExt pubExt = new BMqttNumericObjectPublishExt();
    point(dev.getPoints(), "pubPoint", pubExt, "mqttTest/temp");
    pubExt.doPublish();
    assertTrue(pubExt.getStatus().isFault(), pubExt.getStatus().toString());
  }

  @Test
  void multiLevelWildcardPointReceivesTheMessageOfItsParentLevel() throws Exception
  {
    BMqttNumericObjectSubscribeExt subExt = new BMqttNumericObjectSubscribeExt();
    point(dev.getPoints(), "subPoint", subExt, "mqttTest/#");
    BMqttNumericObjectPublishExt pubExt = new BMqttNumericObjectPublishExt();
    BNumericWritable pub = point(dev.getPoints(), "pubPoint", pubExt, "mqttTest");
    dev.doConnect();
    subExt.doSubscribe();
    pub.set(pub.getOutProperty(), new BStatusNumeric(5));
    pubExt.doPublish();
    assertEquals(5, waitFor(subExt, 5, 5000));
  }

  /** A numeric point named name under the parent, whose proxy extension ext takes the topic; the point. */
  static BNumericWritable point(BComponent parent, String name, BMqttClientAbstractProxyExt ext, String topic)
  {
    BNumericWritable p = new BNumericWritable();
    ext.setTopic(topic);
    p.setProxyExt(ext);
    parent.add(name, p);
    return p;
  }

  static double waitFor(BMqttNumericObjectSubscribeExt ext, double v, long ms) throws Exception
  {
    long end = System.currentTimeMillis() + ms;
    while (System.currentTimeMillis() < end && ((BStatusNumeric)ext.getReadValue()).getValue() != v)
      Thread.sleep(20);
    return ((BStatusNumeric)ext.getReadValue()).getValue();
  }

  @Test
  void unsubscribeAllOnTheNetworkStopsDeliveryAndSubscribeAllRestoresIt() throws Exception
  {
    BMqttClientDriverPointFolder folder = new BMqttClientDriverPointFolder();
    dev.getPoints().add("mqttTestFolder", folder);
    BMqttNumericObjectSubscribeExt subExt = new BMqttNumericObjectSubscribeExt();
    point(folder, "subPoint", subExt, "mqttTest/all");
    BMqttNumericObjectPublishExt pubExt = new BMqttNumericObjectPublishExt();
    BNumericWritable pub = point(dev.getPoints(), "pubPoint", pubExt, "mqttTest/all");
    dev.doConnect();
    assertTrue(dev.isClientConnectedToBroker(), dev.getStatusMessage());

    net.doSubscribeAll();
    pub.set(pub.getOutProperty(), new BStatusNumeric(1));
    pubExt.doPublish();
    assertEquals(1, waitFor(subExt, 1, 5000));

    net.doUnsubscribeAll();
    pub.set(pub.getOutProperty(), new BStatusNumeric(2));
    pubExt.doPublish();
    assertEquals(1, waitFor(subExt, 2, 700));

    folder.doSubscribeAll();
    pub.set(pub.getOutProperty(), new BStatusNumeric(3));
    pubExt.doPublish();
    assertEquals(3, waitFor(subExt, 3, 5000));
  }

  @Test
  void connectingToAPortWithNoBrokerFailsThePing() throws Exception
  {
    try (ServerSocket s = new ServerSocket(0)) { dev.setBrokerPort(s.getLocalPort()); }
    dev.setConnectionTimeout(2);
    dev.doConnect();
    assertFalse(dev.isClientConnectedToBroker());
    assertTrue(dev.isDown());
    assertEquals("Could not connect to the broker", dev.getStatusMessage());
  }
}

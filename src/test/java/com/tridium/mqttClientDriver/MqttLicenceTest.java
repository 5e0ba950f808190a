package com.tridium.mqttClientDriver;

import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import javax.baja.sys.BComponent;
import javax.baja.sys.Sys;

import org.junit.jupiter.api.Test;

import standin.Station;

/**
 * Started in the station, the network's licence feature is refused: it faults and stays down, and
 * its device's connect gives up on the fault.
 */
class MqttLicenceTest
{
  @Test
  void networkFaultsUnlicensed() throws Exception
  {
    ByteArrayOutputStream buf = new ByteArrayOutputStream();
    Station st = new Station(new PrintStream(buf, true));
    try
    {
      st.run("add /Drivers MqttLicenceTestNet com.tridium.mqttClientDriver.BAbstractMqttDriverNetwork");
      st.run("get /Drivers/MqttLicenceTestNet status");
      st.run("get /Drivers/MqttLicenceTestNet faultCause");
      String out = buf.toString();
      assertTrue(out.contains("faultCause = unlicensed: tridium:mqtt is not licensed"), out);
      assertTrue(out.contains("status = fault"), out);

      // a device of the faulted network reports its own fault on connect, without throwing
      st.run("add /Drivers/MqttLicenceTestNet Dev com.tridium.mqttClientDriver.BAbstractMqttDriverDevice");
      st.run("invoke /Drivers/MqttLicenceTestNet/Dev connect");
      out = buf.toString();
      assertTrue(out.contains("connect -> ok"), out);
    }
    finally
    {
      BComponent drivers = (BComponent)Sys.getStation().get("Drivers");
      synchronized (Sys.LOCK) { if (drivers.get("MqttLicenceTestNet") != null) drivers.remove("MqttLicenceTestNet"); }
    }
  }

  @Test
  void deviceIsRemovedFromTheRunningNetwork() throws Exception
  {
    Station st = new Station(new PrintStream(new ByteArrayOutputStream(), true));
    BComponent drivers = (BComponent)Sys.getStation().get("Drivers");
    try
    {
      st.run("add /Drivers MqttRemoveTestNet com.tridium.mqttClientDriver.BAbstractMqttDriverNetwork");
      st.run("add /Drivers/MqttRemoveTestNet Dev com.tridium.mqttClientDriver.BAbstractMqttDriverDevice");
      BComponent net = (BComponent)drivers.get("MqttRemoveTestNet");
      synchronized (Sys.LOCK) { net.remove("Dev"); }
      assertNull(net.get("Dev"));
    }
    finally
    {
      synchronized (Sys.LOCK) { if (drivers.get("MqttRemoveTestNet") != null) drivers.remove("MqttRemoveTestNet"); }
    }
  }
}

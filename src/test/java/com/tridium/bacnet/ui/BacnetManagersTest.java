/*
 * Loads an AWS network with one device into the AWS device manager and expects one row. It then
 * passes a BACnet date through the date field editor's loadValue and saveValue and compares each
 * of its four fields.
 */
package com.tridium.bacnet.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.tridium.bacnet.ui.fe.BBacnetDateFE;
import com.tridium.bacnetAws.BBacnetAwsNetwork;
import com.tridium.bacnetAws.ui.device.BBacnetAwsDeviceManager;

import javax.baja.bacnet.BBacnetDevice;
import javax.baja.bacnet.datatypes.BBacnetDate;
import javax.baja.bacnet.datatypes.BBacnetObjectIdentifier;

import org.junit.jupiter.api.Test;

/** The device manager lists a network's devices; the date editor keeps wildcard fields as they are. */
class BacnetManagersTest
{
  @Test
  void deviceManagerListsDevicesAndDateEditorKeepsWildcards() throws Exception
  {
    BBacnetAwsNetwork net = new BBacnetAwsNetwork();
    BBacnetDevice d = new BBacnetDevice();
    // The device gets an object id before it joins the network that the manager loads.
    d.setObjectId(BBacnetObjectIdentifier.make(8, 77));
    net.add("ahu", d);
    BBacnetAwsDeviceManager mgr = new BBacnetAwsDeviceManager();
    mgr.loadValue(net);
    assertEquals(1, mgr.getModel().getTable().getModel().getRowCount());

    BBacnetDateFE fe = new BBacnetDateFE();
    // Year 124 and day 15 are plain values, while month and day of week are 255; saveValue must
    // return each of the four fields exactly as loaded.
    fe.loadValue(BBacnetDate.make(124, 255, 15, 255));
    BBacnetDate saved = (BBacnetDate)fe.saveValue();
    assertEquals(124, saved.getYear());
    assertEquals(255, saved.getMonth());
    assertEquals(15, saved.getDayOfMonth());
    assertEquals(255, saved.getDayOfWeek());
  }
}

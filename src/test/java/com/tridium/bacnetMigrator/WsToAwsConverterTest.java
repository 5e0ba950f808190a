/*
 * Runs the bog converter over a parsed network element and then over each of its children, passing
 * the old type spec each time. It checks the m and t attributes, which are rewritten in place. The
 * px converter is checked on a device manager element and on its lookups, which return an
 * Optional.
 */
package com.tridium.bacnetMigrator;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Optional;

import javax.baja.util.Version;
import javax.baja.xml.XElem;
import javax.baja.xml.XParser;

import org.junit.jupiter.api.Test;

/** Migrating a workstation BACnet network gives the bacnetAws types, in the bog and in px files. */
class WsToAwsConverterTest
{
  @Test
  void wsNetworkAndTheDevicesInItBecomeAwsTypes() throws Exception
  {
    // The m attribute maps the prefix bws to module bacnetws, and t names types through that
    // prefix.
    XElem net = XParser.make("<p n='BacnetNetwork' m='bws=bacnetws' t='bws:BacnetWsNetwork'>"
      + "<p n='dev' t='bac:BacnetDevice'/><p n='stack' t='bws:BacnetWsStack'/></p>").parse();
    XElem loose = XParser.make("<p n='dev' t='bac:BacnetDevice'/>").parse();
    BBacnetWsToAwsConverter c = new BBacnetWsToAwsConverter();
    Version v = new Version("3.8.38");

    // The network is converted first; its device child then becomes an AWS device because its
    // parent is now an AWS network.
    c.convertXElem(net, "bacnetws:BacnetWsNetwork", v);
    assertEquals("bacAws=bacnetAws", net.get("m"));
    assertEquals("bacAws:BacnetAwsNetwork", net.get("t"));
    c.convertXElem(net.elems()[0], "bacnet:BacnetDevice", v);
    c.convertXElem(net.elems()[1], "bacnetws:BacnetWsStack", v);
    assertEquals("bacAws:BacnetAwsDevice", net.elems()[0].get("t"));
    // The stack goes to the plain bacnet stack type, not to an AWS one.
    assertEquals("bac:BacnetStack", net.elems()[1].get("t"));
    // a device outside an aws network stays a bacnet device
    assertEquals("bac:BacnetDevice", c.convertXElem(loose, "bacnet:BacnetDevice", v).get("t"));
    // The client layer spec moves from bacnetws to the bacnet module rather than to bacnetAws.
    assertEquals("bacnet:BacnetClientLayer", c.newTypeSpec("bacnetws:BacnetWsClientLayer"));
  }

  @Test
  void pxDeviceManagerBecomesTheAwsManager() throws Exception
  {
    BBacnetWsToAwsPxConverter c = new BBacnetWsToAwsPxConverter();
    XElem x = XParser.make("<BacnetWsDeviceManager name='mgr'/>").parse();
    c.convertXElem(x, "bacnetws:BacnetWsDeviceManager", new Version("3.8.38"));
    assertEquals("bacAws:BacnetAwsDeviceManager", x.get("t"));
    // Lookups by bare type name or by module answer the new spec or module wrapped in Optional.
    assertEquals(Optional.of("bacnetAws:BacnetAwsDeviceManager"), c.newTypeSpec("BacnetWsDeviceManager"));
    assertEquals(Optional.of("bacnetAws"), c.newModule("bacnetws"));
    // A name with no replacement gives an empty Optional.
    assertEquals(Optional.empty(), c.newTypeName("Label"));
  }
}

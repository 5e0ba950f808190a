/*
 * Converts a BACnet/IP link layer element saved at version 3.8, then reads back the v attributes
 * of its adapterId and ipAddress children.
 */
package com.tridium.bacnetMigrator;

import static org.junit.jupiter.api.Assertions.assertEquals;

import javax.baja.util.Version;
import javax.baja.xml.XElem;
import javax.baja.xml.XParser;

import org.junit.jupiter.api.Test;

/** Migrating a BACnet/IP link resets its adapter choice, unless it names en0 or eth0. */
class LinkLayerConverterTest
{
  /**
   * Builds the link element with the given adapterId value and a fixed ipAddress value, both in
   * the number@{range} form.
   */
  static XElem link(String adapterId) throws Exception
  {
    return XParser.make("<p n='link' t='bacnet:BacnetIpLinkLayer'>"
      + "<p n='adapterId' v='" + adapterId + "'/><p n='ipAddress' v='2@{none=-1,a=2}'/></p>").parse();
  }

  @Test
  void adapterIsResetUnlessItIsEn0OrEth0() throws Exception
  {
    BBacnetLinkLayerConverter c = new BBacnetLinkLayerConverter();
    XElem x = c.convertXElem(link("3@{none=-1,eth1=3}"), "bacnet:BacnetIpLinkLayer", new Version("3.8"));
    // For eth1 both values become -1, the none entry of their ranges, while each range text stays
    // the same.
    assertEquals("-1@{none=-1,eth1=3}", x.elems("p")[0].get("v"));
    assertEquals("-1@{none=-1,a=2}", x.elems("p")[1].get("v"));

    x = c.convertXElem(link("1@{none=-1,eth0=1}"), "bacnet:BacnetIpLinkLayer", new Version("3.8"));
    // With eth0 the adapter keeps its value 1.
    assertEquals("1@{none=-1,eth0=1}", x.elems("p")[0].get("v"));
  }
}

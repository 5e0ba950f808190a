package com.tridium.obix.watch;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import javax.baja.control.BNumericWritable;
import javax.baja.obix.driver.BObixNetwork;
import javax.baja.obix.driver.lobby.BObixLobby;
import javax.baja.obix.io.ObixDecoder;
import javax.baja.obix.io.ObixEncoder;
import javax.baja.sys.BFacets;
import javax.baja.sys.BasicContext;
import javax.baja.sys.Sys;
import javax.baja.user.BUser;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * An oBIX watch on a property of a point (behind the server's licence check): after the property
 * changes, pollChanges reports its href.
 */
class BObixWatchTest
{
  @AfterEach
  void tearDown()
  {
    Sys.getStation().getDrivers().remove("obixWatchNet");
    Sys.getStation().remove("obixWatchPt");
  }

  @Test
  void pollChangesReportsAChangedProperty() throws Exception
  {
    BObixNetwork net = new BObixNetwork();
    Sys.getStation().getDrivers().add("obixWatchNet", net);
    BNumericWritable point = new BNumericWritable();
    Sys.getStation().add("obixWatchPt", point);
    BObixLobby lobby = net.getServer().getLobby();
    lobby.resolve("/config", null);
    BObixWatchService service = (BObixWatchService)lobby.get("watchService");
    BasicContext cx = new BasicContext(new BUser(), BFacets.NULL);

    service.invoke(service.getMake(), new ObixDecoder(new ByteArrayInputStream(new byte[0]), cx), encoder("/obix/watchService/make"));
    BObixWatch watch = service.getChildren(BObixWatch.class)[0];
    String href = "/obix/config/obixWatchPt/fallback/";
    watch.invoke(watch.getAdd(), decoder("<obj is='obix:WatchIn'><list name='hrefs'><uri val='" + href + "'/></list></obj>", cx), encoder("/obix/watchService/watch/add"));
    assertFalse(poll(watch, cx).contains(href));

    point.getFallback().setValue(7);
    assertTrue(poll(watch, cx).contains(href));
  }

  private static String poll(BObixWatch watch, BasicContext cx) throws Exception
  {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    ObixEncoder out = new ObixEncoder("/obix/", "/obix/watchService/watch/pollChanges", bytes);
    watch.invoke(watch.getPollChanges(), decoder("<obj/>", cx), out);
    out.commit();
    return bytes.toString(StandardCharsets.UTF_8);
  }

  private static ObixDecoder decoder(String xml, BasicContext cx) throws Exception
  {
    return new ObixDecoder(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)), cx);
  }

  private static ObixEncoder encoder(String href) throws Exception
  {
    return new ObixEncoder("/obix/", href, new ByteArrayOutputStream());
  }
}

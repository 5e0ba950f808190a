package com.tridium.nv;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.baja.naming.BOrd;
import javax.baja.status.BStatusNumeric;
import javax.baja.sys.Subscriber;
import javax.baja.sys.Sys;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.tridium.nd.BNiagaraNetwork;
import com.tridium.nd.BNiagaraStation;
import com.tridium.nv.cache.BDefaultNiagaraVirtualCache;
import com.tridium.nv.comps.BNiagaraVirtualNumericWritable;

/**
 * A station's virtual root runs with its gateway: subscribed (fw 17) it is no longer stale, and
 * unsubscribed (fw 18), having no property handlers, it is stale again. The virtual cache keeps
 * each slot's info under its station and ord. A virtual writable with no active input gives its
 * fallback slot.
 */
class BNiagaraVirtualComponentTest
{
  @AfterEach
  void tearDown()
  {
    if (Sys.getStation().getDrivers().get("nvTestNet") != null) Sys.getStation().getDrivers().remove("nvTestNet");
  }

  @Test
  void subscriptionClearsAndSetsStale()
  {
    BNiagaraNetwork net = new BNiagaraNetwork();
    Sys.getStation().getDrivers().add("nvTestNet", net);
    BNiagaraStation station = new BNiagaraStation();
    net.add("Remote", station);
    BNiagaraVirtualComponent root = station.getVirtual().getRootComponent();
    assertTrue(root.isRunning());
    Subscriber s = new Subscriber();
    root.subscribe(s);
    assertFalse(root.getNiagaraVirtualCompInfo().getStatus().isStale());
    root.unsubscribe(s);
    assertTrue(root.getNiagaraVirtualCompInfo().getStatus().isStale());
  }

  @Test
  void cacheTellsSlotsWithEqualHashesApart() throws Exception
  {
    // "Aa" and "BB" have the same String hash, and so have the two ords
    BDefaultNiagaraVirtualCache cache = new BDefaultNiagaraVirtualCache();
    BSlotInfo info = new BSlotInfo();
    cache.update("Remote", BOrd.make("virtual:/Aa"), info);
    assertSame(info, cache.doLookup("Remote", BOrd.make("virtual:/Aa")));
    assertNull(cache.doLookup("Remote", BOrd.make("virtual:/BB")));
  }

  @Test
  void writableWithNoActiveInputGivesItsFallback()
  {
    BNiagaraVirtualNumericWritable point = new BNiagaraVirtualNumericWritable();
    point.add("fallback", new BStatusNumeric(21.5));
    assertEquals(21.5, ((BStatusNumeric) point.getInStatusValue(point.getActiveLevel())).getValue());
    assertEquals("fallback", point.getInProperty(point.getActiveLevel()).getName());
  }
}

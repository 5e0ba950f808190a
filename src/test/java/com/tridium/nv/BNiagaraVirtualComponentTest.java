package com.tridium.nv;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.baja.sys.Subscriber;
import javax.baja.sys.Sys;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.tridium.nd.BNiagaraNetwork;
import com.tridium.nd.BNiagaraStation;

/**
 * A station's virtual root runs with its gateway: subscribed (fw 17) it is no longer stale, and
 * unsubscribed (fw 18), having no property handlers, it is stale again.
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
}

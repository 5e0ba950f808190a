package com.tridium.nd.ui.px;

import static org.junit.jupiter.api.Assertions.assertEquals;

import javax.baja.naming.BOrd;
import javax.baja.sys.BComponent;
import javax.baja.sys.Sys;

import org.junit.jupiter.api.Test;

import com.tridium.nd.BNiagaraNetwork;
import com.tridium.nd.BNiagaraStation;
import com.tridium.nd.util.BSimpleMap;

/**
 * A remote station's px shown on its virtual component: a binding to the station's root slot keeps
 * its ord, and one to a slot under it goes through the station's virtual gateway.
 */
class BNiagaraVirtualPxViewTest
{
  @Test
  void rootSlotBindingKeepsItsOrd() throws Exception
  {
    BNiagaraNetwork net = new BNiagaraNetwork();
    Sys.getStation().getDrivers().add("nvPxNet", net);
    try
    {
      BNiagaraStation station = new BNiagaraStation();
      net.add("Remote", station);
      BComponent binding = new BComponent();
      binding.add("ord", BOrd.make("slot:/"));
      binding.add("target", BOrd.make("slot:/Drivers"));
      new BNiagaraVirtualPxView().process(BSimpleMap.DEFAULT, binding, station.getVirtual().getRootComponent(), null);
      assertEquals(BOrd.make("slot:/"), binding.get("ord"));
      assertEquals(BOrd.make("slot:/Drivers/nvPxNet/Remote/virtual|virtual:/Drivers"), binding.get("target"));
    }
    finally
    {
      Sys.getStation().getDrivers().remove(net);
    }
  }
}

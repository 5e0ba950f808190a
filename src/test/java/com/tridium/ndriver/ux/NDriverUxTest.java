package com.tridium.ndriver.ux;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tridium.edgeIo.BEdgeIoNetwork;
import com.tridium.ndriver.point.BNPointFolder;

import java.util.Map;

import javax.baja.sys.BajaRuntimeException;
import javax.baja.sys.Sys;

import org.junit.jupiter.api.Test;

/**
 * The developer driver toolkit's browser managers: they are the agents of its networks and point
 * extensions, and their RPCs describe a driver's types to the browser.
 */
class NDriverUxTest
{
  @Test
  void managersAreTheAgentsOfTheDriversComponents()
  {
    assertTrue(Sys.getRegistry().getAgents(BEdgeIoNetwork.TYPE.getTypeInfo()).indexOf("ndriver:NDeviceUxManager") >= 0);
    assertTrue(Sys.getRegistry().getAgents(BNPointFolder.TYPE.getTypeInfo()).indexOf("ndriver:NPointUxManager") >= 0);
  }

  @Test
  void pointManagerInfoNamesTheDriversTypes()
  {
    Map<String, Object> info = BNDriverRpcUtil.fetchPointManagerInfo("edgeIo:EdgeIoPointDeviceExt", null);
    assertEquals("edgeIo:EdgeIoDevice", info.get("dv"));
    assertEquals("edgeIo:EdgeIoPointFolder", info.get("pf"));
    assertEquals("edgeIo:EdgeIoProxyExt", info.get("pe"));
    assertEquals(3, info.get("sd"));
    // a type that is no point extension is refused
    assertThrows(BajaRuntimeException.class, () -> BNDriverRpcUtil.fetchPointManagerInfo("edgeIo:EdgeIoNetwork", null));
  }
}

package com.tridium.opcUaClient.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tridium.opcUaClient.BOpcUaDevice;
import com.tridium.opcUaClient.BOpcUaNetwork;
import com.tridium.opcUaClient.point.BOpcUaClientProxyExt;
import com.tridium.opcUaClient.point.BOpcUaNodeLearnEntry;
import com.tridium.opcUaClient.point.BOpcUaObject;

import javax.baja.control.BNumericPoint;
import javax.baja.sys.BComponent;
import javax.baja.sys.Sys;

import org.junit.jupiter.api.Test;

/** The client's device manager lists the server endpoints with Discover off; the point manager its proxies. */
class BOpcUaClientManagersTest
{
  @Test
  void deviceManagerListsEndpointsWithDiscoverDisabledAndPointManagerListsProxies() throws Exception
  {
    BOpcUaNetwork net = new BOpcUaNetwork();
    BOpcUaDevice dev = new BOpcUaDevice();
    net.add("server1", dev);
    BOpcUaClientDeviceManager mgr = new BOpcUaClientDeviceManager();
    mgr.loadValue(net);
    assertEquals(1, mgr.getModel().getTable().getModel().getRowCount());
    mgr.getController().updateCommands();
    assertFalse(mgr.getController().discover.isEnabled());

    BNumericPoint p = new BNumericPoint();
    BOpcUaClientProxyExt ext = new BOpcUaClientProxyExt();
    ext.setUaNodeId("ns=2;s=Temp");
    p.setProxyExt(ext);
    ((BComponent)dev.get("points")).add("temp", p);
    BOpcUaClientPointManager pm = new BOpcUaClientPointManager();
    pm.loadValue(dev.get("points"));
    assertEquals(1, pm.getModel().getTable().getModel().getRowCount());
    assertTrue(pm.getModel().getTable().getModel().getValueAt(0, 4).toString().contains("ns=2;s=Temp"));
  }

  @Test
  void theNetworkHasTheDeviceManager()
  {
    assertTrue(Sys.getRegistry().getAgents(BOpcUaNetwork.TYPE.getTypeInfo()).indexOf("opcUaClient:OpcUaClientDeviceManager") >= 0);
  }

  /** A discovered object is added as a folder of its points, again under a new name. */
  @Test
  void anObjectAddedTwiceGetsTwoFolders() throws Exception
  {
    BOpcUaDevice dev = new BOpcUaDevice();
    new BOpcUaNetwork().add("server1", dev);
    BOpcUaNodeLearnEntry boiler = new BOpcUaNodeLearnEntry(), temp = new BOpcUaNodeLearnEntry();
    boiler.setUaNodeName("Boiler");
    boiler.setNodeClass("Object");
    temp.setTypeSpec("Double");
    boiler.add("Temp", temp);
    BOpcUaClientPointManager pm = new BOpcUaClientPointManager();
    pm.loadValue(dev.get("points"));
    BOpcUaClientPointManager.Controller c = (BOpcUaClientPointManager.Controller)pm.getController();
    c.doAdd(new Object[] { boiler }, null);
    c.doAdd(new Object[] { boiler }, null);
    BComponent points = (BComponent)dev.get("points");
    assertEquals(2, points.getChildren(BOpcUaObject.class).length);
    assertTrue(((BComponent)points.get("Boiler1")).get("Temp") instanceof BNumericPoint);
  }
}

package com.tridium.remoteVideo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ServerSocket;

import com.tridium.fox.sys.BFoxService;
import com.tridium.naxisVideo.BAxisVideoCamera;
import com.tridium.naxisVideo.BAxisVideoNetwork;
import com.tridium.nd.BNiagaraNetwork;
import com.tridium.nd.BNiagaraStation;
import com.tridium.nd.point.BNiagaraProxyExt;
import com.tridium.remoteVideo.nd.BNiagaraCameraPoint;

import javax.baja.naming.BOrd;
import javax.baja.sys.Sys;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * A remote camera point of a station network station that is this test's station itself, over the
 * fox stand-in on a free localhost port (the network's licence is refused; behind that check the
 * test opens the station's connection): the point's remote video ord names the camera's path, and
 * it resolves to the camera handed over by the other side.
 */
class RemoteCameraPointTest
{
  @AfterEach
  void tearDown()
  {
    for (String name : new String[] { "rvTestNet", "rvTestCams" })
      if (Sys.getStation().getDrivers().get(name) != null) Sys.getStation().getDrivers().remove(name);
    if (Sys.getStation().getServices().get("rvTestFox") != null) Sys.getStation().getServices().remove("rvTestFox");
  }

  @Test
  void remoteCameraPointResolvesItsRemoteVideoOrd() throws Exception
  {
    int port;
    try (ServerSocket s = new ServerSocket(0)) { port = s.getLocalPort(); }
    BFoxService fox = new BFoxService();
    fox.getFoxPort().setInt(javax.baja.firewall.BServerPort.port, port, null);
    Sys.getStation().getServices().add("rvTestFox", fox);

    BAxisVideoNetwork cams = new BAxisVideoNetwork();
    cams.getEventReceiver().setEnabled(false);
    BAxisVideoCamera cam = new BAxisVideoCamera();
    cam.getVideoDeviceId().setDescription("Lobby");
    cams.add("Cam1", cam);
    Sys.getStation().getDrivers().add("rvTestCams", cams);

    BNiagaraNetwork net = new BNiagaraNetwork();
    BNiagaraStation station = new BNiagaraStation();
    station.setAddress(BOrd.make("ip:localhost"));
    station.getClientConnection().setPort(port);
    net.add("Self", station);
    Sys.getStation().getDrivers().add("rvTestNet", net);
    station.getClientConnection().connect();

    BNiagaraCameraPoint point = new BNiagaraCameraPoint();
    BNiagaraProxyExt proxy = new BNiagaraProxyExt();
    proxy.setPointId("slot:/Drivers/rvTestCams/Cam1");
    point.setProxyExt(proxy);
    station.getPoints().add("Lobby", point);

    assertEquals("remoteVideo:" + station.getStationName() + "//Drivers/rvTestCams/Cam1", point.getRemoteVideoOrd().toString());
    BRemoteVideoSource source = point.getRemoteVideoSource();
    assertEquals("Lobby", point.getCameraDescription());
    assertEquals(cam.getHandleOrd(), source.getCameraHandleOrd());
    assertTrue(point.getRemoteVideoHandleOrd().toString().endsWith("//" + cam.getHandleOrd()));
  }
}

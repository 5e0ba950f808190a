package com.tridium.naxisVideo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.concurrent.CyclicBarrier;
import java.util.function.BooleanSupplier;

import com.tridium.naxisVideo.comm.BAxisVideoEventsReceiver;
import com.tridium.naxisVideo.event.BAxisVideoEventProxyExt;
import com.tridium.naxisVideo.identify.BAxisVideoCameraDeviceId;
import com.tridium.videoDriver.alarm.BVideoAlarmConfigurationService;
import com.tridium.videoDriver.alarm.BVideoAlarmExtParameters;
import com.tridium.videoDriver.enums.BVideoEventTypesEnum;
import com.tridium.videoDriver.event.BEventDetectionCtrlExt;
import com.tridium.videoDriver.security.BDigestAuthMD5Client;
import com.tridium.videoDriver.util.BVideoDriverRpc;

import javax.baja.alarm.ext.BAlarmSourceExt;
import javax.baja.control.BBooleanPoint;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BFacets;
import javax.baja.sys.Sys;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import standin.CameraStandIn;

/**
 * A camera network with one camera (the stand-in camera's web server) and a motion event point with
 * an alarm extension holding video parameters, as examples/video.txt builds them. The network faults
 * unlicensed, so its event receiver does not listen; behind that check the test accepts the camera's
 * event connections and hands them to the receiver; the point's extension enables motion detection
 * on the camera.
 */
class CameraEventsTest
{
  @AfterEach
  void tearDown()
  {
    if (Sys.getStation().getDrivers().get("videoTestNet") != null) Sys.getStation().getDrivers().remove("videoTestNet");
    if (Sys.getStation().getServices().get("videoTestAlarmConfig") != null) Sys.getStation().getServices().remove("videoTestAlarmConfig");
  }

  @Test
  void motionTextSetsTheEventPointAndVideoParametersFillTheAlarmData() throws Exception
  {
    int cameraPort = CameraStandIn.start(0);

    BVideoAlarmConfigurationService config = new BVideoAlarmConfigurationService();
    Sys.getStation().getServices().add("videoTestAlarmConfig", config);
    assertTrue(config.getProperty("videoDriver_VideoAlarmConsoleOptions") != null, "console options mixed in");

    BAxisVideoNetwork net = new BAxisVideoNetwork();
    BAxisVideoCamera cam = new BAxisVideoCamera();
    BAxisVideoCameraDeviceId id = (BAxisVideoCameraDeviceId)cam.getVideoDeviceId();
    id.setUrlAddress("127.0.0.1");
    id.setWebPort(cameraPort);
    net.add("Cam1", cam);
    BBooleanPoint motion = new BBooleanPoint();
    BAxisVideoEventProxyExt proxy = new BAxisVideoEventProxyExt();
    proxy.setEnableDetectionOnBoot(false);
    proxy.getPointId().setActionStart("AX Motion Started");
    proxy.getPointId().setActionStop("AX Motion Stopped");
    proxy.getPointId().setNiagaraEventType(BVideoEventTypesEnum.motionStarted);
    motion.setProxyExt(proxy);
    cam.getEvents().add("Motion", motion);
    BAlarmSourceExt alarm = new BAlarmSourceExt();
    alarm.add("VideoParams", new BVideoAlarmExtParameters());
    motion.add("Alarm", alarm);
    Sys.getStation().getDrivers().add("videoTestNet", net);
    assertTrue(net.isFatalFault() && net.getFaultCause().contains("naxisVideo is not licensed"), net.getFaultCause());

    BVideoAlarmExtParameters params = (BVideoAlarmExtParameters)alarm.get("VideoParams");
    assertEquals("station:|slot:/Drivers/videoTestNet/Cam1", params.getVideoCamera().toString());
    assertEquals("station:|slot:/Drivers/videoTestNet/Cam1", alarm.getMetaData().get("cameraOrd").toString());

    send(net, "AX Motion Started");
    assertTrue(until(() -> motion.getOut().getValue()), motion.getOut().toString());
    send(net, "AX Motion Stopped");
    assertTrue(until(() -> !motion.getOut().getValue()), motion.getOut().toString());
    BFacets meta = alarm.getMetaData();
    assertEquals("motionStopped", String.valueOf(meta.get("videoEventType")));
    // a text that is neither action leaves the point as it is
    send(net, "AX Motion");
    Thread.sleep(300);
    assertTrue(!motion.getOut().getValue());

    // enabling motion detection sets the camera's event actions up, their inputs included
    proxy.doEnableDetection();
    assertTrue(until(() -> CameraStandIn.REQUESTS.stream().filter(r -> r.contains(".SWInput=")).count() == 2), CameraStandIn.REQUESTS.toString());
    // in the motion window that the camera named when it was added
    assertTrue(CameraStandIn.REQUESTS.stream().anyMatch(r -> r.endsWith(".SWInput=M0:\\")), CameraStandIn.REQUESTS.toString());
    Thread.sleep(300);
    assertTrue(!proxy.getStatus().isFault(), proxy.getFaultCause());
  }

  /** Video parameters whose camera is gone still merge their values, cleared of their camera they take its keys out, and once removed they leave none behind. */
  @Test
  void videoParametersMergeWithoutTheirCameraAndLeaveNoKeysWhenRemoved()
  {
    BBooleanPoint point = new BBooleanPoint();
    BAlarmSourceExt alarm = new BAlarmSourceExt();
    point.add("Alarm", alarm);
    alarm.add("VideoParams", new BVideoAlarmExtParameters());
    Sys.getStation().getDrivers().add("videoTestPoint", point);
    try
    {
      BVideoAlarmExtParameters params = (BVideoAlarmExtParameters)alarm.get("VideoParams");
      params.setVideoCamera(javax.baja.naming.BOrd.make("station:|slot:/Drivers/videoTestGone"));
      params.setSendAlarmToDisplay(true);
      assertEquals("true", String.valueOf(alarm.getMetaData().get("sendAlarmToDisplay")));
      params.setVideoCamera(javax.baja.naming.BOrd.NULL);
      assertTrue(alarm.getMetaData().get("cameraOrd") == null, alarm.getMetaData().toString());
      alarm.remove("VideoParams");
      assertTrue(alarm.getMetaData().isNull(), alarm.getMetaData().toString());
    }
    finally
    {
      Sys.getStation().getDrivers().remove("videoTestPoint");
    }
  }

  /** The event-detection extension starts under the motion point: its start reads the proxy's tuning policy. */
  @Test
  void eventDetectionExtensionStartsUnderTheEventPoint() throws Exception
  {
    BAxisVideoNetwork net = new BAxisVideoNetwork();
    BAxisVideoCamera cam = new BAxisVideoCamera();
    net.add("Cam1", cam);
    BBooleanPoint motion = new BBooleanPoint();
    BAxisVideoEventProxyExt proxy = new BAxisVideoEventProxyExt();
    proxy.setEnableDetectionOnBoot(false);
    motion.setProxyExt(proxy);
    cam.getEvents().add("Motion", motion);
    Sys.getStation().getDrivers().add("videoTestNet", net);

    java.util.List<java.util.logging.LogRecord> failures = new java.util.concurrent.CopyOnWriteArrayList<>();
    java.util.logging.Handler h = new java.util.logging.Handler()
    {
      public void publish(java.util.logging.LogRecord r) { if (r.getLevel() == java.util.logging.Level.SEVERE) failures.add(r); }
      public void flush() {}
      public void close() {}
    };
    java.util.logging.Logger.getLogger("sys").addHandler(h);
    try { motion.add("Detect", new BEventDetectionCtrlExt()); }
    finally { java.util.logging.Logger.getLogger("sys").removeHandler(h); }
    assertTrue(failures.isEmpty(), () -> String.valueOf(failures.get(0).getThrown()));
  }

  /**
   * Behind the licence check (the network out of the station): the camera's event recall answers the
   * video RPC's playback events with the events its network received, by range.
   */
  @Test
  void eventRecallAnswersTheReceivedEventsOfARange() throws Exception
  {
    BAxisVideoNetwork net = new BAxisVideoNetwork();
    BAxisVideoCamera cam = new BAxisVideoCamera();
    ((BAxisVideoCameraDeviceId)cam.getVideoDeviceId()).setUrlAddress("127.0.0.1");
    net.add("Cam1", cam);
    BBooleanPoint motion = new BBooleanPoint();
    BAxisVideoEventProxyExt proxy = new BAxisVideoEventProxyExt();
    proxy.getPointId().setActionStart("AX Motion Started");
    proxy.getPointId().setActionStop("AX Motion Stopped");
    proxy.getPointId().setNiagaraEventType(BVideoEventTypesEnum.motionStarted);
    motion.setProxyExt(proxy);
    cam.getEvents().add("Motion", motion);
    BAbsTime start = BAbsTime.now();
    send(net, "AX Motion Started");
    send(net, "AX Motion Stopped");

    java.util.List<com.tridium.json.JSONObject> events = BVideoDriverRpc.getCameraPlaybackEvents(cam, start, 5, null);
    assertEquals(2, events.size(), events.toString());
    assertEquals("motionStopped", events.get(1).get("description"));
    assertEquals(1, BVideoDriverRpc.getCameraPlaybackEvents(cam, start, 1, null).size());
    assertTrue(BVideoDriverRpc.getCameraPlaybackEvents(cam, start, -5, null).isEmpty());
  }

  /** A point of another kind among the camera's events does not keep the event from the motion point. */
  @Test
  void eventReachesTheMotionPointPastAPointOfAnotherKind() throws Exception
  {
    BAxisVideoNetwork net = new BAxisVideoNetwork();
    BAxisVideoCamera cam = new BAxisVideoCamera();
    ((BAxisVideoCameraDeviceId)cam.getVideoDeviceId()).setUrlAddress("127.0.0.1");
    net.add("Cam1", cam);
    cam.getEvents().add("Plain", new BBooleanPoint());
    BBooleanPoint motion = new BBooleanPoint();
    BAxisVideoEventProxyExt proxy = new BAxisVideoEventProxyExt();
    proxy.getPointId().setActionStart("AX Motion Started");
    proxy.getPointId().setNiagaraEventType(BVideoEventTypesEnum.motionStarted);
    motion.setProxyExt(proxy);
    cam.getEvents().add("Motion", motion);
    Sys.getStation().getDrivers().add("videoTestNet", net);
    send(net, "AX Motion Started");
    assertTrue(until(() -> motion.getOut().getValue()), motion.getOut().toString());
  }

  /** Events that several cameras send at the same moment all reach their points: the receiver keeps listening between them. */
  @Test
  void eventsSentAtTheSameMomentAllReachTheirPoints() throws Exception
  {
    BAxisVideoNetwork net = new BAxisVideoNetwork();
    BAxisVideoCamera cam = new BAxisVideoCamera();
    ((BAxisVideoCameraDeviceId)cam.getVideoDeviceId()).setUrlAddress("127.0.0.1");
    net.add("Cam1", cam);
    BBooleanPoint[] points = new BBooleanPoint[5];
    for (int i = 0; i < points.length; i++)
    {
      BAxisVideoEventProxyExt proxy = new BAxisVideoEventProxyExt();
      proxy.getPointId().setActionStart("AX Input " + (char)('A' + i));
      proxy.getPointId().setNiagaraEventType(BVideoEventTypesEnum.motionStarted);
      points[i] = new BBooleanPoint();
      points[i].setProxyExt(proxy);
      cam.getEvents().add("Input" + i, points[i]);
    }
    BAxisVideoEventsReceiver rx = net.getEventReceiver();
    try (ServerSocket free = new ServerSocket(0)) { rx.setTcpIpPort(free.getLocalPort()); }
    BAxisVideoEventsReceiver.ConnectionAcceptor acceptor = rx.new ConnectionAcceptor();
    acceptor.startAcceptor();
    try
    {
      assertTrue(until(() -> { try { new Socket("127.0.0.1", rx.getTcpIpPort()).close(); return true; } catch (IOException e) { return false; } }));
      CyclicBarrier together = new CyclicBarrier(points.length);
      Thread[] cameras = new Thread[points.length];
      for (int i = 0; i < points.length; i++)
      {
        String text = "AX Input " + (char)('A' + i);
        cameras[i] = new Thread(() -> { try { together.await(); CameraStandIn.sendEvent("127.0.0.1", rx.getTcpIpPort(), text); } catch (Exception e) {} });
        cameras[i].start();
      }
      for (Thread t : cameras) t.join();
      assertTrue(until(() -> Arrays.stream(points).allMatch(p -> p.getOut().getValue())), Arrays.toString(points));
    }
    finally
    {
      acceptor.stopAcceptor();
    }
  }

  /** The HTTP digest client signs in to the camera with the right password only. */
  @Test
  void digestClientSignsInWithTheRightPasswordOnly() throws Exception
  {
    String url = "http://127.0.0.1:" + CameraStandIn.startSignIn(0, "root", "pass") + "/token";
    java.util.Map<String, String> ok = BDigestAuthMD5Client.getResponse("root", "pass", url);
    assertEquals("200", ok.get("responseCode"), ok.toString());
    assertTrue(ok.get("token").length() > 0);
    assertEquals("401", BDigestAuthMD5Client.getResponse("root", "wrong", url).get("responseCode"));
  }

  /** The camera sends the text; its connection is accepted here and handed to the network's event receiver. */
  private static void send(BAxisVideoNetwork net, String text) throws Exception
  {
    try (ServerSocket server = new ServerSocket(0))
    {
      CameraStandIn.sendEvent("127.0.0.1", server.getLocalPort(), text);
      net.getEventReceiver().new ConnectionProcessor(server.accept()).run();
    }
  }

  private static boolean until(BooleanSupplier test) throws InterruptedException
  {
    for (int i = 0; i < 100 && !test.getAsBoolean(); i++) Thread.sleep(50);
    return test.getAsBoolean();
  }
}

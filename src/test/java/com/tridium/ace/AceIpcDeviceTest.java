package com.tridium.ace;

import com.tridium.platform.BPlatformServiceContainer;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tridium.ace.app.AceAppFileTest;
import com.tridium.ace.component.AceUtil;
import com.tridium.ace.component.BAceAction;
import com.tridium.ace.component.BAceComponent;
import com.tridium.ace.datatypes.BAceDownloadParams;
import com.tridium.ace.datatypes.BAceReadParams;
import com.tridium.ace.json.JAppReader;
import com.tridium.ace.json.JCatalogReader;
import com.tridium.ace.message.AceObjPropValue;
import com.tridium.ace.datatypes.BAceReadFileParams;
import com.tridium.ace.point.BAcePointDiscoveryLeaf;
import com.tridium.ace.point.BAcePointDiscoveryPreferences;
import com.tridium.ace.program.BAceReadFileJob;
import com.tridium.ace.sys.BAceApp;
import com.tridium.aceEdge.BAceEdgeNetwork;
import com.tridium.ndriver.BNNetwork;
import com.tridium.ndriver.discover.BINDiscoveryObject;
import com.tridium.ndriver.discover.BNDiscoveryGroup;
import com.tridium.ndriver.discover.BNDiscoveryJob;
import com.tridium.platAceIpc.BAceIpcPlatformService;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.baja.job.BJob;
import javax.baja.job.BJobState;
import javax.baja.status.BStatusNumeric;
import javax.baja.sys.BBlob;
import javax.baja.sys.BFloat;
import javax.baja.sys.BString;
import javax.baja.sys.Sys;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The ace network of the local runtime in the station (its licence is refused: it faults and
 * stays down); behind that check the test starts its comm over the platform IPC service, whose far
 * end (the runtime) the test plays: it answers file transfers from and to its files, reads, writes
 * and invokes.
 */
class AceIpcDeviceTest
{
  /** The runtime at the far end of the IPC link. */
  static class Runtime extends BAceIpcPlatformService
  {
    final Map<String, byte[]> files = new ConcurrentHashMap<>();
    final BlockingQueue<byte[]> toStation = new LinkedBlockingQueue<>();
    byte[] reading;
    final Map<String, byte[]> written = new ConcurrentHashMap<>();
    final BlockingQueue<Integer> invoked = new LinkedBlockingQueue<>();
    String writing;
    int[] readAnswer = { 0 };                          // a read's answer: count, then object, property, value
    boolean refuseInvoke;                              // answer invokes with an error
    ByteArrayOutputStream writeBuf;

    public void init() {}
    public void close() {}
    public void removeAce() {}
    public void verifyEnable(boolean set) {}

    public int read(byte[] buf) throws Exception { return read(buf, buf.length); }

    public int read(byte[] buf, int len) throws Exception
    {
      byte[] f = toStation.take();
      System.arraycopy(f, 0, buf, 0, f.length);
      return f.length;
    }

    /** A frame from the station: unescape, answer the message. */
    public void write(byte[] bytes, int len)
    {
      ByteArrayOutputStream m = new ByteArrayOutputStream();
      for (int i = 1; i < len - 1; i++)
      {
        int b = bytes[i] & 0xff;
        if (b == 46) { int e = bytes[++i] & 0xff; b = e == 128 ? 127 : e == 129 ? 126 : 46; }
        m.write(b);
      }
      byte[] msg = m.toByteArray();
      int type = msg[1] & 0x3f, tag = msg[2] & 0xff;
      if (type == 5 && msg[4 + msg[3]] == 1)           // file transfer init of a download: name, direction, session, length
      {
        int n = msg[3];
        writing = new String(msg, 4, n);
        writeBuf = new ByteArrayOutputStream();
        int session = msg[4 + n + 1] & 0xff;
        answer(0x80 | 5, tag, session, msg[4 + n + 2], msg[4 + n + 3], msg[4 + n + 4], msg[4 + n + 5], 0, 4);
      }
      else if (type == 6)                              // file write: session, sequence, length, data
      {
        int seq = ((msg[4] & 0xff) << 8) | (msg[5] & 0xff), n = ((msg[6] & 0xff) << 8) | (msg[7] & 0xff);
        writeBuf.write(msg, 8, n);
        written.put(writing, writeBuf.toByteArray());
        answer(0x80 | 6, tag, msg[3], seq >> 8, seq, 0);
      }
      else if (type == 1) answer(0x80 | 1, tag, readAnswer);
      else if (type == 2 || type == 3) answer(0x80 | type, tag);   // a write (the UTC offset at a restart), a COV registration
      else if (type == 7)                              // invoke: object, action
      {
        invoked.add(((msg[3] & 0xff) << 16) | ((msg[4] & 0xff) << 8) | (msg[5] & 0xff));
        if (refuseInvoke) answer(0x40 | 7, tag, 0, 2);
        else answer(0x80 | 7, tag);
      }
      else if (type == 5)                              // file transfer init: name, direction, session
      {
        int n = msg[3];
        String name = new String(msg, 4, n);
        int session = msg[4 + n + 1] & 0xff;
        reading = files.get(name);
        if (reading == null) answer(0x40 | 5, tag, 0, 2);           // an error
        else answer(0x80 | 5, tag, session, reading.length >> 24, reading.length >> 16, reading.length >> 8, reading.length, 0, 4);
      }
      else if (type == 10)                             // file read: session, sequence; 4 bytes a packet
      {
        int session = msg[3] & 0xff, seq = ((msg[4] & 0xff) << 8) | (msg[5] & 0xff);
        int from = (seq - 1) * 4, n = Math.max(0, Math.min(4, reading.length - from));
        int[] body = new int[6 + n];
        body[0] = session; body[1] = seq >> 8; body[2] = seq; body[3] = from + n >= reading.length ? 1 : 0; body[4] = n >> 8; body[5] = n;
        for (int i = 0; i < n; i++) body[6 + i] = reading[from + i];
        answer(0x80 | 10, tag, body);
      }
    }

    /** Frames a message (version 1, type, tag, body) with its checksum and escapes. */
    void answer(int type, int tag, int... body)
    {
      ByteArrayOutputStream m = new ByteArrayOutputStream();
      m.write(1); m.write(type); m.write(tag);
      for (int b : body) m.write(b);
      int sum = 0;
      for (byte b : m.toByteArray()) sum += b;
      m.write(sum >> 8); m.write(sum);
      ByteArrayOutputStream f = new ByteArrayOutputStream();
      f.write(127);
      for (byte b : m.toByteArray())
      {
        int v = b & 0xff;
        if (v == 127) { f.write(46); f.write(128); }
        else if (v == 126) { f.write(46); f.write(129); }
        else if (v == 46) { f.write(46); f.write(209); }
        else f.write(v);
      }
      f.write(126);
      toStation.add(f.toByteArray());
    }
  }

  Runtime runtime;
  BAceEdgeNetwork net;

  @BeforeEach
  void start() throws Exception
  {
    runtime = new Runtime();
    Sys.getStation().getServices().add("AceIpcTest", new BPlatformServiceContainer());   // a platform service goes in the container
    Sys.getStation().getServices().get("AceIpcTest").asComponent().add("Runtime", runtime);
    net = new BAceEdgeNetwork();
    Sys.getStation().getDrivers().add("AceTest", net);
    assertTrue(net.isFatalFault());
    assertTrue(net.getStatus().isFault());
    net.getCommConfig().comm().start();
  }

  @AfterEach
  void stop()
  {
    net.getCommConfig().comm().stop();
    Sys.getStation().getDrivers().remove("AceTest");
    Sys.getStation().getServices().remove("AceIpcTest");
  }

  @Test
  void readFileTransfersTheRuntimesFileInPackets()
  {
    byte[] app = "{\"version\":\"1.0\", \"kits\":[]}".getBytes();   // 28 bytes: 7 packets, one with an escaped '.'
    runtime.files.put("app.ace", app);
    BBlob read = (BBlob)net.getLocal().invoke(BAceDevice.readFile, BString.make("app.ace"));
    assertArrayEquals(app, read.copyBytes());

    // a file the runtime refuses reads as nothing
    assertNull(net.getLocal().invoke(BAceDevice.readFile, BString.make("none.ace")));
    assertEquals(app.length, net.getLocal().implReadFile("app.ace").length);
  }

  @Test
  void uploadAppJobReadsTheDevicesAppFile() throws Exception
  {
    byte[] app = "{\"version\":\"1.0\"}".getBytes();
    runtime.files.put("app.ace", app);
    BAceReadFileParams params = new BAceReadFileParams();
    params.setDev(net.getLocal().getOrdInSession());
    params.setAppFileName("app.ace");
    BAceReadFileJob job = (BAceReadFileJob)net.uploadApp(params).get();
    assertTrue(job.join(5000));
    assertEquals(BJobState.success, job.getJobState());
    assertArrayEquals(app, job.getData().copyBytes());
  }

  @Test
  void downloadAppJobWritesTheAppAndRestartsTheRuntime() throws Exception
  {
    // without the pre-checks (the licence's component count, the catalog's kits)
    byte[] app = "{\"version\":\"1.0\", \"kits\":[]}".getBytes();
    BAceDownloadParams params = new BAceDownloadParams(net.getLocal().getOrdInSession().toString(), "app.ace", BBlob.make(app), false);
    BJob job = (BJob)net.downloadApp(params).get();
    assertTrue(job.join(10000));
    assertEquals(BJobState.success, job.getJobState());
    assertArrayEquals(app, runtime.written.get("app.ace"));
    assertEquals(31, runtime.invoked.poll(1, TimeUnit.SECONDS));   // object 0, action 31: restart
  }

  @Test
  void downloadAppJobToNoDeviceFails() throws Exception
  {
    byte[] app = "{\"version\":\"1.0\", \"kits\":[]}".getBytes();
    BAceDownloadParams params = new BAceDownloadParams("station:|slot:/Drivers/AceTest/gone", "app.ace", BBlob.make(app), false);
    BJob job = (BJob)net.downloadApp(params).get();
    assertTrue(job.join(10000));
    assertEquals(BJobState.failed, job.getJobState());
    assertNull(runtime.written.get("app.ace"));
  }

  @Test
  void pointDiscoveryLearnsThePointsOfTheRunningAppsComponentsFromTheCatalog() throws Exception
  {
    String home = System.getProperty("station.home");
    Path dir = Files.createTempDirectory("acehome");
    System.setProperty("station.home", dir.toString());
    try
    {
      // the station's kit catalog; the runtime saves its app (a, b linked from a, f.c) and sends it
      Files.createDirectories(dir.resolve("ace"));
      Files.writeString(dir.resolve("ace/catalog.json"), AceAppFileTest.CATALOG);
      runtime.files.put("app.ace", AceAppFileTest.APP.getBytes());
      BNDiscoveryJob job = (BNDiscoveryJob)net.getLocal().getPoints().submitDiscoveryJob(new BAcePointDiscoveryPreferences()).get();
      assertTrue(job.join(5000));
      assertEquals(BJobState.success, job.getJobState());
      assertEquals(29, runtime.invoked.poll(1, TimeUnit.SECONDS));      // object 0, action 29: save
      BINDiscoveryObject[] found = job.getDiscovered();
      assertEquals("a b f.c", Arrays.stream(found).map(g -> ((BNDiscoveryGroup)g).getDescription()).collect(Collectors.joining(" ")));
      // b's points: its action (set) is none
      BAcePointDiscoveryLeaf[] b = ((BNDiscoveryGroup)found[1]).getChildren(BAcePointDiscoveryLeaf.class);
      assertEquals("out in1 in2", Arrays.stream(b).map(BAcePointDiscoveryLeaf::getPropName).collect(Collectors.joining(" ")));
      assertEquals(2, b[1].getCompId());
      assertEquals(3, b[1].getPropId());
      assertTrue(b[1].getIsLinkTarget());
      assertFalse(b[2].getIsLinkTarget());
    }
    finally
    {
      if (home == null) System.clearProperty("station.home"); else System.setProperty("station.home", home);
    }
  }

  @Test
  void readPropAndAppComponentsTakeTheValuesTheRuntimeReadsAndInvokeItsActions() throws Exception
  {
    runtime.readAnswer = new int[] { 1, 0, 1, 3, 10, 0, 0x40, 0xf0, 0, 0 };   // object 1, in1 (3): statusFloat, ok, 7.5
    assertEquals(7.5f, net.getLocal().readProp(BAceReadParams.make(1, 3)).getFloat());

    // the app as the device's view builds it (online: with its actions)
    BAceApp app = new JAppReader(true).loadAceApp(new ByteArrayInputStream(AceAppFileTest.APP.getBytes()),
      JCatalogReader.load(new ByteArrayInputStream(AceAppFileTest.CATALOG.getBytes())));
    net.getLocal().add("App", app, 2, BNNetwork.noWrite);
    BAceComponent a = (BAceComponent)app.get("a");
    // the device is in fault with its network, so forceRead reads nothing; behind that, what it reads
    for (AceObjPropValue pv : AceUtil.readProps(net.ncomm(), net.getLocal().getAddress(), 1, 0xff))
      a.updateValue(pv.propertyId, pv.primVal);
    assertEquals(7.5, ((BStatusNumeric)a.get("in1")).getValue());

    ((BAceAction)a.get("set")).invoke(a, BFloat.make(4));
    assertEquals((1 << 8) | 5, runtime.invoked.poll(1, TimeUnit.SECONDS));   // object 1, action slot 5

    net.getLocal().setEnabled(false);                  // a disabled device drops its app
    assertNull(net.getLocal().get("App"));
  }

  @Test
  void saveAppJobFailsWhenTheRuntimeRefusesTheSave() throws Exception
  {
    runtime.refuseInvoke = true;
    BJob job = (BJob)net.getLocal().saveAppJob().get();
    assertTrue(job.join(15000));
    assertEquals(29, runtime.invoked.poll(1, TimeUnit.SECONDS));      // object 0, action 29: save
    assertEquals(BJobState.failed, job.getJobState());
  }
}

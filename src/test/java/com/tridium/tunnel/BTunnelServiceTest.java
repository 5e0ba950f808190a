package com.tridium.tunnel;

import com.tridium.platform.BPlatformServiceContainer;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.stream.Collectors;

import javax.baja.security.BPassword;
import javax.baja.security.BPasswordAuthenticator;
import javax.baja.security.dashboard.SecurityDashboardItem;
import javax.baja.serial.BISerialPort;
import javax.baja.serial.BISerialService;
import javax.baja.serial.BSerialHelper;
import javax.baja.serial.SerialPorts;
import javax.baja.sys.BComponent;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.user.BUser;
import javax.baja.user.BUserService;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.ongres.scram.client.ScramClient;
import com.ongres.scram.common.exception.ScramServerErrorException;
import com.tridium.platSerial.qnx.BSerialPortPlatformServiceQnx;
import com.tridium.tunnel.dashboard.BTunnelServiceSecurityDashboardProviderAgent;

/**
 * The tunnel service signs a client in (password in the hello, or SCRAM) and relays its session to
 * the tunnel it names: a serial port (whose far end plays the device), a device's port it borrows, or
 * an echo.
 */
class BTunnelServiceTest
  implements TunnelConst
{
  @BeforeAll
  static void setUp() throws Exception
  {
    BComponent services = Sys.getStation().getServices();
    users = (BUserService)Sys.findService(BUserService.TYPE).orElse(null);
    if (users == null) services.add("TunnelUsers", users = addedUsers = new BUserService());
    BUser user = new BUser();
    user.setAuthenticator(new BPasswordAuthenticator());
    ((BPasswordAuthenticator)user.getAuthenticator()).setPassword(BPassword.make(PASSWORD));
    users.add(USER, user);
    if (!Sys.findService(BISerialService.TYPE).isPresent())
    {
      services.add("TunnelSerialPorts", addedSerial = new BPlatformServiceContainer());   // a platform service goes in the container
      addedSerial.add("SerialPortService", new BSerialPortPlatformServiceQnx());
    }

    try (ServerSocket free = new ServerSocket(0)) { port = free.getLocalPort(); }
    service = new BTunnelService();
    service.setPort(port);
    services.add("TunnelService", service);
    serial = new BSerialTunnel();
    serial.getSerialPortConfig().setPortName(PORT_NAME);
    service.add("serial", serial);
    service.add("echo", new BEchoTunnel());
  }

  @AfterAll
  static void tearDown()
  {
    BComponent services = Sys.getStation().getServices();
    services.remove(service);
    users.remove(USER);
    if (addedUsers != null) services.remove(addedUsers);
    if (addedSerial != null) services.remove(addedSerial);
    SerialPorts.reset(PORT_NAME);
  }

  @Test
  void serialTunnelPassesBytesBothWays() throws Exception
  {
    SerialPorts.Line device = SerialPorts.far(PORT_NAME);
    try (Client c = new Client())
    {
      c.helloV1(USER, PASSWORD, PORT_NAME);
      assertEquals(MSG_READY, c.read());
      c.send("ping device");
      assertEquals("ping device", new String(device.getInputStream().readNBytes(11), StandardCharsets.US_ASCII));
      device.getOutputStream().write("device answer".getBytes(StandardCharsets.US_ASCII));
      assertEquals("device answer", c.receive(13));
      assertEquals(1, serial.getConnections());
      c.write(MSG_DISCONNECT);
    }
    waitFor(() -> serial.getConnections() == 0);
  }

  @Test
  void sharedSerialTunnelBorrowsTheDevicesPort() throws Exception
  {
    ShareDevice dev = new ShareDevice();
    Sys.getStation().getDrivers().add("TunnelShareDevice", dev);
    dev.add("tunnel", new BSerialTunnelShare());
    SerialPorts.Line device = SerialPorts.far(SHARE_PORT);
    try (Client c = new Client())
    {
      c.helloV1(USER, PASSWORD, SHARE_PORT);
      assertEquals(MSG_READY, c.read());
      c.send("ping");
      assertEquals("ping", new String(device.getInputStream().readNBytes(4), StandardCharsets.US_ASCII));
      device.getOutputStream().write("pong".getBytes(StandardCharsets.US_ASCII));
      assertEquals("pong", c.receive(4));
      c.write(MSG_DISCONNECT);
      // the device gets its port back when the session ends
      waitFor(() -> dev.port == null);
    }
    finally
    {
      Sys.getStation().getDrivers().remove(dev);
      SerialPorts.reset(SHARE_PORT);
    }
  }

  /** A device that lends its serial port to a shared serial tunnel. */
  public static class ShareDevice extends BComponent implements BISerialShare
  {
    public String getTunnelIdentifier() { return SHARE_PORT; }
    public BISerialPort accessPort(BSerialTunnelShare share)
    {
      BSerialHelper helper = new BSerialHelper();
      helper.setPortName(SHARE_PORT);
      try { return port = helper.open("share"); }
      catch (Exception e) { throw new IllegalStateException(e); }
    }
    public void releaseAccess(BSerialTunnelShare share) { port.close(); port = null; }
    public Type getType() { return TYPE; }
    public static final Type TYPE = Sys.loadType(ShareDevice.class);
    volatile BISerialPort port;
  }

  @Test
  void scramLoginOpensTheTunnelAndTheStationClosesIt() throws Exception
  {
    try (Client c = new Client())
    {
      ScramClient scram = c.scramLogin(PASSWORD, "echo");
      assertEquals(MSG_READY, c.read());
      c.send("echo me");
      assertEquals("echo me", c.receive(7));
      assertTrue(scram.getScramMechanism().getName().startsWith("SCRAM-SHA-256"));

      // the station closes the session from its connection component: the client is told
      BTunnel echo = (BTunnel)service.get("echo");
      waitFor(() -> echo.getChildren(BTunnelConnection.class).length == 1);
      echo.getChildren(BTunnelConnection.class)[0].disconnect();
      int type;
      while ((type = c.read()) == MSG_PING) {}
      assertEquals(MSG_DISCONNECT, type);
      waitFor(() -> echo.getChildren(BTunnelConnection.class).length == 0);
    }
  }

  @Test
  void refusedSessionsSayWhy() throws Exception
  {
    try (Client c = new Client())
    {
      assertThrows(ScramServerErrorException.class, () -> c.scramLogin("wrong", "echo"));
      assertEquals(MSG_AUTH_FAIL, c.read());
    }
    try (Client c = new Client())
    {
      c.helloV1(USER, "wrong", "echo");
      assertEquals(MSG_AUTH_FAIL, c.read());
    }
    try (Client c = new Client())
    {
      c.helloV1(USER, PASSWORD, "nowhere");
      assertEquals(MSG_UNKNOWN_TUNNEL, c.read());
    }
    try (Client c = new Client())
    {
      c.hello(7);
      assertEquals(MSG_UNSUPPORTED_PROTOCOL_VERSION, c.read());
      assertEquals(VERSION, c.in.readInt());
    }
    try (Client first = new Client(); Client second = new Client())
    {
      first.helloV1(USER, PASSWORD, PORT_NAME);
      assertEquals(MSG_READY, first.read());
      second.helloV1(USER, PASSWORD, PORT_NAME);
      assertEquals(MSG_TUNNEL_BUSY, second.read());
      first.write(MSG_DISCONNECT);
    }
    waitFor(() -> serial.getConnections() == 0);
  }

  @Test
  void dashboardRatesTheServiceSettings()
  {
    BTunnelServiceSecurityDashboardProviderAgent agent = new BTunnelServiceSecurityDashboardProviderAgent();
    agent.setSecurityDashboardItemsSource(service);
    List<SecurityDashboardItem> items = agent.getSecurityDashboardItems(null);
    assertEquals("securityDashboard.cipherSuiteGroup.enabled.summary", items.get(0).getSummary().getKey());
    assertEquals(SecurityDashboardItem.OK, items.get(0).getLevel());
    assertEquals(SecurityDashboardItem.OK, items.get(1).getLevel());
    // no certificate of the service's alias in the key store
    assertEquals(List.of(SecurityDashboardItem.OK, SecurityDashboardItem.OK, SecurityDashboardItem.WARNING),
                 items.stream().map(SecurityDashboardItem::getLevel).collect(Collectors.toList()));
  }

  private static void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException
  {
    for (int i = 0; i < 100 && !done.getAsBoolean(); i++) Thread.sleep(50);
    assertTrue(done.getAsBoolean());
  }

  /** A tunnel client on a socket to the service. */
  private static final class Client implements AutoCloseable
  {
    Client() throws Exception
    {
      socket = new Socket("127.0.0.1", port);
      socket.setSoTimeout(10000);
      in = new DataInputStream(socket.getInputStream());
      out = new DataOutputStream(socket.getOutputStream());
    }

    void hello(int version) throws Exception
    {
      out.write(MAGIC);
      out.write(MSG_HELLO);
      out.write(version);
      out.flush();
    }

    void helloV1(String user, String password, String tunnel) throws Exception
    {
      hello(1);
      TunnelUtils.writeString(out, user);
      TunnelUtils.writeString(out, password);
      TunnelUtils.writeString(out, tunnel);
      out.flush();
    }

    ScramClient scramLogin(String password, String tunnel) throws Exception
    {
      hello(VERSION);
      TunnelUtils.writeString(out, USER);
      TunnelUtils.writeString(out, tunnel);
      ScramClient scram = ScramClient.builder().advertisedMechanisms(List.of("SCRAM-SHA-256"))
        .username(USER).password(password.toCharArray()).build();
      TunnelUtils.writeAuthData(out, scram.clientFirstMessage().toString());
      scram.serverFirstMessage(TunnelUtils.readAuthData(in));
      TunnelUtils.writeAuthData(out, scram.clientFinalMessage().toString());
      scram.serverFinalMessage(TunnelUtils.readAuthData(in));
      return scram;
    }

    int read() throws Exception { return TunnelUtils.readMessage(in, "client"); }

    void write(int msgType) throws Exception { TunnelUtils.writeMessage(out, msgType); }

    void send(String text) throws Exception
    {
      out.write(MAGIC);
      out.write(MSG_DATA);
      TunnelUtils.writeString(out, text);
      out.flush();
    }

    /** The text of data frames until it has that many bytes (pings between them are skipped). */
    String receive(int length) throws Exception
    {
      ByteArrayOutputStream got = new ByteArrayOutputStream();
      while (got.size() < length)
      {
        int type = read();
        if (type == MSG_PING) continue;
        assertEquals(MSG_DATA, type);
        byte[] b = new byte[in.readInt()];
        in.readFully(b);
        got.write(b);
      }
      return got.toString(StandardCharsets.UTF_8);
    }

    public void close() throws Exception { socket.close(); }

    final Socket socket;
    final DataInputStream in;
    final DataOutputStream out;
  }

  private static final String USER = "tunnelUser";
  private static final String PASSWORD = "Tunnel.Pass1";
  private static final String PORT_NAME = "tunnelTestCom";
  private static final String SHARE_PORT = "tunnelShareCom";

  private static int port;
  private static BUserService users, addedUsers;
  private static BPlatformServiceContainer addedSerial;
  private static BTunnelService service;
  private static BSerialTunnel serial;
}

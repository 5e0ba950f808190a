// A plain stand-in network camera on localhost (a device, not rebuilt): its web server answers the
// camera driver's HTTP requests (parameter reads such as the firmware version, pan/tilt/zoom and
// preset commands, and an MJPEG stream of a few small frames), and it sends event text to a camera
// event receiver over TCP, as a camera's event action does; its sign-in (HTTP digest, through Jetty)
// answers a session token to the camera's user.
//
//   run standin.CameraStandIn start <port>                     serve HTTP on localhost:<port>
//   run standin.CameraStandIn startSignIn <port> <user> <password>  serve the digest sign-in there
//   run standin.CameraStandIn sendEvent <host> <port> "<text>"  send one event text
package standin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class CameraStandIn
{
  private CameraStandIn() {}

  /** The requests (method and uri) the cameras served so far. */
  public static final List<String> REQUESTS = new CopyOnWriteArrayList<>();

  /**
   * Starts a camera web server on the localhost port; returns the port (0: a free one). It reads
   * each request as a camera does, so it takes request URIs that stricter servers refuse, such as
   * the unencoded backslash of a parameter value (SWInput=M0:\); it answers and closes.
   */
  public static int start(int port)
    throws IOException
  {
    ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
    Thread accept = new Thread(() -> {
      while (true)
      {
        try { Socket s = server.accept(); new Thread(() -> serve(s), "CameraStandIn").start(); }
        catch (IOException e) { return; }
      }
    }, "CameraStandIn");
    accept.setDaemon(true);
    accept.start();
    return server.getLocalPort();
  }

  /** Answers the one request of the connection. */
  private static void serve(Socket s)
  {
    try (s)
    {
      InputStream in = s.getInputStream();
      String[] request = line(in).split(" ");
      int length = 0;
      for (String h; !(h = line(in)).isEmpty(); )
        if (h.toLowerCase().startsWith("content-length:")) length = Integer.parseInt(h.substring(15).trim());
      in.readNBytes(length);
      String uri = request[1];
      REQUESTS.add(request[0] + " " + uri);
      int q = uri.indexOf('?');
      String path = q < 0 ? uri : uri.substring(0, q), query = q < 0 ? "null" : uri.substring(q + 1);
      OutputStream out = s.getOutputStream();
      if (path.endsWith("/mjpg/video.cgi"))
      {
        out.write("HTTP/1.1 200 OK\r\nContent-Type: multipart/x-mixed-replace; boundary=frame\r\nConnection: close\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
        byte[] jpeg = frame();
        for (int i = 0; i < 3; i++)
        {
          out.write(("--frame\r\nContent-Type: image/jpeg\r\nContent-Length: " + jpeg.length + "\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
          out.write(jpeg);
          out.write("\r\n".getBytes(StandardCharsets.ISO_8859_1));
        }
        out.flush();
        return;
      }
      String answer = !path.endsWith("/param.cgi") ? "OK\n"
        : query.contains("action=add") ? "E0 OK\n"          // the new parameter group's name
        : query.contains("action=list") ? "root.Properties.Firmware.Version=5.40.1\n" : "OK\n";
      out.write(("HTTP/1.1 200 OK\r\nContent-Type: text/plain\r\nContent-Length: " + answer.length() + "\r\nConnection: close\r\n\r\n" + answer).getBytes(StandardCharsets.US_ASCII));
      out.flush();
    }
    catch (IOException | RuntimeException e) { /* a broken request: the connection closes */ }
  }

  /** One line of the request, without its CR LF. */
  private static String line(InputStream in)
    throws IOException
  {
    StringBuilder sb = new StringBuilder();
    for (int c; (c = in.read()) >= 0 && c != '\n'; ) if (c != '\r') sb.append((char)c);
    return sb.toString();
  }

  /**
   * Starts the camera's sign-in on the localhost port (0: a free one), behind HTTP digest
   * authentication of the one user; each signed-in GET answers a new session token. Returns the port.
   */
  public static int startSignIn(int port, String user, String password)
    throws Exception
  {
    org.eclipse.jetty.server.Server server = new org.eclipse.jetty.server.Server(new InetSocketAddress("127.0.0.1", port));
    org.eclipse.jetty.security.UserStore users = new org.eclipse.jetty.security.UserStore();
    users.addUser(user, new org.eclipse.jetty.util.security.Password(password), new String[] { "user" });
    org.eclipse.jetty.security.HashLoginService login = new org.eclipse.jetty.security.HashLoginService("camera");
    login.setUserStore(users);
    org.eclipse.jetty.util.security.Constraint signedIn = new org.eclipse.jetty.util.security.Constraint(org.eclipse.jetty.util.security.Constraint.__DIGEST_AUTH, "user");
    signedIn.setAuthenticate(true);
    org.eclipse.jetty.security.ConstraintMapping all = new org.eclipse.jetty.security.ConstraintMapping();
    all.setPathSpec("/*");
    all.setConstraint(signedIn);
    org.eclipse.jetty.security.ConstraintSecurityHandler security = new org.eclipse.jetty.security.ConstraintSecurityHandler();
    security.setLoginService(login);
    security.setAuthenticator(new org.eclipse.jetty.security.authentication.DigestAuthenticator());
    security.addConstraintMapping(all);
    security.setHandler(new org.eclipse.jetty.server.handler.AbstractHandler()
    {
      public void handle(String target, org.eclipse.jetty.server.Request base, javax.servlet.http.HttpServletRequest req, javax.servlet.http.HttpServletResponse rsp)
        throws IOException
      {
        REQUESTS.add(req.getMethod() + " " + req.getRequestURI());
        rsp.setContentType("text/plain");
        rsp.getWriter().print(java.util.UUID.randomUUID());
        base.setHandled(true);
      }
    });
    server.setHandler(security);
    server.start();
    return ((org.eclipse.jetty.server.ServerConnector)server.getConnectors()[0]).getLocalPort();
  }

  /** A small JPEG image: one frame of the stream. */
  static byte[] frame()
    throws IOException
  {
    java.awt.image.BufferedImage img = new java.awt.image.BufferedImage(8, 8, java.awt.image.BufferedImage.TYPE_INT_RGB);
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    javax.imageio.ImageIO.write(img, "jpg", out);
    return out.toByteArray();
  }

  /** Sends the event text to the event receiver at the host and port, then closes. */
  public static void sendEvent(String host, int port, String text)
    throws IOException
  {
    try (Socket s = new Socket(host, port))
    {
      s.getOutputStream().write(text.getBytes(StandardCharsets.US_ASCII));
      s.getOutputStream().flush();
    }
  }
}

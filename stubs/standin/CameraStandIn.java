// A plain stand-in network camera on localhost (a device, not rebuilt): its web server answers the
// camera driver's HTTP requests (parameter reads such as the firmware version, parameter group adds
// with the name of the group made, pan/tilt/zoom and preset commands, and an MJPEG stream of a few
// small frames), and it sends event text to a camera event receiver over TCP, as a camera's event
// action does; its sign-in (HTTP digest, through Jetty) answers a session token to the camera's user.
//
//   run standin.CameraStandIn start <port>                     serve HTTP on localhost:<port>
//   run standin.CameraStandIn startSignIn <port> <user> <password>  serve the digest sign-in there
//   run standin.CameraStandIn sendEvent <host> <port> "<text>"  send one event text
//   run standin.CameraStandIn requests <text>                   list the requests served that contain the text
package standin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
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
   * Starts a camera web server on the localhost port; returns the port (0: a free one). Jetty takes
   * the request URIs a camera takes, such as the unencoded backslash of a parameter value (SWInput=M0:\).
   */
  public static int start(int port)
    throws Exception
  {
    org.eclipse.jetty.server.Server server = new org.eclipse.jetty.server.Server(new InetSocketAddress("127.0.0.1", port));
    java.util.Map<String, Integer> added = new java.util.HashMap<>();   // the groups added, by parent group
    server.setHandler(new org.eclipse.jetty.server.handler.AbstractHandler()
    {
      public void handle(String path, org.eclipse.jetty.server.Request base, javax.servlet.http.HttpServletRequest req, javax.servlet.http.HttpServletResponse rsp)
        throws IOException
      {
        String query = String.valueOf(req.getQueryString());
        REQUESTS.add(req.getMethod() + " " + req.getRequestURI() + (req.getQueryString() == null ? "" : "?" + query));
        base.setHandled(true);
        OutputStream out = rsp.getOutputStream();
        if (path.endsWith("/mjpg/video.cgi"))
        {
          rsp.setContentType("multipart/x-mixed-replace; boundary=frame");
          byte[] jpeg = frame();
          for (int i = 0; i < 3; i++)
          {
            out.write(("--frame\r\nContent-Type: image/jpeg\r\nContent-Length: " + jpeg.length + "\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
            out.write(jpeg);
            out.write("\r\n".getBytes(StandardCharsets.ISO_8859_1));
          }
          return;
        }
        rsp.setContentType("text/plain");
        out.write((!path.endsWith("/param.cgi") ? "OK\n"
          : query.contains("action=add") ? added(query, added) + " OK\n"
          : query.contains("action=list") ? "root.Properties.Firmware.Version=5.40.1\n" : "OK\n").getBytes(StandardCharsets.US_ASCII));
      }
    });
    server.start();
    return ((org.eclipse.jetty.server.ServerConnector)server.getConnectors()[0]).getLocalPort();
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

  /**
   * The name of the group an add makes (the camera answers it): the letter its template's parameters
   * give it under the parent group (group=Motion with Motion.M.Name=...: M), numbered from 0 under
   * that parent (M0, M1, ...).
   */
  static String added(String query, java.util.Map<String, Integer> added)
  {
    String parent = "", letter = "";
    for (String p : query.split("&")) if (p.startsWith("group=")) parent = p.substring(6);
    for (String p : query.split("&")) if (letter.isEmpty() && p.startsWith(parent + ".")) letter = p.substring(parent.length() + 1).split("[.=]")[0];
    synchronized (added) { return letter + (added.merge(parent, 1, Integer::sum) - 1); }
  }

  /** The requests served so far that contain the text. */
  public static Object[] requests(String text) { return REQUESTS.stream().filter(r -> r.contains(text)).toArray(); }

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

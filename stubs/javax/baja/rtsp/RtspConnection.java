// Stand-in for the framework's RTSP/RTP client (javax.baja.rtsp): an RTSP session with a device
// (RFC 2326): DESCRIBE, SETUP and PLAY on the control port, TEARDOWN on stop. The RTP packets come
// interleaved on the control connection (TCP transport) or as datagrams to the data port (UDP);
// getInputStream is their RtpStream. The host may carry the media path (host/path).
package javax.baja.rtsp;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;

public class RtspConnection
{
  public RtspConnection(String host, int controlPort, int dataPort, boolean useTcp)
  {
    int slash = host.indexOf('/');
    this.host = slash < 0 ? host : host.substring(0, slash);
    this.path = slash < 0 ? "/" : host.substring(slash);
    this.controlPort = controlPort;
    this.dataPort = dataPort;
    this.useTcp = useTcp;
  }

  public void setAuthorization(String username, String password)
  {
    authorization = "Basic " + Base64.getEncoder().encodeToString((username + ":" + password).getBytes(StandardCharsets.UTF_8));
  }

  /** Opens the session for the media with the query parameters (DESCRIBE and SETUP). */
  public void connect(String parameters)
    throws IOException
  {
    url = "rtsp://" + host + ":" + controlPort + path + (parameters == null || parameters.isEmpty() ? "" : "?" + parameters);
    socket = new Socket(host, controlPort);
    in = new DataInputStream(socket.getInputStream());
    out = socket.getOutputStream();
    request("DESCRIBE", url, "Accept: application/sdp\r\n");
    String transport = useTcp ? "RTP/AVP/TCP;unicast;interleaved=0-1" : "RTP/AVP;unicast;client_port=" + dataPort + "-" + (dataPort + 1);
    if (!useTcp) udp = new DatagramSocket(dataPort);
    Map<String, String> rsp = request("SETUP", url, "Transport: " + transport + "\r\n");
    String s = rsp.get("session");
    session = s == null ? null : s.split(";")[0].trim();
  }

  /** Starts the media; its packets go to the stream from now on. */
  public void play()
    throws IOException
  {
    request("PLAY", url, "");
    Thread t = new Thread(useTcp ? this::readInterleaved : this::readDatagrams, "rtsp:" + host + ":" + controlPort);
    t.setDaemon(true);
    t.start();
  }

  public InputStream getInputStream() throws IOException
  {
    if (socket == null) throw new IOException("not connected");
    return stream;
  }

  /** Ends the session (TEARDOWN) and closes its connections. */
  public void stop()
  {
    try { if (socket != null && !socket.isClosed()) send("TEARDOWN", url, ""); }
    catch (IOException e) {}
    close();
  }

  private void close()
  {
    stream.end();
    try { if (socket != null) socket.close(); } catch (IOException e) {}
    if (udp != null) udp.close();
  }

  private void send(String method, String uri, String headers)
    throws IOException
  {
    StringBuilder sb = new StringBuilder();
    sb.append(method).append(' ').append(uri).append(" RTSP/1.0\r\n");
    sb.append("CSeq: ").append(++cseq).append("\r\n");
    if (authorization != null) sb.append("Authorization: ").append(authorization).append("\r\n");
    if (session != null) sb.append("Session: ").append(session).append("\r\n");
    sb.append(headers).append("\r\n");
    synchronized (out) { out.write(sb.toString().getBytes(StandardCharsets.ISO_8859_1)); out.flush(); }
  }

  /** Sends the request and reads the response's headers (lower case names) and body. */
  private Map<String, String> request(String method, String uri, String headers)
    throws IOException
  {
    send(method, uri, headers);
    String status = line();
    String[] parts = status.split(" ", 3);
    if (parts.length < 2 || !parts[0].startsWith("RTSP/")) throw new IOException("bad RTSP response: " + status);
    Map<String, String> h = new LinkedHashMap<>();
    for (String l; !(l = line()).isEmpty(); )
    {
      int c = l.indexOf(':');
      if (c > 0) h.put(l.substring(0, c).trim().toLowerCase(), l.substring(c + 1).trim());
    }
    if (h.containsKey("content-length")) in.skipBytes(Integer.parseInt(h.get("content-length")));
    int code = Integer.parseInt(parts[1]);
    if (code != 200) throw new IOException("RTSP " + method + ": " + code + (parts.length > 2 ? " " + parts[2] : ""));
    return h;
  }

  private String line()
    throws IOException
  {
    ByteArrayOutputStream b = new ByteArrayOutputStream();
    for (int c; (c = in.read()) != '\n'; )
    {
      if (c < 0) throw new IOException("RTSP connection closed");
      if (c != '\r') b.write(c);
    }
    return b.toString(StandardCharsets.ISO_8859_1);
  }

  /** RTP over the control connection: '$', channel, 16 bit length, packet. */
  private void readInterleaved()
  {
    try
    {
      while (true)
      {
        int c = in.read();
        if (c < 0) break;
        if (c != '$') continue;
        int channel = in.readUnsignedByte();
        byte[] data = new byte[in.readUnsignedShort()];
        in.readFully(data);
        if (channel == 0) stream.add(new RtpPacket(data, data.length));
      }
    }
    catch (IOException e) {}
    stream.end();
  }

  private void readDatagrams()
  {
    byte[] buf = new byte[65536];
    try
    {
      while (true)
      {
        DatagramPacket p = new DatagramPacket(buf, buf.length);
        udp.receive(p);
        stream.add(new RtpPacket(java.util.Arrays.copyOf(p.getData(), p.getLength()), p.getLength()));
      }
    }
    catch (IOException e) {}
    stream.end();
  }

  private final String host, path;
  private final int controlPort, dataPort;
  private final boolean useTcp;
  private String url, authorization, session;
  private int cseq;
  private Socket socket;
  private DatagramSocket udp;
  private DataInputStream in;
  private OutputStream out;
  private final RtpStream stream = new RtpStream();
}

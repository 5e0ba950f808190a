// Stand-in for the oBIX toolkit library (package obix.net), not served by a registry: the HTTP session of an oBIX client.
package obix.net;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;

import obix.Err;
import obix.Obj;
import obix.Uri;
import obix.io.ObixDecoder;
import obix.io.ObixEncoder;

/**
 * A client session with an oBIX server: reads (GET), writes (PUT)
 * and invocations (POST) of XML documents, with basic authentication.
 */
public class ObixSession
{
  public ObixSession(Uri lobby, String user, String pass, int timeout)
  {
    this.lobbyUri = lobby;
    this.auth = "Basic " + Base64.getEncoder().encodeToString((user + ':' + pass).getBytes(StandardCharsets.UTF_8));
    this.timeout = timeout;
  }

  public Uri getLobbyUri() { return lobbyUri; }
  public Obj getLobby() { return lobby; }

  /** Read the lobby; the session is usable after this. */
  public void open() throws Exception
  {
    lobby = read(lobbyUri);
    if (lobby.isErr()) throw new ErrException((Err)lobby);
  }

  public void close()
  {
    for (SessionWatch w : new ArrayList<>(watches)) w.closed();
  }

  /** Read the lobby again to prove the server answers. */
  public void ping() throws Exception { read(lobbyUri); }

  /** The raw stream of a GET of the uri. */
  public InputStream open(Uri uri) throws Exception
  {
    return new ByteArrayInputStream(request("GET", uri, null));
  }

  public Obj read(Uri uri) throws Exception { return decode(uri, request("GET", uri, null)); }

  /** Write the object to its href; the server answers the object as written. */
  public Obj write(Obj obj) throws Exception
  {
    Uri uri = obj.getNormalizedHref();
    return decode(uri, request("PUT", uri, obj));
  }

  public Obj invoke(Uri uri, Obj in) throws Exception { return decode(uri, request("POST", uri, in)); }

  public BatchIn makeBatch() throws Exception
  {
    Obj op = lobby.get("batch");
    if (op == null) throw new IOException("Server has no batch op");
    return new BatchIn(this, href(op));
  }

  public SessionWatch makeWatch(String name, long pollPeriod, WatchListener listener) throws Exception
  {
    Obj ws = lobby.get("watchService");
    if (ws == null) throw new IOException("Server has no watch service");
    ws = read(href(ws));
    Obj watch = invoke(href(ws.get("make")), null);
    if (watch.isErr()) throw new ErrException((Err)watch);
    SessionWatch w = new SessionWatch(this, watch, listener, name, pollPeriod);
    watches.add(w);
    return w;
  }

  void removeWatch(SessionWatch w) { watches.remove(w); }

  /** The absolute uri of the object's href. */
  Uri href(Obj o) { return o.getNormalizedHref().normalize(lobbyUri); }

  private Obj decode(Uri uri, byte[] body) throws Exception
  {
    Obj o = ObixDecoder.decode(new ByteArrayInputStream(body));
    if (o.getHref() != null && uri != null) o.setHref(o.getHref().normalize(uri));
    return o;
  }

  private byte[] request(String method, Uri uri, Obj body) throws IOException
  {
    HttpURLConnection c = (HttpURLConnection)new URL(uri.normalize(lobbyUri).get()).openConnection();
    c.setRequestMethod(method);
    c.setInstanceFollowRedirects(false);
    c.setRequestProperty("Authorization", auth);
    if (timeout > 0) { c.setConnectTimeout(timeout); c.setReadTimeout(timeout); }
    if (body != null || !"GET".equals(method))
    {
      c.setDoOutput(true);
      c.setRequestProperty("Content-Type", "text/xml");
      try (OutputStream out = c.getOutputStream())
      {
        if (body != null) out.write(ObixEncoder.toString(body).getBytes(StandardCharsets.UTF_8));
      }
    }
    int code = c.getResponseCode();
    if (code >= 300) throw new IOException("HTTP " + code + " " + c.getResponseMessage() + " for " + method + " " + uri.get());
    try (InputStream in = c.getInputStream())
    {
      ByteArrayOutputStream b = new ByteArrayOutputStream();
      in.transferTo(b);
      return b.toByteArray();
    }
  }

  public String toString() { return "ObixSession " + lobbyUri.get(); }

  private final Uri lobbyUri;
  private final String auth;
  private final int timeout;
  private Obj lobby;
  private final ArrayList<SessionWatch> watches = new ArrayList<>();
}

/*
 * Builds HTTP Digest Authorization headers for daemon sessions from a server's WWW-Authenticate
 * challenge. The challenge is parsed by the inherited parseHeader into properties. The response
 * hash is computed from the stored credentials, the challenge fields, the request method and the
 * URI. A per-instance nonce count and a class-wide SecureRandom feed each fresh cnonce. Once a
 * header has been set, finalAuthorizationSet reports true.
 */
package com.tridium.platform.daemon;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.security.SecureRandom;
import java.util.Properties;
import java.util.Random;
import java.util.logging.Level;

import javax.baja.naming.BHost;
import javax.baja.net.HttpConnection;
import javax.baja.security.BUsernameAndPassword;

/*
 * Provides HTTP-Digest authentication support for daemon sessions.
 */
public class DigestAuthenticator extends Authenticator
{
  /**
   * Chains to the three-argument constructor first, so host, port and realm are assigned before
   * the credentials are stored.
   */
  DigestAuthenticator(BHost host, int port, BUsernameAndPassword uap, String realm)
  {
    this(host, port, realm);
    setCredentials(uap);
  }

  DigestAuthenticator(BHost host, int port, String realm)
  {
    this.host  = host;
    this.port  = port;
    this.realm = realm;
  }

  public BHost getHost()
  {
    return host;
  }

  public int getPort()
  {
    return port;
  }

  public String getAuthenticationScheme()
  {
    return "HTTP-Digest";
  }

  @Override
  public boolean setAuthorization(HttpConnection conn, String uri)
    throws IOException
  {
    // Reads the server challenge from the connection and hands the parsed fields to the overload
    // below.
    Properties fields = parseHeader(conn, "WWW-Authenticate");
    return setAuthorization(conn, uri, fields);
  }

  @Override
  public boolean setAuthorization(HttpConnection conn, String uri, Properties fields)
    throws IOException
  {
    // Without parsed challenge fields no header is written.
    if (fields == null) return false;

    // This local realm comes from the challenge and shadows the field, so the header uses the
    // server's realm. getAuthenticationRealmName still returns the constructor's realm.
    String realm = fields.getProperty("realm");
    String nonce = fields.getProperty("nonce");
    String qop   = fields.getProperty("qop");
    // Both a nonce and stored credentials are required. Otherwise nothing is set and the flag
    // keeps its previous value.
    if (nonce != null && getUserAndPwd() != null)
    {
      // Incremented before use, so the first header carries nc=00000001.
      nc++;
      String cnonce = getCnonce();
      // Eight-digit zero-padded hex, so a count of 26 becomes "0000001a".
      String ncValue = String.format("%08x", nc);

      StringBuilder response = new StringBuilder();
      response.append("Digest username=").append(quote(getUserAndPwd().getUsername())).append(", ");
      response.append("realm=").append(quote(realm)).append(", ");
      response.append("nonce=").append(quote(nonce)).append(", ");
      response.append("uri=").append(quote(uri)).append(", ");
      response.append("nc=").append(ncValue).append(", ");
      response.append("qop=").append(unquote(qop)).append(", ");
      response.append("cnonce=\"").append(cnonce).append("\", ");
      // The hash is MD5(HA1:nonce:nc:cnonce:qop:HA2), where HA1 = MD5(user:realm:password) and HA2
      // = MD5(method:uri). The password is read inside doPrivileged.
      response.append("response=\"");

      // digest the response with md5 algorithm
      response.append(
        hexMD5(
          hexMD5(
            unquote(getUserAndPwd().getUsername()) + ':' +
            unquote(realm) + ':' +
            AccessController.doPrivileged((PrivilegedAction<String>)getUserAndPwd().getPassword()::getValue)) + ':' + // hashed-A1
          unquote(nonce) + ':' +
          ncValue + ':' +
          cnonce + ':' +
          unquote(qop) + ':' +
          hexMD5(
            conn.getRequestMethod() + ":" + uri))); //hex MD5 of A2
      response.append("\"");

      // Setting the flag after the header records that a complete Authorization has been supplied.
      conn.setRequestHeader("Authorization", response.toString());
      finalAuthorizationSet = true;
      return true;
    }

    return false;
  }

  @Override
  public boolean finalAuthorizationSet()
  {
    return finalAuthorizationSet;
  }

  @Override
  public String getAuthenticationFailureMessage()
  {
    return null;
  }

  @Override
  public String getAuthenticationRealmName()
  {
    return realm;
  }

  @Override
  public boolean canReuseAuthorizationHeader()
  {
    return true;
  }

 /**
  * Generates a new cnonce.
  *
  * <ul><li>using host name for uniqueness across daemon instances &amp; multiple ports
  * <li>using port number for uniqueness across multiple ports
  * <li>using nonce count for uniqueness across requests
  * <li>using a secure random number for unpredictability
  * </ul>
  */
  private String getCnonce()
  {
    try
    {
      // Serializes the nonce count, host name, port, current time and a random int, then hashes
      // the bytes. This keeps cnonces distinct across requests, hosts and ports.
      ByteArrayOutputStream bout = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bout);
      out.writeUTF("cnonce");
      out.writeInt(nc);
      out.writeUTF(host.getHostname());
      out.writeInt(port);
      out.writeLong(System.currentTimeMillis());
      out.writeInt(clientRandom.nextInt());
      // The bytes are turned into a String with the platform default charset before hashing.
      return hexMD5(new String(bout.toByteArray()));
    }
    catch(Exception e)
    {
      BDaemonSession.log.log(Level.SEVERE, "error creating cnonce", e);
      return "xyzzy";
    }
  }

/*- attributes -*/

  private final BHost host;
  private final int port;
  /**
   * Nonce count for this authenticator. It starts at 0 and grows by one per header built.
   */
  private int nc;
  private final String realm;
  private boolean finalAuthorizationSet = false;

  /**
   * Shared by every instance and assigned once in the static block.
   */
  private static Random clientRandom;

  static
  {
    try
    {
      // Asks for the SHA1PRNG algorithm and falls back to the default SecureRandom if that request
      // throws.
      clientRandom = SecureRandom.getInstance("SHA1PRNG");
    }
    catch(Exception e)
    {
      clientRandom = new SecureRandom();
    }

    // start the RNG
    long millis = System.currentTimeMillis();
    BDaemonSession.log.log(Level.FINE, "digest authenticator starting RNG seed...");
    // Drawing one value forces seeding at class load, so later cnonce calls avoid that delay. The
    // elapsed milliseconds are logged at FINE.
    clientRandom.nextInt();
    BDaemonSession.log.log(Level.FINE, "digest authenticator completed RNG seed [" + (System.currentTimeMillis()-millis) + " ms]");
  }
}

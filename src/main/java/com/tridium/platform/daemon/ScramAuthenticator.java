package com.tridium.platform.daemon;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.AccessController;
import java.security.MessageDigest;
import java.security.PrivilegedAction;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.baja.net.HttpConnection;
import javax.crypto.Mac;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * ScramAuthenticator signs in to a daemon that asks for a SCRAM scheme (the salted challenge
 * response exchange over HTTP): a first request names the user and a client nonce, the daemon
 * answers with its nonce, the salt and the iteration count, and the next request proves the
 * password without sending it. The salted password is PBKDF2 over HMAC-SHA512; the glibc and
 * bcrypt variants, whose salted password comes from the host's own password hash, are refused.
 */
public class ScramAuthenticator
  extends Authenticator
{
  public ScramAuthenticator(String realm, String authScheme)
  {
    this.realm = realm;
    this.authScheme = authScheme;
  }

  /**
   * Start the exchange over: the next request sends the client's first message.
   */
  public void reset()
  {
    clientNonce = null;
    clientFirstBare = null;
    serverFields = null;
    sid = null;
    finalAuthorizationSet = false;
  }

  @Override
  public String getAuthenticationScheme()
  {
    return authScheme;
  }

  @Override
  public String getAuthenticationRealmName()
  {
    return realm;
  }

  @Override
  public boolean setAuthorization(HttpConnection conn, String uri)
    throws IOException
  {
    return setAuthorization(conn, uri, null);
  }

  /**
   * Set the Authorization header of the next step: the client's first message, or, once the
   * daemon's challenge (the WWW-Authenticate fields) is given, the client's proof.
   */
  @Override
  public boolean setAuthorization(HttpConnection conn, String uri, Properties message)
    throws IOException
  {
    if (getUserAndPwd() == null) return false;
    if (!authScheme.equalsIgnoreCase("scram-sha512"))
      throw new IOException("Unsupported auth scheme: " + authScheme);

    if (message != null && message.getProperty("data") != null)
    {
      sid = unquote(message.getProperty("sid", ""));
      serverFields = fields(new String(Base64.getDecoder().decode(unquote(message.getProperty("data"))), StandardCharsets.UTF_8));
    }

    if (serverFields == null)
    {
      byte[] nonce = new byte[18];
      new SecureRandom().nextBytes(nonce);
      clientNonce = Base64.getEncoder().encodeToString(nonce);
      clientFirstBare = "n=" + getUserAndPwd().getUsername().replace("=", "=3D").replace(",", "=2C") + ",r=" + clientNonce;
      conn.setRequestHeader("Authorization", authScheme + " data=" + b64("n,," + clientFirstBare));
      return true;
    }

    try
    {
      String serverFirst = "r=" + serverFields.get("r") + ",s=" + serverFields.get("s") + ",i=" + serverFields.get("i");
      String clientFinalBare = "c=biws,r=" + serverFields.get("r");
      String authMessage = clientFirstBare + "," + serverFirst + "," + clientFinalBare;
      String password = AccessController.doPrivileged((PrivilegedAction<String>)getUserAndPwd().getPassword()::getValue);
      byte[] salted = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA512").generateSecret(
        new PBEKeySpec(password.toCharArray(), Base64.getDecoder().decode(serverFields.get("s")),
                       Integer.parseInt(serverFields.get("i")), 512)).getEncoded();
      byte[] clientKey = hmac(salted, "Client Key");
      byte[] signature = hmac(MessageDigest.getInstance("SHA-512").digest(clientKey), authMessage);
      byte[] proof = new byte[clientKey.length];
      for (int i = 0; i < proof.length; i++) proof[i] = (byte)(clientKey[i] ^ signature[i]);
      conn.setRequestHeader("Authorization", authScheme + " sid=" + sid + ", data=" +
        b64(clientFinalBare + ",p=" + Base64.getEncoder().encodeToString(proof)));
      finalAuthorizationSet = true;
      return true;
    }
    catch (Exception e)
    {
      throw new IOException("cannot make the SCRAM proof", e);
    }
  }

  private static byte[] hmac(byte[] key, String text)
    throws Exception
  {
    Mac mac = Mac.getInstance("HmacSHA512");
    mac.init(new SecretKeySpec(key, "HmacSHA512"));
    return mac.doFinal(text.getBytes(StandardCharsets.UTF_8));
  }

  private static String b64(String s) { return Base64.getEncoder().encodeToString(s.getBytes(StandardCharsets.UTF_8)); }

  private static Map<String, String> fields(String s)
  {
    Map<String, String> result = new HashMap<>();
    for (String f : s.split(","))
      if (f.length() > 1 && f.charAt(1) == '=') result.put(f.substring(0, 1), f.substring(2));
    return result;
  }

  @Override
  public boolean finalAuthorizationSet()
  {
    return finalAuthorizationSet;
  }

  /**
   * Each request of the exchange carries a new header.
   */
  @Override
  public boolean canReuseAuthorizationHeader()
  {
    return false;
  }

  @Override
  public String getAuthenticationFailureMessage()
  {
    return null;
  }

  private final String realm;
  private final String authScheme;
  private String clientNonce;
  private String clientFirstBare;
  private Map<String, String> serverFields;
  private String sid;
  private boolean finalAuthorizationSet;
}

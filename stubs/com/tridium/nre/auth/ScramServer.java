// Stand-in for the runtime's SCRAM server (com.tridium.nre.auth): the server side of a salted
// challenge response login (RFC 5802, SCRAM-SHA-256, no channel binding). The user's key comes from
// a key factory as "salt:iterations:saltedPassword" (Base64 salt and hash, as the station's PBKDF2
// password hash holds them); the client proves it knows the password without sending it, and the
// server's final message proves the server knows the key.
package com.tridium.nre.auth;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import com.tridium.crypto.core.bundle.CryptographicAlgorithmBundle;

public class ScramServer
{
  /** Hands out the key of a user by user name. */
  public interface IUserKeyFactory
  {
    String getUserKey(String username);
  }

  public ScramServer(CryptographicAlgorithmBundle bundle, IUserKeyFactory keyFactory)
  {
    this.keyFactory = keyFactory;
  }

  /** The user name of a client's first message ("n,,n=user,r=nonce"). */
  public static String extractUsername(String clientFirstMessage)
    throws IOException
  {
    return decodeName(attribute(bare(clientFirstMessage), 'n'));
  }

  /** Answers the client's first message with the server nonce, the user's salt and iteration count. */
  public String createServerFirstMessage(String clientFirstMessage)
    throws IOException
  {
    if (!clientFirstMessage.startsWith("n,") && !clientFirstMessage.startsWith("y,"))
      throw new IOException("channel binding is not supported");
    gs2Header = clientFirstMessage.substring(0, clientFirstMessage.indexOf(',', 2) + 1);
    clientFirstBare = bare(clientFirstMessage);
    username = decodeName(attribute(clientFirstBare, 'n'));
    String clientNonce = attribute(clientFirstBare, 'r');

    String[] key = keyFactory.getUserKey(username).split(":");
    if (key.length != 3) throw new IOException("bad user key");
    salt = key[0];
    iterations = Integer.parseInt(key[1]);
    saltedPassword = Base64.getDecoder().decode(key[2]);

    byte[] random = new byte[18];
    RANDOM.nextBytes(random);
    nonce = clientNonce + Base64.getEncoder().encodeToString(random);
    serverFirstMessage = "r=" + nonce + ",s=" + salt + ",i=" + iterations;
    return serverFirstMessage;
  }

  /**
   * Checks the client's proof: the answer is the server's signature ("v=..."), or "e=invalid-proof"
   * when the proof does not match (the server is then not authenticated).
   */
  public String createServerFinalMessage(String clientFinalMessage)
    throws IOException
  {
    if (serverFirstMessage == null) throw new IOException("no server first message");
    int p = clientFinalMessage.lastIndexOf(",p=");
    if (p < 0) throw new IOException("no client proof");
    String withoutProof = clientFinalMessage.substring(0, p);
    if (!nonce.equals(attribute(withoutProof, 'r'))) return "e=other-error";
    String binding = new String(Base64.getDecoder().decode(attribute(withoutProof, 'c')), StandardCharsets.UTF_8);
    if (!binding.equals(gs2Header)) return "e=channel-bindings-dont-match";

    try
    {
      String authMessage = clientFirstBare + "," + serverFirstMessage + "," + withoutProof;
      byte[] clientKey = hmac(saltedPassword, "Client Key");
      byte[] storedKey = MessageDigest.getInstance("SHA-256").digest(clientKey);
      byte[] signature = hmac(storedKey, authMessage);
      byte[] proof = Base64.getDecoder().decode(clientFinalMessage.substring(p + 3));
      if (proof.length != clientKey.length) return "e=invalid-proof";
      byte[] presented = new byte[proof.length];
      for (int i = 0; i < proof.length; i++) presented[i] = (byte)(proof[i] ^ signature[i]);
      if (!MessageDigest.isEqual(storedKey, MessageDigest.getInstance("SHA-256").digest(presented)))
        return "e=invalid-proof";
      authenticated = true;
      byte[] serverKey = hmac(saltedPassword, "Server Key");
      return "v=" + Base64.getEncoder().encodeToString(hmac(serverKey, authMessage));
    }
    catch (GeneralSecurityException | IllegalArgumentException e)
    {
      throw new IOException("cannot check the client proof", e);
    }
  }

  /** Whether the client proved it knows the user's password. */
  public boolean isAuthenticated() { return authenticated; }

  /** The user name of the exchange. */
  public String getUsername() { return username; }

  private static byte[] hmac(byte[] key, String text)
    throws GeneralSecurityException
  {
    Mac mac = Mac.getInstance("HmacSHA256");
    mac.init(new SecretKeySpec(key, "HmacSHA256"));
    return mac.doFinal(text.getBytes(StandardCharsets.UTF_8));
  }

  /** The message without its GS2 header ("n,,"). */
  private static String bare(String clientFirstMessage)
    throws IOException
  {
    int first = clientFirstMessage.indexOf(',');
    int second = first < 0 ? -1 : clientFirstMessage.indexOf(',', first + 1);
    if (second < 0) throw new IOException("not a SCRAM client first message");
    return clientFirstMessage.substring(second + 1);
  }

  private static String attribute(String message, char name)
    throws IOException
  {
    for (String field : message.split(","))
      if (field.length() >= 2 && field.charAt(0) == name && field.charAt(1) == '=') return field.substring(2);
    throw new IOException("SCRAM message has no " + name + " attribute");
  }

  private static String decodeName(String saslName) { return saslName.replace("=2C", ",").replace("=3D", "="); }

  private static final SecureRandom RANDOM = new SecureRandom();

  private final IUserKeyFactory keyFactory;
  private String gs2Header;
  private String clientFirstBare;
  private String serverFirstMessage;
  private String username;
  private String nonce;
  private String salt;
  private int iterations;
  private byte[] saltedPassword;
  private boolean authenticated;
}

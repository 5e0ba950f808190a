/*
 * Builds a POST request with action "setKeyEntry" that stores a key and its certificate chain
 * under an alias in a key store of the given type, and reports itself as a state change. One
 * constructor takes raw key bytes and the other takes a Key with an optional password. Both add
 * the alias as a parameter. write then adds the shared key name and any password as parameters,
 * and streams a keyEntry XML body whose key is encrypted with the SharedSecretKey.
 */
package com.tridium.platcrypto.daemon.messages;

import com.tridium.crypto.core.cert.NKey;
import com.tridium.crypto.core.cert.NX509Certificate;
import com.tridium.net.HttpUtil;
import com.tridium.nre.security.SecretBytes;
import com.tridium.nre.security.SecretChars;

import java.io.OutputStream;
import java.security.Key;
import java.security.cert.X509Certificate;
import java.util.Base64;

import javax.baja.nre.security.SharedSecretKey;
import javax.baja.xml.XWriter;

public class SetKeyEntryMessage
  extends KeyStoreMessage
{
  //////////////////////////////////////////////////////////////////////////////
  // Constructor(s)
  //////////////////////////////////////////////////////////////////////////////
  public SetKeyEntryMessage(String keyStoreType, String alias, byte[] key, X509Certificate[] certChain, SharedSecretKey sharedSecretKey)
  {
    super(keyStoreType);

    add("alias", alias);
    this.alias = alias;
    this.chain = certChain;
    this.rawKey = key;
    password = null;
    this.sharedSecretKey = sharedSecretKey;
  }

  /**
   * The password chars are wrapped in SecretChars; a null password leaves the field null, so write
   * sends no passwd parameter.
   */
  public SetKeyEntryMessage( String keyStoreType, String alias, Key key, char[] password, X509Certificate[] certChain, SharedSecretKey sharedSecretKey)
  {
    super(keyStoreType);

    add("alias", alias);
    this.alias = alias;
    this.chain = certChain;
    this.key = key;
    if (password != null ) {
      this.password = new SecretChars(password, false);
    }
    this.sharedSecretKey = sharedSecretKey;

  }

  //////////////////////////////////////////////////////////////////////////////
  // Overrides
  //////////////////////////////////////////////////////////////////////////////
  public String getAction()  { return "setKeyEntry"; }
  public String getMethod() { return "POST"; }
  public boolean isStateChangeMessage()  { return true; }

  public void write(OutputStream out) {
    add("sharedKeyName", sharedSecretKey.getName());

    // The password is sent only once: after it is added it is closed and set to null, so a second
    // write sends no passwd. An empty password is skipped as well.
    if (password != null && password.size() > 0) {
      String encodedPassword =  prepareMessage(password, sharedSecretKey);

      encodedPassword = HttpUtil.decodeUrl(encodedPassword);

      add("passwd", encodedPassword);
      password.close();
      password = null;
    }

    XWriter xml = null;
    try {
      xml = new XWriter(out);
      xml.w("<keyEntry ").attr("alias", alias);
      xml.w(" >").w("<key >");
      // Only the first constructor sets rawKey and only the second sets key, so just one branch
      // runs. Raw bytes are encrypted with the shared key, then Base64-encoded.
      if (rawKey != null) {
        try (SecretBytes secretBytes = new SecretBytes(rawKey, true)) {
          xml.w(Base64.getEncoder().encodeToString(sharedSecretKey.encrypt(secretBytes)));
        }
      } else if (key != null) {

        try {
          // If encoding or encryption throws, the key element is left empty and writing carries
          // on.
          xml.w(HttpUtil.decodeUrl(prepareMessage(NKey.encodeToString(key), sharedSecretKey)));
        } catch (Exception e) { }
      }

      xml.w("</key>");
      // The certChain element is written only for a non-empty chain. A certificate that fails to
      // encode still gets an empty certificate element.
      if (chain != null && chain.length> 0) {
        xml.w("<certChain>");
        for (int i=0; i<chain.length; i++) {
          xml.w("<certificate>");
          try {
            xml.w(NX509Certificate.encodeToString(chain[i]));
          } catch (Exception e) { }

          xml.w("</certificate>");
        }
        xml.w("</certChain>");
      }
      xml.w("</keyEntry>");

    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      // xml stays null if the XWriter constructor throws, so flush and close are guarded.
      if (xml != null) {
        xml.flush();
        xml.close();
      }
    }
  }
  private String alias;
  private Key key;
  private byte[] rawKey;
  private X509Certificate[] chain;
  private SecretChars password = null;
}

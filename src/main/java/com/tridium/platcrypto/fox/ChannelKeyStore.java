/*
 * Extends the remote trust store with private key operations, reusing its store id so key reads
 * and writes reach the same remote store as the inherited certificate calls.
 */
package com.tridium.platcrypto.fox;

import com.tridium.crypto.core.io.CryptoStoreId;
import com.tridium.crypto.core.io.ICoreKeyStore;

import java.security.Key;
import java.security.cert.X509Certificate;

import javax.baja.security.crypto.IKeyStore;
import javax.baja.sys.BComponent;

/**
 * ChannelKeyStore forwards an IKeyStore over a channel.
 *
 *
 */
public class ChannelKeyStore extends ChannelTrustStore implements IKeyStore, ICoreKeyStore
{
  public ChannelKeyStore(BComponent parent, CryptoStoreId id)
  {
    super(parent, id);
  }

  public Key getKey(String alias, char[] password) throws Exception
  {
    checkChannel();
    return channel.keyStoreGetKey(id, alias, password);
  }

  public void setKeyEntry(String alias, byte[] key, X509Certificate[] chain) throws Exception
  {
    checkChannel();
    // This overload sends the key as raw bytes with no password, while the one below sends a Key
    // object and a password; they map to separate remote calls.
    channel.keyStoreSetKeyEntry0(id, alias, key, chain);
  }

  public void setKeyEntry(String alias, Key key, char[] password, X509Certificate[] chain) throws Exception
  {
    checkChannel();
    channel.keyStoreSetKeyEntry1(id, alias, key, password, chain);
  }
}

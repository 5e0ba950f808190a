// Stand-in for the framework's crypto core (com.tridium.crypto.core.cert): a store entry: alias,
// certificate chain and (for a key entry held in memory) its private key.
package com.tridium.crypto.core.cert;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;

public class NX509CertificateEntry
{
  protected NX509CertificateEntry(String alias, X509Certificate[] chain, PrivateKey key)
  {
    this.alias = alias;
    this.chain = chain;
    this.key = key;
  }

  public static NX509CertificateEntry make(String alias, X509Certificate[] chain, PrivateKey key)
  {
    return new NX509CertificateEntry(alias, chain, key);
  }

  public String getAlias() { return alias; }
  public X509Certificate getCertificate() { return chain[0]; }
  /** The chain's certificate at the index (0 is the entry's own). */
  public NX509Certificate getCertificate(int index) { return NX509Certificate.make(chain[index]); }
  public X509Certificate[] getCertificates() { return chain.clone(); }
  public X509Certificate[] getCertificateChain() { return chain; }
  public PrivateKey getKey() { return key; }

  /** Alias and chain as text (the private key is never encoded): lines of alias, then base64 certificates. */
  public String encodeToString() throws Exception
  {
    StringBuilder b = new StringBuilder(alias == null ? "" : alias);
    for (X509Certificate c : chain) b.append('\n').append(NX509Certificate.encodeToString(c));
    return b.toString();
  }

  public static NX509CertificateEntry decodeFromString(String s) throws Exception
  {
    String[] lines = s.split("\n");
    X509Certificate[] chain = new X509Certificate[lines.length - 1];
    for (int i = 1; i < lines.length; i++) chain[i - 1] = NX509Certificate.decodeFromString(lines[i]);
    return new NX509CertificateEntry(lines[0], chain, null);
  }

  public String toString() { return alias + ": " + NX509Certificate.make(chain[0]).getSubject(); }

  private final String alias;
  private final X509Certificate[] chain;
  private final PrivateKey key;
}

// Stand-in for the framework's crypto core (com.tridium.crypto.core.io): a key or trust store kept in a
// PKCS#12 file (or read only, such as the JDK's system trust store). Changes stay in memory until save().
package com.tridium.crypto.core.io;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;

import com.tridium.crypto.core.cert.NX509CertificateEntry;

public class CoreKeyStore
  implements ICoreKeyStore
{
  public CoreKeyStore(File file, String type, char[] password, boolean readOnly)
  {
    this.file = file;
    this.type = type;
    this.password = password;
    this.readOnly = readOnly;
  }

  public File getFile() { return file; }

  public synchronized KeyStore getKeyStore() throws Exception
  {
    if (ks == null) load();
    return ks;
  }

  public synchronized void load() throws Exception
  {
    KeyStore k = KeyStore.getInstance(type);
    if (file.isFile())
      try (InputStream in = new FileInputStream(file)) { k.load(in, password); }
    else
      k.load(null, password);
    ks = k;
  }

  public synchronized void save() throws Exception
  {
    if (readOnly) throw new IllegalStateException("store is read only: " + file);
    file.getParentFile().mkdirs();
    try (OutputStream out = new FileOutputStream(file)) { getKeyStore().store(out, password); }
  }

  public long getLastModified() { return file.lastModified(); }
  public boolean isReadOnly() { return readOnly; }

  public Enumeration<String> aliases() throws Exception
  {
    return Collections.enumeration(Collections.list(getKeyStore().aliases()));
  }

  public boolean containsAlias(String alias) throws Exception { return getKeyStore().containsAlias(alias); }
  public void deleteEntry(String alias) throws Exception { check(); getKeyStore().deleteEntry(alias); }

  public void deleteEntries(String[] aliases) throws Exception
  {
    for (String a : aliases) deleteEntry(a);
  }

  public X509Certificate getCertificate(String alias) throws Exception
  {
    return (X509Certificate)getKeyStore().getCertificate(alias);
  }

  public String getCertificateAlias(X509Certificate cert) throws Exception
  {
    return getKeyStore().getCertificateAlias(cert);
  }

  public String findCertificate(X509Certificate cert) throws Exception { return getCertificateAlias(cert); }

  public X509Certificate[] getCertificateChain(String alias) throws Exception
  {
    Certificate[] chain = getKeyStore().getCertificateChain(alias);
    if (chain == null)
    {
      X509Certificate c = getCertificate(alias);
      return c == null ? null : new X509Certificate[] { c };
    }
    X509Certificate[] x = new X509Certificate[chain.length];
    for (int i = 0; i < chain.length; i++) x[i] = (X509Certificate)chain[i];
    return x;
  }

  public Date getCreationDate(String alias) throws Exception { return getKeyStore().getCreationDate(alias); }
  public boolean isCertificateEntry(String alias) throws Exception { return getKeyStore().isCertificateEntry(alias); }
  public boolean isKeyEntry(String alias) throws Exception { return getKeyStore().isKeyEntry(alias); }

  public void setCertificateEntry(String alias, X509Certificate cert) throws Exception
  {
    check();
    getKeyStore().setCertificateEntry(alias, cert);
  }

  public int size() throws Exception { return getKeyStore().size(); }

  public Enumeration<NX509CertificateEntry> getCertificates() throws Exception
  {
    List<NX509CertificateEntry> list = new ArrayList<>();
    for (Enumeration<String> e = aliases(); e.hasMoreElements(); )
    {
      String alias = e.nextElement();
      X509Certificate[] chain = getCertificateChain(alias);
      if (chain != null) list.add(NX509CertificateEntry.make(alias, chain, null));
    }
    return Collections.enumeration(list);
  }

  public Key getKey(String alias, char[] keyPassword) throws Exception
  {
    return getKeyStore().getKey(alias, keyPassword != null ? keyPassword : password);
  }

  public void setKeyEntry(String alias, byte[] encKey, X509Certificate[] chain) throws Exception
  {
    PrivateKey key = KeyFactory.getInstance(chain[0].getPublicKey().getAlgorithm())
      .generatePrivate(new PKCS8EncodedKeySpec(encKey));
    setKeyEntry(alias, key, null, chain);
  }

  public void setKeyEntry(String alias, Key key, char[] keyPassword, X509Certificate[] chain) throws Exception
  {
    setKeyEntry(alias, key, keyPassword, chain, true);
  }

  /**
   * Set a key entry; with checkPair, a chain whose first certificate does not hold the key's public
   * half is refused.
   */
  public void setKeyEntry(String alias, Key key, char[] keyPassword, X509Certificate[] chain, boolean checkPair)
    throws Exception
  {
    check();
    if (checkPair && chain != null && chain.length > 0 && key instanceof PrivateKey &&
        !com.tridium.crypto.core.cert.CertUtils.matches((PrivateKey)key, chain[0]))
      throw new IllegalArgumentException("the certificate does not match the private key of " + alias);
    getKeyStore().setKeyEntry(alias, key, keyPassword != null ? keyPassword : password, chain);
  }

  private void check()
  {
    if (readOnly) throw new IllegalStateException("store is read only: " + file);
  }

  private final File file;
  private final String type;
  private final char[] password;
  private final boolean readOnly;
  private KeyStore ks;
}

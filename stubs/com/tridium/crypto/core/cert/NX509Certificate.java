// Stand-in for the framework's crypto core (com.tridium.crypto.core.cert): an X.509 certificate with
// readable fields, and certificates as text (base64 DER).
package com.tridium.crypto.core.cert;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.security.PublicKey;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.DSAKey;
import java.security.interfaces.ECKey;
import java.security.interfaces.RSAKey;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.List;

import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.util.ASN1Dump;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.X509CertificateHolder;

public class NX509Certificate
{
  protected NX509Certificate(X509Certificate cert)
  {
    this.cert = cert;
  }

  public static NX509Certificate make(X509Certificate cert) { return new NX509Certificate(cert); }

  public static NX509Certificate make(byte[] encoded) throws Exception { return make(decode(encoded)); }

  public X509Certificate getCertificate() { return cert; }
  public PublicKey getPublicKey() { return cert.getPublicKey(); }
  public byte[] getEncoded() throws Exception { return cert.getEncoded(); }
  public String getType() { return cert.getType(); }
  public int getVersion() { return cert.getVersion(); }
  public BigInteger getSerialNumber() { return cert.getSerialNumber(); }
  public Date getNotBefore() { return cert.getNotBefore(); }
  public Date getNotAfter() { return cert.getNotAfter(); }
  public String getSubject() { return getSubjectDN().toString(); }
  public String getIssuer() { return getIssuerDN().toString(); }
  public String getSignatureAlgorithm() { return cert.getSigAlgName(); }
  public int getSignatureSize() { return cert.getSignature().length * 8; }
  public String getKeyAlgorithm() { return cert.getPublicKey().getAlgorithm(); }
  public int getKeySize() { return keySize(cert.getPublicKey()); }
  /** Whether the certificate is valid now. */
  public boolean checkValidity()
  {
    try { cert.checkValidity(); return true; }
    catch (java.security.cert.CertificateException e) { return false; }
  }
  public boolean isSelfSigned() { return isSelfSigned(cert); }
  public String getMD5Fingerprint() { return fingerprint("MD5"); }
  public String getSHA1Fingerprint() { return fingerprint("SHA-1"); }

  private String fingerprint(String alg)
  {
    try
    {
      StringBuilder b = new StringBuilder();
      for (byte x : java.security.MessageDigest.getInstance(alg).digest(cert.getEncoded()))
        b.append(b.length() > 0 ? ":" : "").append(String.format("%02X", x));
      return b.toString();
    }
    catch (Exception e)
    {
      return "";
    }
  }

  public X500Name getSubjectDN()
  {
    return X500Name.getInstance(cert.getSubjectX500Principal().getEncoded());
  }

  public X500Name getIssuerDN()
  {
    return X500Name.getInstance(cert.getIssuerX500Principal().getEncoded());
  }

  /** The key usages named, comma separated ("" for none). */
  public String getKeyUsage()
  {
    boolean[] ku = cert.getKeyUsage();
    if (ku == null) return "";
    List<String> list = new ArrayList<>();
    for (int i = 0; i < ku.length && i < KEY_USAGES.length; i++) if (ku[i]) list.add(KEY_USAGES[i]);
    return String.join(", ", list);
  }

  /** The extended key usages named, comma separated ("" for none). */
  public String getExtendedKeyUsage()
  {
    try
    {
      List<String> eku = cert.getExtendedKeyUsage();
      if (eku == null) return "";
      List<String> list = new ArrayList<>();
      for (String oid : eku) list.add(EKU_NAMES.getOrDefault(oid, oid));
      return String.join(", ", list);
    }
    catch (Exception e)
    {
      return "";
    }
  }

  /** "CA" with its path length, or "end entity". */
  public String getBasicConstraints()
  {
    int bc = cert.getBasicConstraints();
    if (bc < 0) return "end entity";
    return bc == Integer.MAX_VALUE ? "CA" : "CA, path length " + bc;
  }

  public NX509Extension[] getExtensions()
  {
    try
    {
      return NX509Extension.make(new X509CertificateHolder(cert.getEncoded()).getExtensions());
    }
    catch (Exception e)
    {
      return new NX509Extension[0];
    }
  }

  public String encodeToString() throws Exception { return encodeToString(cert); }

  public boolean equals(Object o) { return o instanceof NX509Certificate && ((NX509Certificate)o).cert.equals(cert); }
  public int hashCode() { return cert.hashCode(); }

  public String toString()
  {
    StringBuilder b = new StringBuilder();
    b.append("Certificate\n  Subject: ").append(getSubject())
     .append("\n  Issuer: ").append(getIssuer())
     .append("\n  Serial number: ").append(getSerialNumber().toString(16))
     .append("\n  Not before: ").append(getNotBefore())
     .append("\n  Not after: ").append(getNotAfter())
     .append("\n  Key: ").append(getKeyAlgorithm()).append(' ').append(getKeySize()).append(" bits")
     .append("\n  Signature: ").append(getSignatureAlgorithm())
     .append("\n  Key usage: ").append(getKeyUsage())
     .append("\n  Extended key usage: ").append(getExtendedKeyUsage())
     .append("\n  Basic constraints: ").append(getBasicConstraints()).append('\n');
    return b.toString();
  }

////////////////////////////////////////////////////////////////
// Static helpers
////////////////////////////////////////////////////////////////

  public static String encodeToString(X509Certificate cert) throws Exception
  {
    return Base64.getEncoder().encodeToString(cert.getEncoded());
  }

  /** A certificate from base64 DER, or from PEM text. */
  public static X509Certificate decodeFromString(String s) throws Exception
  {
    if (s.contains("-----BEGIN"))
      return (X509Certificate)CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(s.getBytes("US-ASCII")));
    return decode(Base64.getMimeDecoder().decode(s));
  }

  public static X509Certificate decode(byte[] der) throws Exception
  {
    return (X509Certificate)CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(der));
  }

  public static boolean isSelfSigned(X509Certificate cert)
  {
    if (!cert.getSubjectX500Principal().equals(cert.getIssuerX500Principal())) return false;
    try
    {
      cert.verify(cert.getPublicKey());
      return true;
    }
    catch (Exception e)
    {
      return false;
    }
  }

  /** The certificate's ASN.1 structure dumped as text. */
  public static String getASN1String(X509Certificate cert)
  {
    try
    {
      return ASN1Dump.dumpAsString(ASN1Primitive.fromByteArray(cert.getEncoded()), true);
    }
    catch (Exception e)
    {
      return e.toString();
    }
  }

  static int keySize(PublicKey key)
  {
    if (key instanceof RSAKey) return ((RSAKey)key).getModulus().bitLength();
    if (key instanceof ECKey) return ((ECKey)key).getParams().getOrder().bitLength();
    if (key instanceof DSAKey) return ((DSAKey)key).getParams().getP().bitLength();
    return 0;
  }

  static final String[] KEY_USAGES = { "digitalSignature", "nonRepudiation", "keyEncipherment",
    "dataEncipherment", "keyAgreement", "keyCertSign", "cRLSign", "encipherOnly", "decipherOnly" };

  static final java.util.Map<String, String> EKU_NAMES = new java.util.HashMap<>();
  static
  {
    EKU_NAMES.put("1.3.6.1.5.5.7.3.1", "serverAuth");
    EKU_NAMES.put("1.3.6.1.5.5.7.3.2", "clientAuth");
    EKU_NAMES.put("1.3.6.1.5.5.7.3.3", "codeSigning");
    EKU_NAMES.put("1.3.6.1.5.5.7.3.4", "emailProtection");
    EKU_NAMES.put("1.3.6.1.5.5.7.3.8", "timeStamping");
  }

  protected final X509Certificate cert;
}

// Stand-in for the framework's crypto core (com.tridium.crypto.core.cert): certificate helpers (what a
// certificate is for, distinguished names, key pairs, self-signed certificates, requests and signing),
// done with the JDK and Bouncy Castle.
package com.tridium.crypto.core.cert;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.crypto.Cipher;

import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.ExtensionsGenerator;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequestBuilder;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequest;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder;

import com.tridium.crypto.core.io.ICoreTrustStore;

public final class CertUtils
{
  private CertUtils() {}

////////////////////////////////////////////////////////////////
// What a certificate is for
////////////////////////////////////////////////////////////////

  public static boolean isCACertificate(X509Certificate cert)
  {
    boolean[] ku = cert.getKeyUsage();
    return cert.getBasicConstraints() >= 0 && (ku == null || (ku.length > 5 && ku[5]));
  }

  public static boolean isServerCertificate(X509Certificate cert) { return hasUsage(cert, KeyPurposeId.id_kp_serverAuth.getId()); }
  public static boolean isClientCert(X509Certificate cert) { return cert != null && hasUsage(cert, KeyPurposeId.id_kp_clientAuth.getId()); }
  public static boolean isCodeSigningCertificate(X509Certificate cert) { return hasUsage(cert, KeyPurposeId.id_kp_codeSigning.getId()); }

  /** An end entity certificate without extended key usages may be used for anything. */
  private static boolean hasUsage(X509Certificate cert, String oid)
  {
    try
    {
      List<String> eku = cert.getExtendedKeyUsage();
      if (eku == null) return cert.getBasicConstraints() < 0;
      return eku.contains(oid);
    }
    catch (Exception e)
    {
      return false;
    }
  }

  /** A key entry whose certificate may serve TLS. */
  public static boolean isValidServerCert(String alias, ICoreTrustStore store) throws Exception
  {
    return store.isKeyEntry(alias) && isServerCertificate(store.getCertificate(alias));
  }

  public static boolean isValidCACert(String alias, ICoreTrustStore store) throws Exception
  {
    return store.isKeyEntry(alias) && isCACertificate(store.getCertificate(alias));
  }

  public static boolean isValidSigningCert(String alias, KeyStore store) throws Exception
  {
    return store.isKeyEntry(alias) && isCodeSigningCertificate((X509Certificate)store.getCertificate(alias));
  }

  /** Whether the alias holds a private key that the password opens. */
  public static boolean isPrivateKey(java.security.KeyStore store, String alias, char[] password)
    throws java.security.GeneralSecurityException
  {
    // a wrong password throws UnrecoverableKeyException
    return store.getKey(alias, password) instanceof PrivateKey;
  }

  /** Whether the alias holds a private key that the password opens. */
  public static boolean isPrivateKey(ICoreTrustStore store, String alias, char[] password)
  {
    try
    {
      return isPrivateKey(store.getKeyStore(), alias, password);
    }
    catch (Exception e)
    {
      return false;
    }
  }

  /** Whether the private key belongs to the certificate's public key (a test signature verifies). */
  public static boolean matches(PrivateKey key, X509Certificate cert)
  {
    try
    {
      String alg = sigAlg(cert.getPublicKey());
      Signature s = Signature.getInstance(alg);
      s.initSign(key);
      byte[] data = "match".getBytes();
      s.update(data);
      byte[] sig = s.sign();
      s.initVerify(cert.getPublicKey());
      s.update(data);
      return s.verify(sig);
    }
    catch (Exception e)
    {
      return false;
    }
  }

  /** Whether the JDK allows unlimited key lengths (it does from Java 9 on). */
  public static boolean hasUnrestrictedPolicyFiles()
  {
    try { return Cipher.getMaxAllowedKeyLength("AES") > 128; }
    catch (Exception e) { return false; }
  }

  /** The alias, or the alias with a number appended, that the store does not hold yet. */
  public static String getUniqueAlias(String alias, ICoreTrustStore store) throws Exception
  {
    String a = alias;
    for (int i = 1; store.containsAlias(a); i++) a = alias + "-" + i;
    return a;
  }

  /** A distinguished name from its parts; null parts are left out. */
  public static String assembleDN(String cn, String ou, String o, String l, String st, String c)
  {
    List<String> parts = new ArrayList<>();
    add(parts, "CN", cn); add(parts, "OU", ou); add(parts, "O", o);
    add(parts, "L", l); add(parts, "ST", st); add(parts, "C", c);
    return String.join(",", parts);
  }

  private static void add(List<String> parts, String key, String value)
  {
    if (value != null) parts.add(key + "=" + value.trim().replace(",", "\\,"));
  }

////////////////////////////////////////////////////////////////
// Making certificates
////////////////////////////////////////////////////////////////

  public static KeyPair generateKeyPair(int keySize) throws Exception
  {
    KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
    g.initialize(keySize, new SecureRandom());
    return g.generateKeyPair();
  }

  /** A self-signed certificate for the key pair, with the extensions the key's purpose needs. */
  public static X509Certificate generateSelfSignedCert(NCertificateParameters p, KeyPair pair) throws Exception
  {
    X500Name subject = new X500Name(p.getSubjectDn());
    X500Name issuer = p.getIssuerDn() != null ? new X500Name(p.getIssuerDn()) : subject;
    X509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(issuer, serial(), p.getNotBefore(),
      p.getNotAfter(), subject, pair.getPublic());
    JcaX509ExtensionUtils u = new JcaX509ExtensionUtils();
    b.addExtension(Extension.subjectKeyIdentifier, false, u.createSubjectKeyIdentifier(pair.getPublic()));
    for (Extension e : purposeExtensions(p)) b.addExtension(e);
    return sign(b, pair.getPrivate(), pair.getPublic());
  }

  /** A certificate signing request for the key entry, asking for the certificate's extensions. */
  public static JcaPKCS10CertificationRequest generateCSR(X509Certificate cert, PrivateKey key) throws Exception
  {
    PKCS10CertificationRequestBuilder b = new JcaPKCS10CertificationRequestBuilder(cert.getSubjectX500Principal(), cert.getPublicKey());
    ExtensionsGenerator eg = new ExtensionsGenerator();
    for (NX509Extension e : NX509Certificate.make(cert).getExtensions())
    {
      String oid = e.getOid().getId();
      if (!oid.equals(Extension.authorityKeyIdentifier.getId())) eg.addExtension(e.getExtension());
    }
    if (!eg.isEmpty()) b.addAttribute(PKCSObjectIdentifiers.pkcs_9_at_extensionRequest, eg.generate());
    ContentSigner signer = new JcaContentSignerBuilder(sigAlg(cert.getPublicKey())).build(key);
    return new JcaPKCS10CertificationRequest(b.build(signer));
  }

  /** Sign the request with the CA entry's key: the certificate gets the request's subject and key. */
  public static NX509Certificate signCertificate(NPKCS10CertificationRequest csr, NX509CertificateEntry ca, NSigningParameters params)
    throws Exception
  {
    X509Certificate caCert = ca.getCertificate();
    X509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(caCert, serial(), params.getNotBefore(),
      params.getNotAfter(), new javax.security.auth.x500.X500Principal(csr.getRequest().getSubject().getEncoded()),
      csr.getRequest().getPublicKey());
    JcaX509ExtensionUtils u = new JcaX509ExtensionUtils();
    for (NX509Extension e : params.getExtensions())
    {
      String oid = e.getOid().getId();
      if (!oid.equals(Extension.authorityKeyIdentifier.getId())) b.addExtension(e.getExtension());
    }
    b.addExtension(Extension.authorityKeyIdentifier, false, u.createAuthorityKeyIdentifier(caCert));
    return NX509Certificate.make(sign(b, ca.getKey(), caCert.getPublicKey()));
  }

  private static X509Certificate sign(X509v3CertificateBuilder b, PrivateKey key, PublicKey keyOfSigner) throws Exception
  {
    ContentSigner signer = new JcaContentSignerBuilder(sigAlg(keyOfSigner)).build(key);
    return new JcaX509CertificateConverter().getCertificate(b.build(signer));
  }

  private static List<Extension> purposeExtensions(NCertificateParameters p) throws Exception
  {
    List<Extension> list = new ArrayList<>();
    KeyPurpose purpose = p.getPurpose() != null ? p.getPurpose() : KeyPurpose.SERVER_CERT;
    switch (purpose)
    {
      case CA_CERT:
        list.add(new Extension(Extension.basicConstraints, true, new BasicConstraints(true).getEncoded()));
        list.add(new Extension(Extension.keyUsage, true, new KeyUsage(KeyUsage.keyCertSign | KeyUsage.cRLSign | KeyUsage.digitalSignature).getEncoded()));
        break;
      case CLIENT_CERT:
        list.add(new Extension(Extension.keyUsage, true, new KeyUsage(KeyUsage.digitalSignature | KeyUsage.keyEncipherment).getEncoded()));
        list.add(new Extension(Extension.extendedKeyUsage, false, new ExtendedKeyUsage(KeyPurposeId.id_kp_clientAuth).getEncoded()));
        break;
      case CODE_SIGNING_CERT:
        list.add(new Extension(Extension.keyUsage, true, new KeyUsage(KeyUsage.digitalSignature).getEncoded()));
        list.add(new Extension(Extension.extendedKeyUsage, false, new ExtendedKeyUsage(KeyPurposeId.id_kp_codeSigning).getEncoded()));
        break;
      default:
        list.add(new Extension(Extension.keyUsage, true, new KeyUsage(KeyUsage.digitalSignature | KeyUsage.keyEncipherment).getEncoded()));
        list.add(new Extension(Extension.extendedKeyUsage, false, new ExtendedKeyUsage(
          new KeyPurposeId[] { KeyPurposeId.id_kp_serverAuth, KeyPurposeId.id_kp_clientAuth }).getEncoded()));
    }
    List<GeneralName> names = new ArrayList<>();
    if (p.getAlternativeName() != null)
      for (String n : p.getAlternativeName().split(","))
        if (!n.trim().isEmpty())
          names.add(n.trim().matches("[0-9.]+|[0-9a-fA-F:]*:[0-9a-fA-F:]*")
            ? new GeneralName(GeneralName.iPAddress, n.trim()) : new GeneralName(GeneralName.dNSName, n.trim()));
    if (p.getEmail() != null) names.add(new GeneralName(GeneralName.rfc822Name, p.getEmail().trim()));
    if (!names.isEmpty())
      list.add(new Extension(Extension.subjectAlternativeName, false, new GeneralNames(names.toArray(new GeneralName[0])).getEncoded()));
    return list;
  }

  static String sigAlg(PublicKey key)
  {
    return key.getAlgorithm().startsWith("EC") ? "SHA256withECDSA" : "SHA256with" + key.getAlgorithm();
  }

  private static BigInteger serial()
  {
    return BigInteger.valueOf(System.currentTimeMillis()).shiftLeft(16).add(BigInteger.valueOf(new SecureRandom().nextInt(65536)));
  }
}

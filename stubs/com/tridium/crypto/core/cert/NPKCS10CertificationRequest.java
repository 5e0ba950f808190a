// Stand-in for the framework's crypto core (com.tridium.crypto.core.cert): a PKCS#10 certificate signing
// request with readable fields.
package com.tridium.crypto.core.cert;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.Base64;

import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.Extensions;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.bouncycastle.operator.DefaultAlgorithmNameFinder;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequest;

public class NPKCS10CertificationRequest
{
  protected NPKCS10CertificationRequest(JcaPKCS10CertificationRequest request)
  {
    this.request = request;
  }

  public static NPKCS10CertificationRequest make(JcaPKCS10CertificationRequest request)
  {
    return new NPKCS10CertificationRequest(request);
  }

  /** A request from its PEM text or base64 DER. */
  public static NPKCS10CertificationRequest make(String s) throws Exception
  {
    if (s.contains("-----BEGIN"))
      try (PEMParser p = new PEMParser(new StringReader(s)))
      {
        return make(new JcaPKCS10CertificationRequest((PKCS10CertificationRequest)p.readObject()));
      }
    return make(new JcaPKCS10CertificationRequest(Base64.getMimeDecoder().decode(s)));
  }

  public JcaPKCS10CertificationRequest getRequest() { return request; }
  public byte[] getEncoded() throws Exception { return request.getEncoded(); }
  public X500Name getSubjectDN() { return request.getSubject(); }
  public String getSubject() { return request.getSubject().toString(); }

  public String getKeyAlgorithm()
  {
    try { return request.getPublicKey().getAlgorithm(); }
    catch (Exception e) { return "unknown"; }
  }

  public int getKeySize()
  {
    try { return NX509Certificate.keySize(request.getPublicKey()); }
    catch (Exception e) { return 0; }
  }

  public String getSignatureAlgorithm()
  {
    return new DefaultAlgorithmNameFinder().getAlgorithmName(request.getSignatureAlgorithm());
  }

  public int getSignatureSize() { return request.getSignature().length * 8; }

  /** Whether the request's signature verifies with its own public key. */
  public boolean verify()
  {
    try { return request.isSignatureValid(new JcaContentVerifierProviderBuilder().build(request.getPublicKey())); }
    catch (Exception e) { return false; }
  }

  /** The extensions the request asks for. */
  public NX509Extension[] getExtensions()
  {
    for (org.bouncycastle.asn1.pkcs.Attribute a : request.getAttributes(PKCSObjectIdentifiers.pkcs_9_at_extensionRequest))
      return NX509Extension.make(Extensions.getInstance(a.getAttrValues().getObjectAt(0)));
    return new NX509Extension[0];
  }

  /** The request as base64 DER. */
  public String encodeToString() throws Exception { return Base64.getEncoder().encodeToString(request.getEncoded()); }

  /** The request as PEM text. */
  public String toPem() throws Exception
  {
    StringWriter w = new StringWriter();
    try (JcaPEMWriter pw = new JcaPEMWriter(w)) { pw.writeObject(request); }
    return w.toString();
  }

  public String toString()
  {
    return "Certificate request\n  Subject: " + getSubject() + "\n  Key: " + getKeyAlgorithm() + ' ' + getKeySize() +
      " bits\n  Signature: " + getSignatureAlgorithm() + "\n  Verified: " + verify() + '\n';
  }

  private final JcaPKCS10CertificationRequest request;
}

// Stand-in for the framework's crypto core (com.tridium.crypto.core.cert): code signatures: the PKCS#7
// (CMS) signature block of a jar's signature file, optionally time-stamped by a time-stamp authority
// at the given URL (RFC 3161 over HTTP), made with Bouncy Castle.
package com.tridium.crypto.core.cert;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.SignerInformationStore;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.tsp.TimeStampRequest;
import org.bouncycastle.tsp.TimeStampRequestGenerator;
import org.bouncycastle.tsp.TimeStampResponse;

import com.tridium.crypto.core.io.ICoreTrustStore;

public final class SigningUtil
{
  private SigningUtil() {}

  public static boolean isValidSigningCert(String alias, java.security.KeyStore store) throws Exception
  {
    return CertUtils.isValidSigningCert(alias, store);
  }

  public static boolean isValidSigningCert(String alias, ICoreTrustStore store) throws Exception
  {
    return CertUtils.isValidSigningCert(alias, store.getKeyStore());
  }

  /** The detached CMS signature of the data with the key entry's key and chain. */
  public static byte[] generateSignature(byte[] data, String alias, String tsa, char[] password, KeyStore ks)
    throws Exception
  {
    PrivateKey key = (PrivateKey)ks.getKey(alias, password);
    Certificate[] chain = ks.getCertificateChain(alias);
    X509Certificate cert = (X509Certificate)chain[0];
    CMSSignedDataGenerator gen = new CMSSignedDataGenerator();
    gen.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().build())
      .build(new JcaContentSignerBuilder(CertUtils.sigAlg(cert.getPublicKey())).build(key), cert));
    gen.addCertificates(new JcaCertStore(Arrays.asList(chain)));
    CMSSignedData signed = gen.generate(new CMSProcessableByteArray(data), false);
    if (tsa != null && !tsa.trim().isEmpty()) signed = timestamp(signed, tsa.trim());
    return signed.getEncoded();
  }

  /** Whether the detached signature of the content carries a time-stamp token (false for one that does not parse). */
  public static boolean isTimestamped(byte[] content, byte[] signature)
  {
    CMSSignedData signed;
    try { signed = new CMSSignedData(new CMSProcessableByteArray(content), signature); }
    catch (org.bouncycastle.cms.CMSException e) { return false; }
    for (SignerInformation si : signed.getSignerInfos().getSigners())
    {
      AttributeTable t = si.getUnsignedAttributes();
      if (t != null && t.get(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken) != null) return true;
    }
    return false;
  }

  private static CMSSignedData timestamp(CMSSignedData signed, String tsa) throws Exception
  {
    List<SignerInformation> signers = new ArrayList<>();
    for (SignerInformation si : signed.getSignerInfos().getSigners())
    {
      byte[] digest = MessageDigest.getInstance("SHA-256").digest(si.getSignature());
      TimeStampRequestGenerator g = new TimeStampRequestGenerator();
      g.setCertReq(true);
      TimeStampRequest req = g.generate(NISTObjectIdentifiers.id_sha256, digest);
      TimeStampResponse resp = new TimeStampResponse(post(tsa, req.getEncoded()));
      resp.validate(req);
      if (resp.getTimeStampToken() == null) throw new Exception("time-stamp authority refused: " + resp.getStatusString());
      ASN1EncodableVector v = new ASN1EncodableVector();
      v.add(new Attribute(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken,
        new DERSet(resp.getTimeStampToken().toCMSSignedData().toASN1Structure())));
      signers.add(SignerInformation.replaceUnsignedAttributes(si, new AttributeTable(v)));
    }
    return CMSSignedData.replaceSigners(signed, new SignerInformationStore(signers));
  }

  private static byte[] post(String url, byte[] body) throws Exception
  {
    HttpURLConnection c = (HttpURLConnection)new URL(url).openConnection();
    c.setDoOutput(true);
    c.setRequestProperty("Content-Type", "application/timestamp-query");
    try (OutputStream out = c.getOutputStream()) { out.write(body); }
    try (InputStream in = c.getInputStream())
    {
      ByteArrayOutputStream b = new ByteArrayOutputStream();
      in.transferTo(b);
      return b.toByteArray();
    }
  }
}

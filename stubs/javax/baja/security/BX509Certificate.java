// Stand-in for the framework's security types (javax.baja.security): an X.509 certificate as a simple
// value; its string form is the certificate's base64 DER ("" for none).
package javax.baja.security;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Base64;

import javax.baja.sys.BObject;
import javax.baja.sys.BSimple;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public final class BX509Certificate
  extends BSimple
{
  private BX509Certificate(X509Certificate cert) { this.cert = cert; }

  public static BX509Certificate make(X509Certificate cert) { return cert == null ? DEFAULT : new BX509Certificate(cert); }

  /** The certificate, or null for none. */
  public X509Certificate getX509Certificate() { return cert; }

  public boolean isNull() { return cert == null; }

  public String encodeToString() throws IOException
  {
    try { return cert == null ? "" : Base64.getEncoder().encodeToString(cert.getEncoded()); }
    catch (Exception e) { throw new IOException(e); }
  }

  public BObject decodeFromString(String s) throws IOException
  {
    if (s == null || s.trim().isEmpty()) return DEFAULT;
    try
    {
      String t = s.trim();
      byte[] der = t.contains("-----BEGIN") ? t.getBytes("US-ASCII") : Base64.getMimeDecoder().decode(t);
      return make((X509Certificate)CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(der)));
    }
    catch (Exception e)
    {
      throw new IOException("not a certificate", e);
    }
  }

  public boolean equals(Object o)
  {
    return o instanceof BX509Certificate && java.util.Objects.equals(cert, ((BX509Certificate)o).cert);
  }

  public int hashCode() { return cert == null ? 0 : cert.hashCode(); }

  public static final BX509Certificate DEFAULT = new BX509Certificate(null);

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BX509Certificate.class);

  private final X509Certificate cert;
}

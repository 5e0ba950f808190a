/*
 * Stores a certificate under an alias through a POST. The alias goes into the query string and
 * again as an attribute of the certificate element that write streams, whose text is the
 * certificate encoded by NX509Certificate.
 */
package com.tridium.platcrypto.daemon.messages;

import com.tridium.crypto.core.cert.NX509Certificate;

import java.io.OutputStream;
import java.security.cert.X509Certificate;

import javax.baja.xml.XWriter;

public class SetCertificateEntryMessage
  extends KeyStoreMessage
{
  //////////////////////////////////////////////////////////////////////////////
  // Constructor(s)
  //////////////////////////////////////////////////////////////////////////////

  public SetCertificateEntryMessage(String keyStoreType, String alias, X509Certificate cert)
  {
    super(keyStoreType);

    add("alias", alias);
    // Kept in plain form for the XML attribute, since the query string holds only the encoded
    // text.
    this.alias = alias;
    this.cert = cert;
  }

  //////////////////////////////////////////////////////////////////////////////
  // Overrides
  //////////////////////////////////////////////////////////////////////////////
  public String getAction()  { return "setCertificateEntry"; }
  public String getMethod() { return "POST"; }
  public boolean isStateChangeMessage()  { return true; }

  /**
   * Exceptions are dropped, so the body may be partial; the finally block flushes and closes the
   * writer whenever it was created.
   */
  public void write(OutputStream output) {
    XWriter out = null;
    try {
      out = new XWriter(output);
      out.w("<certificate ");
      // A null alias omits the attribute, giving "<certificate  >".
      if (alias != null) {
        out.attr("alias", alias);
      }
      out.w(" >");
      out.w(NX509Certificate.encodeToString(cert));
      out.w("</certificate>");
      out.flush();
    } catch (Exception e) {
    } finally {
      if (out != null) {
        out.flush();
        out.close();
      }
    }
  }

  private String alias;
  private X509Certificate cert;


}

/*
 * Looks up a certificate in a keystore by sending it in a POST body instead of the query string.
 * The query carries only the action and keystore type; write streams the certificate, encoded by
 * NX509Certificate, inside a certificate element.
 */
package com.tridium.platcrypto.daemon.messages;

import com.tridium.crypto.core.cert.NX509Certificate;

import java.io.OutputStream;
import java.security.cert.X509Certificate;

import javax.baja.xml.XWriter;

public class FindCertificateMessage extends KeyStoreMessage
{

  //////////////////////////////////////////////////////////////////////////////
  // Constructor(s)
  //////////////////////////////////////////////////////////////////////////////
  public FindCertificateMessage(String keyStoreType, X509Certificate cert) {
    super(keyStoreType);
    this.cert = cert;
  }
  //////////////////////////////////////////////////////////////////////////////
  // Overrides
  //////////////////////////////////////////////////////////////////////////////

  public String getMethod() { return "POST";}

  public boolean isStateChangeMessage()  { return true; }

  public String getAction()  { return "findCertificate"; }

  /**
   * Any exception while encoding or writing is dropped, so the body may be empty or cut short; the
   * finally block still flushes and closes the writer whenever it was created.
   */
  public void write(OutputStream output) {
    XWriter out = null;
    try {
      out = new XWriter(output);
      out.w("<certificate>").w(NX509Certificate.encodeToString(cert)).w("</certificate>");
    } catch (Exception e) {
    } finally {
      if (out != null) {
        out.flush();
        out.close();
      }
    }
  }

  //////////////////////////////////////////////////////////////////////////////
  // Attributes
  //////////////////////////////////////////////////////////////////////////////
  private X509Certificate cert = null;
}

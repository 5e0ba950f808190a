// Stand-in for the framework's crypto core (com.tridium.crypto.core.cert): a user's exemption for a host
// whose certificate did not validate: the certificate accepted, a changed certificate awaiting approval,
// whether it is approved, and whether it is transient (granted for a bootstrap only).
package com.tridium.crypto.core.cert;

import java.security.cert.X509Certificate;
import java.util.Date;

public class NHostExemption
{
  public NHostExemption(String host, X509Certificate certificate, X509Certificate changed, boolean approved,
                        boolean isTransient, Date created)
  {
    this.host = host;
    this.certificate = certificate;
    this.changed = changed;
    this.approved = approved;
    this.isTransient = isTransient;
    this.created = created;
  }

  public static NHostExemption make(String host, X509Certificate certificate, boolean approved, boolean isTransient)
  {
    return new NHostExemption(host, certificate, null, approved, isTransient, new Date());
  }

  /** An exemption from its encodeToString form. */
  public static NHostExemption make(String encoded) throws Exception { return decodeFromString(encoded); }

  public String getHost() { return host; }
  public NX509Certificate getCertificate() { return NX509Certificate.make(certificate); }
  /** The changed certificate awaiting approval, or null. */
  public NX509Certificate getChanged() { return changed == null ? null : NX509Certificate.make(changed); }
  public boolean getApproved() { return approved; }
  public boolean isTransient() { return isTransient; }
  public Date getCreated() { return created; }

  public void setApproved(boolean approved) { this.approved = approved; }

  /** A new certificate seen for the host: it waits for approval. */
  public void setChanged(X509Certificate changed) { this.changed = changed; }

  /** The changed certificate approved: it becomes the exemption's certificate. */
  public void approveChanged()
  {
    if (changed == null) return;
    certificate = changed;
    changed = null;
    approved = true;
  }

  /** Host, approved, transient, creation time, certificate, changed certificate; separated by '|'. */
  public String encodeToString() throws Exception
  {
    return host + "|" + approved + "|" + isTransient + "|" + created.getTime() + "|" +
      NX509Certificate.encodeToString(certificate) + "|" +
      (changed == null ? "" : NX509Certificate.encodeToString(changed));
  }

  public static NHostExemption decodeFromString(String s) throws Exception
  {
    String[] f = s.split("\\|", -1);
    return new NHostExemption(f[0], NX509Certificate.decodeFromString(f[4]),
      f[5].isEmpty() ? null : NX509Certificate.decodeFromString(f[5]),
      Boolean.parseBoolean(f[1]), Boolean.parseBoolean(f[2]), new Date(Long.parseLong(f[3])));
  }

  public String toString() { return host + (approved ? " approved" : " not approved") + (isTransient ? " (transient)" : ""); }

  private final String host;
  private X509Certificate certificate;
  private X509Certificate changed;
  private boolean approved;
  private final boolean isTransient;
  private final Date created;
}

// Stand-in for the framework's Kerberos credentials (javax.baja.security.kerberos): the current user's
// Kerberos ticket (a JDK GSS credential), its principal name and realm.
package javax.baja.security.kerberos;

import javax.baja.security.BIUserCredentials;
import javax.baja.sys.BStruct;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

import org.ietf.jgss.GSSCredential;
import org.ietf.jgss.GSSException;

public class BKerberosCredentials
  extends BStruct
  implements BIUserCredentials
{
  public BKerberosCredentials() {}
  public BKerberosCredentials(GSSCredential credential) { this.credential = credential; }

  /** The GSS credential of the ticket. */
  public GSSCredential getCredential() { return credential; }

  /** The principal's name without its realm. */
  public String getUsername()
  {
    String p = principal();
    return p.indexOf('@') < 0 ? p : p.substring(0, p.indexOf('@'));
  }

  /** The principal's realm. */
  public String getRealm()
  {
    String p = principal();
    return p.indexOf('@') < 0 ? "" : p.substring(p.indexOf('@') + 1);
  }

  public boolean isExpired()
  {
    try { return credential == null || credential.getRemainingLifetime() == 0; }
    catch (GSSException e) { return true; }
  }

  public void destroyTicket()
  {
    try { if (credential != null) credential.dispose(); }
    catch (GSSException e) { /* already gone */ }
    credential = null;
  }

  private String principal()
  {
    try { return credential == null ? "" : credential.getName().toString(); }
    catch (GSSException e) { return ""; }
  }

  private GSSCredential credential;

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BKerberosCredentials.class);
}

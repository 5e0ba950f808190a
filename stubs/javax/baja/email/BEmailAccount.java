// Stand-in for the email module (javax.baja.email): an email account under the email service,
// naming the mail server (host name, port) and the account's own address.
package javax.baja.email;

import javax.baja.security.BPassword;
import javax.baja.status.BStatus;
import javax.baja.sys.BComponent;
import javax.baja.sys.BRelTime;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public abstract class BEmailAccount
  extends BComponent
{
  public static final Property enabled = newProperty(0, true, null);
  public boolean getEnabled() { return getBoolean(enabled); }
  public void setEnabled(boolean v) { setBoolean(enabled, v, null); }

  /** The mail server; this machine unless set otherwise. */
  public static final Property hostname = newProperty(0, "localhost", null);
  public String getHostname() { return getString(hostname); }
  public void setHostname(String v) { setString(hostname, v, null); }

  public static final Property port = newProperty(0, 25, null);
  public int getPort() { return getInt(port); }
  public void setPort(int v) { setInt(port, v, null); }

  /** The account's address, used as the sender. */
  public static final Property account = newProperty(0, "station@localhost", null);
  public String getAccount() { return getString(account); }
  public void setAccount(String v) { setString(account, v, null); }

  public static final Property password = newProperty(0, BPassword.DEFAULT, null);
  public BPassword getPassword() { return (BPassword)get(password); }
  public void setPassword(BPassword v) { set(password, v, null); }

  public static final Property useSsl = newProperty(0, false, null);
  public boolean getUseSsl() { return getBoolean(useSsl); }
  public void setUseSsl(boolean v) { setBoolean(useSsl, v, null); }

  /** How often an incoming account checks for mail. */
  public static final Property pollrate = newProperty(0, BRelTime.makeMinutes(5), null);

  public static final Property status = newProperty(Flags.READONLY | Flags.TRANSIENT, BStatus.ok, null);

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BEmailAccount.class);
}

package com.tridium.platform.daemon;

import com.tridium.nre.auth.GroupAccount;
import com.tridium.nre.auth.UserAccount;
import com.tridium.platform.daemon.message.AddMemberMessage;
import com.tridium.platform.daemon.message.AddUserMessage;
import com.tridium.platform.daemon.message.AuthenticateUserMessage;
import com.tridium.platform.daemon.message.AuthenticationInfoMessage;
import com.tridium.platform.daemon.message.CheckAuthenticationReadonlyMessage;
import com.tridium.platform.daemon.message.CheckDefaultCredentialsMessage;
import com.tridium.platform.daemon.message.DeleteUserMessage;
import com.tridium.platform.daemon.message.SystemPasswordMessage;

import java.io.InputStream;
import java.security.AccessController;
import java.security.PrivilegedAction;

import javax.baja.platform.security.BPlatformAccountChangeRequest;
import javax.baja.platform.security.BSystemPassphraseChangeRequest;
import javax.baja.platform.DaemonSecurityManager;
import javax.baja.security.BUsernameAndPassword;
import javax.baja.sys.BajaRuntimeException;
import javax.baja.xml.XElem;
import javax.baja.xml.XParser;

/**
 * PlatformSecurityManager manages the platform account and the system passphrase of the host
 * of a daemon session, through the daemon's auth, acctmgt and systempw requests. Secrets are
 * sent encrypted with the session's shared secret key.
 */
public class PlatformSecurityManager
  implements DaemonSecurityManager
{
  private PlatformSecurityManager(BDaemonSession session)
  {
    this.session = session;
  }

  public static PlatformSecurityManager make(BDaemonSession session)
  {
    return session == null ? null : new PlatformSecurityManager(session);
  }

////////////////////////////////////////////////////////////////
// Platform account
////////////////////////////////////////////////////////////////

  @Override
  public boolean isAuthenticationReadonly()
  {
    XElem auth = read(new CheckAuthenticationReadonlyMessage()).elem("auth");
    return auth != null && auth.getb("readonly", false);
  }

  /**
   * The account is valid once it is no longer the host's factory default one.
   */
  @Override
  public boolean isPlatformAccountValid()
  {
    XElem auth = read(new CheckDefaultCredentialsMessage()).elem("auth");
    XElem user = auth == null ? null : auth.elem("user");
    return user == null || !user.getb("default", false);
  }

  /**
   * Check the current account's credentials, add the new account to the platform's admin
   * group, then remove the current account (when the new one has another name), and sign the
   * session in with the new account.
   */
  @Override
  public void replacePlatformAccount(BPlatformAccountChangeRequest request)
  {
    if (isAuthenticationReadonly()) throw new BajaRuntimeException("platform authentication is read-only");
    String newPassword = AccessController.doPrivileged((PrivilegedAction<String>)request.getNewUserPassword()::getValue);
    try
    {
      session.sendMessage(new AuthenticateUserMessage(request.getAuthenticationUsername(),
        request.getAuthenticationPassphrase(), session.getSharedSecretKey()));

      XElem auth = read(new AuthenticationInfoMessage()).elem("auth");
      XElem adminGroup = auth == null ? null : auth.elem("admingroup");

      UserAccount account = new UserAccount(request.getNewUsername(), request.getNewComment(), newPassword);
      session.sendMessage(new AddUserMessage(account));
      if (adminGroup != null)
        session.sendMessage(new AddMemberMessage(new GroupAccount(adminGroup.get("name")), account));

      if (!request.getNewUsername().equals(request.getAuthenticationUsername()))
        session.sendMessage(new DeleteUserMessage(new UserAccount(request.getAuthenticationUsername(), "", null)));
    }
    catch (RuntimeException e) { throw e; }
    catch (Exception e) { throw new BajaRuntimeException(e); }

    session.setCredentials(new BUsernameAndPassword(request.getNewUsername(), request.getNewUserPassword()), true);
  }

////////////////////////////////////////////////////////////////
// System passphrase
////////////////////////////////////////////////////////////////

  @Override
  public boolean isSystemPassphraseReadonly()
  {
    return read(new SystemPasswordMessage()).getb("readonly", false);
  }

  /**
   * Check the current passphrase, then set the new one.
   */
  @Override
  public void setSystemPassphrase(BSystemPassphraseChangeRequest request)
  {
    if (isSystemPassphraseReadonly()) throw new BajaRuntimeException("system passphrase is read-only");
    try
    {
      session.sendMessage(new AuthenticateUserMessage(request.getAuthenticationUsername(),
        request.getAuthenticationPassphrase(), session.getSharedSecretKey()));
      session.sendMessage(new SystemPasswordMessage(request.getNewPassphrase(),
        request.getCurrentSystemPassphrase(), false, session.getSharedSecretKey()));
    }
    catch (RuntimeException e) { throw e; }
    catch (Exception e) { throw new BajaRuntimeException(e); }
  }

  /**
   * The passphrase is valid once it is no longer the host's factory default one.
   */
  @Override
  public boolean isSystemPassphraseValid()
  {
    return !read(new SystemPasswordMessage()).getb("default", false);
  }

////////////////////////////////////////////////////////////////
// Support
////////////////////////////////////////////////////////////////

  private XElem read(com.tridium.platform.daemon.message.DaemonMessage msg)
  {
    try (InputStream in = session.getInputStream(msg, "text/xml"))
    {
      return XParser.make(in).parse();
    }
    catch (RuntimeException e) { throw e; }
    catch (Exception e) { throw new BajaRuntimeException(e); }
  }

  private final BDaemonSession session;
}

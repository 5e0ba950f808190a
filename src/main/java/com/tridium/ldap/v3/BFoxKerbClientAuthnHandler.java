package com.tridium.ldap.v3;

import com.sun.security.jgss.GSSUtil;
import com.tridium.authn.AuthenticationClient;
import com.tridium.fox.kerberos.KerberosCallbackHandler;
import com.tridium.fox.kerberos.KerberosConfig;
import com.tridium.fox.message.FoxMessage;
import com.tridium.fox.session.FoxAuthenticationException;
import com.tridium.fox.session.FoxSession;
import com.tridium.fox.sys.BFoxClientConnection;
import com.tridium.ldap.BLdapConfig;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.logging.Level;

import javax.baja.fox.authn.BFoxClientAuthnHandler;
import javax.baja.nre.annotations.AgentOn;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.security.AuthenticationRealm;
import javax.baja.security.BICredentials;
import javax.baja.security.BPassword;
import javax.baja.security.BUsernameAndPassword;
import javax.baja.security.BUsernameCredential;
import javax.baja.security.kerberos.BKerberosCredentials;
import javax.baja.sys.BIObject;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.Lexicon;
import javax.security.auth.Subject;
import javax.security.auth.login.Configuration;
import javax.security.auth.login.LoginContext;

/**
 * This class is the client authentication handler for Kerberos authentication.
 *
 */
@NiagaraType (
  agent = @AgentOn (types = "ldap:KerberosAuthenticationScheme")
)
public class BFoxKerbClientAuthnHandler extends BFoxClientAuthnHandler
{
/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BFoxKerbClientAuthnHandler.class);

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

  /**
   * Information request step used to ask for username and password credentials.
   */
  private static final int USERNAME_PASSWORD_STEP = 0;

  /**
   * This method delegates credentials (Kerberos, username, or password) to the Fox server.
   * To delegate, the client creates a Fox session and then creates a GSS context and
   * sends tokens to the server to be processed. The server uses the Java GSS framework
   * to obtain the credentials.
   */
  public void handleAuthentication(final FoxSession session, AuthenticationClient authenticationClient) throws Exception
  {
    session.setState("client.tune receiveKInfo");

    FoxMessage kInfo = session.receiveTuning("kInfo");
    final String serv = kInfo.getString("server");
    final String kRealm = kInfo.getString("realm");
    final String kdc = kInfo.getString("kdc");

    final String server = serv + '@' + kRealm;

    // The Kerberos realm and KDC are set as JVM-wide system properties and stay in effect for
    // later logins in the same process.
    AccessController.doPrivileged((PrivilegedAction<Object>)() ->
    {
      System.setProperty("java.security.krb5.realm", kRealm);
      System.setProperty("java.security.krb5.kdc", kdc);
      BKerberosConfig.setKrb5ConfLocation(); // location may have been set from existing AuthScheme
      return null;
    });

    try
    {
      // This is a best-effort login with cached or system credentials, and any failure is ignored
      // so the code goes on to the explicit credential paths below.
      new LoginContext("com.tridium.workbench.auth.WbAuthenticationClient", null, null,
        new KerberosConfig(true, true)).login();
    }
    catch (Exception ignore)
    { // unable to acquire (or none to acquire, i.e. BOX)
    }

    // Delegation credentials set through setData take priority over asking the user.
    if (kerbCredentials != null)
    {
      // use existing user-to-user delegation credentials held by
      // client; system will disconnect session if validation fails
      Subject sub = GSSUtil.createSubject(kerbCredentials.getCredential().getName(), kerbCredentials.getCredential());
      AccessController.doPrivileged((PrivilegedAction<Object>)() ->
      {
        Subject.doAs(sub, new GSSDelegCredAction(server, session));
        return null;
      });
    }
    else
    {
      // use user-acquired credentials; 
      BFoxClientConnection foxClientConnection = (BFoxClientConnection)session.conn();
      AuthenticationRealm realm = foxClientConnection.getFoxSession();

      // The request is seeded with the known username and a default password, so only the password
      // may need to be entered.
      BUsernameAndPassword seedCredential
        = new BUsernameAndPassword(username.getUsername(), BPassword.DEFAULT);
      String scheme = foxClientConnection.getAuthenticationScheme();
      // Credentials are kept in a field, so a later call reuses what the user entered instead of
      // asking again.
      if (credentials == null)
        credentials = authenticationClient.requestInformation(realm, scheme, USERNAME_PASSWORD_STEP, seedCredential);

      // If we were not able to get credentials, then throw exception (e.g., if no client context)
      if (credentials == null)
      {  
        throw new FoxAuthenticationException("Cancelled", scheme, null, session);
      }
      if (!(credentials instanceof BUsernameAndPassword))
      {  
        throw new FoxAuthenticationException(lex.getText("ldap.kerberos.authnHandler.unsupportedCredentials", new Object[]{credentials.getType()}), scheme, null, session);
      }

      BUsernameAndPassword cred = (BUsernameAndPassword)credentials;

      try
      {
        String username = cred.getUsername() + "@" + kRealm;

        LoginContext lc = kerberosClientLogin(username, AccessController.doPrivileged((PrivilegedAction<String>)cred.getPassword()::getValue));

        try
        {
          AccessController.doPrivileged((PrivilegedAction<Object>)() ->
          {
            Subject.doAs(lc.getSubject(), new GSSDelegCredAction(server, session));
            return null;
          });
        }
        finally
        {
          // Logout runs whether or not delegation succeeds; on failure the catch block logs the error and
          // sends an error token to the server instead of throwing.
          lc.logout();
        }
      }
      catch (Exception e)
      { // if delegation not allowed
        BLdapConfig.logException(lex.getText("kerberos.gss.couldNotDelegate"), e, Level.SEVERE);
        GSSDelegCredAction.sendErrorToken(session);
      }

    }

  }

  /**
   * Sets the credentials data for this client authentication handler.
   */
  public void setData(BIObject data)
  {
    // Each supported data type fills its own field, and other types are rejected.
    if (data instanceof BKerberosCredentials)
    {
      kerbCredentials = (BKerberosCredentials)data;
    }
    else if (data instanceof BUsernameCredential)
    {
      username = (BUsernameCredential)data;
    }
    else
    {
      throw new UnsupportedOperationException("Data type not supported.");
    }
  }

  private static LoginContext kerberosClientLogin(final String username, final String password) throws PrivilegedActionException
  {
    final Configuration kerberosConfig = new KerberosConfig(username);

    
    // The login runs under privilege, and a login failure reaches the caller wrapped in
    // PrivilegedActionException.
    return  (LoginContext)AccessController.doPrivileged((PrivilegedExceptionAction<Object>)() ->
    {
      LoginContext temp = new LoginContext("com.tridium.ldap.authn.BFoxKerbClientAuthnHandler", null, 
                          new KerberosCallbackHandler(username, password), kerberosConfig);
      temp.login();
      return temp;
    });
      
  }

  ///////////////////////////////////////////////////////////////
  // Attributes
  ///////////////////////////////////////////////////////////////

  private BKerberosCredentials kerbCredentials = null;
  private BUsernameCredential username = null;
  private BICredentials credentials = null;
  protected final static Lexicon lex = Lexicon.make("ldap");
}

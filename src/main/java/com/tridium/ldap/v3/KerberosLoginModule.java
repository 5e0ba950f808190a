/*
 * Login module that authenticates a user through Kerberos for the scheme that owns its
 * BKerberosConfig. initialize keeps the subject, the callback handler and the config passed in the
 * options map. login sets the JVM-wide Kerberos realm and KDC properties, then hands the handler a
 * KerberosCallback carrying the station's Kerberos name, realm, KDC list and station subject, and
 * reads back the credentials. A user that already exists under a different authentication scheme
 * is refused; otherwise the config turns the credentials into the user and the module records
 * success.
 */
package com.tridium.ldap.v3;

import com.tridium.authn.NiagaraFailedLoginException;
import com.tridium.authn.NiagaraLoginModule;
import com.tridium.ldap.BLdapConfig;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.baja.security.BIUserCredentials;
import javax.baja.sys.Sys;
import javax.baja.user.BUser;
import javax.baja.user.BUserService;
import javax.baja.util.Lexicon;
import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.security.auth.login.LoginException;

public class KerberosLoginModule extends NiagaraLoginModule  {
  /**
   * @see com.tridium.authn.NiagaraLoginModule#initialize
   */
  public void initialize(Subject subject, CallbackHandler callbackHandler, Map<String, ?> sharedState, Map<String, ?> options)
  {
    this.subject = subject;
    this.callbackHandler = callbackHandler;
    // The options map must hold the BKerberosConfig under the key config.
    this.config = (BKerberosConfig)options.get("config");
  }
  
  /**
   * @see com.tridium.authn.NiagaraLoginModule#login
   */
  public boolean login() throws LoginException
  {
    //point the config at the scheme it belongs to before each login
    config.setScheme((BKerberosAuthenticationScheme)config.getParent());
    
    if (callbackHandler == null) throw new LoginException(lex.getText("ldap.error.nullCallback"));

    BIUserCredentials cred;
    try {
      final String kdc = config.getAllKdcHosts();
      // These system properties apply to the whole JVM until they are set again.
      AccessController.doPrivileged((PrivilegedAction<Object>)() -> {
          System.setProperty("java.security.krb5.realm", config.getRealm());
          System.setProperty("java.security.krb5.kdc", kdc);
          //Set krb5.conf location
          BKerberosConfig.setKrb5ConfLocation();
          return null;
      });
      
      Subject sub = config.getStationSubject();

      Callback[] callbacks = new Callback[1];
      callbacks[0] = new KerberosCallback(config.getStationKerberosName(), config.getRealm(), kdc, sub);
      callbackHandler.handle(callbacks);
      //Retrieve the credentials from the callback
      cred = ((KerberosCallback)callbacks[0]).getCredentials();
      
      // When the handler supplies no credentials, login returns false instead of throwing.
      if (cred == null) return false;
    }
    
    catch (UnsupportedCallbackException e) {
      String msg = lex.getText("ldap.error.couldNotHandle", new Object[]{e.getCallback()});
      BLdapConfig.logException(msg, e, Level.SEVERE);
      throw new LoginException(msg);
    }
    catch (Exception e) {
      // Any other failure clears user and throws a generic LoginException without attaching the
      // cause.
      user = null;
      throw new LoginException(lex.getText("ldap.error.callbackError"));
    }

    BUserService userService = (BUserService)Sys.getService(BUserService.TYPE);
    BUser existingUser = userService.getUser(cred.getUsername());
    String schemeName = config.getParent().getName();

    // A local user bound to another scheme is rejected: for example, user jdoe assigned to scheme
    // A fails when logging in through scheme B. A username with no local user passes on to
    // authenticate.
    if (existingUser != null && !schemeName.equals(existingUser.getAuthenticationSchemeName())) {
      String msg = lex.getText("ldap.error.existingUser", new Object[]{existingUser.getName(),
                               existingUser.getAuthenticationSchemeName()});
      logger.severe(msg);
      throw new NiagaraFailedLoginException(existingUser.getUsername(), msg);
    }

    // If authenticate throws, succeeded stays false.
    user = config.authenticate(cred);
    succeeded = true;

    return true;
  }

  private BKerberosConfig config;
  protected static Logger logger = Logger.getLogger("ldap");
  protected static final Lexicon lex = Lexicon.make("ldap");

}

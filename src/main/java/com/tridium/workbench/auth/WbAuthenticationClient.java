package com.tridium.workbench.auth;

import com.tridium.authn.AuthenticationClient;
import com.tridium.authn.BLegacyDigestAuthenticationScheme;
import com.tridium.authn.LoginFailureCause;
import com.tridium.fox.kerberos.KerberosConfig;
import com.tridium.fox.sys.BFoxSession;
import com.tridium.platform.daemon.Authenticator;
import com.tridium.util.ThrowableUtil;
import com.tridium.workbench.auth.kerb.BKerbSelectCredPane;
import com.tridium.workbench.auth.kerb.KerberosInfo;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.baja.authn.BAuthenticationScheme;
import javax.baja.security.AuthenticationException;
import javax.baja.security.AuthenticationRealm;
import javax.baja.security.BICredentials;
import javax.baja.security.BIPreconnectCredentials;
import javax.baja.security.BIUserCredentials;
import javax.baja.security.BUsernameCredential;
import javax.baja.security.ChangeUserAuthenticationException;
import javax.baja.security.ReportCauseAuthenticationException;
import javax.baja.security.kerberos.BKerberosCredentials;
import javax.baja.sys.BIObject;
import javax.baja.ui.BDialog;
import javax.baja.ui.BWidget;
import javax.baja.ui.util.UiLexicon;
import javax.baja.workbench.authn.BCredInputPane;
import javax.baja.workbench.authn.BWbDialogHandler;
import javax.security.auth.Subject;
import javax.security.auth.login.Configuration;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;

import org.ietf.jgss.GSSCredential;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.GSSManager;

/**
 * An AuthenticationClient implementation for Workbench, using a modal dialog.
 *
 */
public class WbAuthenticationClient
  implements AuthenticationClient
{
  /**
   * A dialog result with this value makes acquireUserCredentials throw
   * ChangeUserAuthenticationException instead of returning null.
   */
  public static final int OPTION_CLOSE_CHANGE_USER = 1000;

  public WbAuthenticationClient(BWidget owner)
  {
    this.owner = owner;
  }

////////////////////////////////////////////////////////////////////
// AuthenticationClient
////////////////////////////////////////////////////////////////////

  /**
   * Gather the username for the given realm, using a saved user,
   * current Kerberos credentials or an input pane.
   *
   * @param realm the AuthenticationRealm for which we are being asked
   * @return A BIUserCredentials object, most often a BUsernameCredential,
   *   or null if the user cancelled
   * @throws ChangeUserAuthenticationException if user has chosen to end the session attempt,
   *   other exception types may be thrown for other reasons.
   */
  public BIUserCredentials requestUsername(AuthenticationRealm realm)
  {
    // Saved users are keyed by the realm prefix plus the realm name; subclasses that change
    // getRealmPrefix keep separate stores.
    BUsernameCredential storedCredential = AuthUtil.getSavedUser(getRealmPrefix()+realm.getAuthenticationRealmName());
    BCredInputPane pane = null;
    
    String schemeName = realm.getAuthenticationScheme();
    BKerberosCredentials creds = null;
    // A Kerberos lookup is tried only for this scheme name, and a saved user still takes
    // precedence over it.
    if (storedCredential == null && schemeName.equals("Fox (n4Kerberos)"))
    {
      creds = getCurrentKerberosCredentials();
    } 
    
    // show appropriate input pane to capture username   
    if (storedCredential != null)
    {
      /* the stored credential is acceptable as a user credential, use it */
      return storedCredential;
    }
    else if (creds != null)
    {
      /*
       * we found kerberos credentials, let the user select a principal or offer an opportunity to enter another user.
       * Username out can be either the principal or entered user.
       */
      KerberosInfo kinfo = new KerberosInfo();
      kinfo.setRealm(creds.getRealm()); // set the fixed realm here--this will be same for all tickets
      kinfo.setCreds(creds); // set the tickets
      if (realm instanceof BFoxSession)
      {
        BFoxSession fses = (BFoxSession)realm;
        kinfo.setStationName(fses.getStationName());
      }
      // storedCredential is always null on this branch.
      pane = new BKerbSelectCredPane(storedCredential, kinfo);
    } 
    else
    {
      /* no found credential; show the input pane */
      pane = new BUsernameInputPane(realm);
    }

    /* display the pane */
    BIUserCredentials usernameCredential = (BIUserCredentials) acquireUserCredentials(realm, pane);
    // Saving applies only to a plain BUsernameCredential, and delete is checked only when nothing
    // was saved.
    if (usernameCredential == null)
    {
      /* user cancelled */
      return null;
    }
    else if (pane.shouldSaveCredentials() && usernameCredential instanceof BUsernameCredential)
    {
      /* save the entered user */
      AuthUtil.saveUser(getRealmPrefix()+realm.getAuthenticationRealmName(), (BUsernameCredential) usernameCredential);
    }
    else if (pane.shouldDeleteCredentials())
    {
      /* delete old user */
      AuthUtil.removeSavedUser(getRealmPrefix()+realm.getAuthenticationRealmName());
    }
    return usernameCredential;
  }

  /**
   * Gather information for the given step of the named authentication scheme.
   *
   * @param realm  the AuthenticationRealm for which we are being asked
   */
  public BICredentials requestInformation(AuthenticationRealm realm, String schemeName, int step, BIObject seedInfo)
  {
    
    BAuthenticationScheme scheme = BAuthenticationScheme.getSchemeFromName(schemeName);

    BWbDialogHandler dialogHandler = (BWbDialogHandler) scheme.getAgentOn(BWbDialogHandler.class);
    if (dialogHandler == null)
      throw new AuthenticationException(realm, LoginFailureCause.LOGIN_INTERFACE_NOT_SUPPORTED);
    // The legacy digest scheme is rejected unless the realm is an Authenticator, even when it has
    // a dialog handler.
    if ((Object) scheme instanceof BLegacyDigestAuthenticationScheme && !(realm instanceof Authenticator))
      throw new AuthenticationException(realm, LoginFailureCause.LOGIN_INTERFACE_NOT_SUPPORTED);

    /* get the pane to capture input for this scheme */
    BCredInputPane pane = null;
    pane = dialogHandler.getPaneForStep(realm, getRealmPrefix(), step, seedInfo);

    /* acquire credentials using the given pane */
    BICredentials credentials = acquireUserCredentials(realm, pane);
    if (credentials == null)
    {
      /* user cancelled */
      return null;
    }
    
    /* capture new credentials by realm (or remove them) */
    else if (pane.shouldSaveCredentials())
    {
      // Saving takes precedence over deleting when a pane reports both.
      AuthUtil.saveCredentials(getRealmPrefix()+realm.getAuthenticationRealmName(), credentials);
    }
    else if (pane.shouldDeleteCredentials())
    {
      AuthUtil.removeCredentials(getRealmPrefix()+realm.getAuthenticationRealmName());
    }
    return credentials;

  }

////////////////////////////////////////////////////////////////////
// Implementation
////////////////////////////////////////////////////////////////////

  protected BICredentials acquireUserCredentials(AuthenticationRealm realm, BCredInputPane pane)
  {
    // get exception text if any
    UiLexicon lex = UiLexicon.bajaui();
    String lexTitle = lex.getText("auth.title");
    // A failure set through setException shows on the next dialog and is cleared only once
    // credentials are extracted.
    boolean showError = (exception != null);

    // A cause message is shown only when the cause is a ReportCauseAuthenticationException.
    boolean showCause = (showError && exception.getCause() != null && exception.getCause() instanceof ReportCauseAuthenticationException);
    String message = (showCause ? ((ReportCauseAuthenticationException)exception.getCause()).getCauseMessage() : null);

    BWbLoginPane loginPane = new BWbLoginPane(realm, pane, showError, message);
    int result = BDialog.open(owner, lexTitle, loginPane, BDialog.OK | BDialog.CANCEL);
    if (result == BDialog.CANCEL)
    {
      // Any input entered is cleared before returning, so a cancelled dialog leaves no credentials
      // in the pane.
      loginPane.getCredInputPane().cleanCredentials();
      return null;
    }
    if (result == OPTION_CLOSE_CHANGE_USER)
    {
      /*
       * need to release anything that has been input. This option
       * is a signal that we need to forcibly abort
       * without any user input.
       */
      loginPane.getCredInputPane().cleanCredentials();
      throw new ChangeUserAuthenticationException(realm);
    }
    
    // retrieve credentials
    try
    {
      BICredentials credentials = pane.extractCredentials();
      
      // clear exception as we are re-trying now
      exception = null;
      return credentials;
    }
    catch(Exception e)
    {
      // show error
      Throwable cause = ThrowableUtil.getCause(e);
      if (cause != null)
      {
        cause.printStackTrace();
      }
      // Extraction failure shows an error and returns null, so callers treat it the same as
      // cancel.
      BDialog.error(owner, UiLexicon.bajaui().getText("dialog.error"), e.getMessage(), e);
    }
    return null;
  }

////////////////////////////////////////////////////////////////////
// Support
////////////////////////////////////////////////////////////////////

  public void setException(AuthenticationException e)
  {
    this.exception = e;
  }

  public static BKerberosCredentials getCurrentKerberosCredentials()
  {
    // The KerberosConfig is built on every call, and every failure path gives null, logged at
    // FINE.
    final Configuration kerberosConfig = new KerberosConfig(true, true);

    GSSCredential gssCred = AccessController.doPrivileged(
      (PrivilegedAction<GSSCredential>)() ->
      {
        LoginContext lc = null;
        try
        {
          lc = new LoginContext("com.tridium.workbench.auth.WbAuthenticationClient", null, null, kerberosConfig);
          lc.login();
          // The credential is created as the logged-in Subject so GSS picks up that login's
          // tickets.
          return Subject.doAs(lc.getSubject(), new ExtractGSSCredentialAction());
        }
        catch (Exception e)
        {
          if (ldapLogger.isLoggable(Level.FINE)) ldapLogger.fine("Unable to acquire Kerberos credentials: " + e);
          return null;
        }
        finally
        {
          if (lc != null)
          {
            // Logout runs after the credential is built and returned, and its failure is ignored.
            try { lc.logout(); } catch (LoginException e) { /* Already logged out */ }
          }
        }
      });
    if (gssCred != null)
    {
      if (ldapLogger.isLoggable(Level.FINE))
      {
        try { ldapLogger.fine("Found kerberos credentials for " + gssCred.getName()); } catch (GSSException e) { /* Cannot print message */ } 
      }
      return new BKerberosCredentials(gssCred);
    }
    else return null;
  }

  static class ExtractGSSCredentialAction implements PrivilegedAction<GSSCredential>
  {
    public GSSCredential run()
    {
      try
      {
        GSSManager manager = GSSManager.getInstance();
        GSSCredential credential;
        // Create a GSSCredential for the client; we specify GSSCredential.INITIATE_ONLY because
        // we're acquiring a credential that will be used to initiate a Kerberos security context.
        credential = manager.createCredential(GSSCredential.INITIATE_ONLY);
        return credential;
      }
      catch (GSSException e)
      {
        if (ldapLogger.isLoggable(Level.FINE)) ldapLogger.fine("Unable to acquire Kerberos credentials: " + e);
        return null;
      }
    }
  }

  public String getRealmPrefix()
  {
    // The base prefix is empty, so realm names are used as keys unchanged.
    return "";
  }

  public Optional<BIPreconnectCredentials> getPreconnectCredentials()
  {
    if (preconnectCredentials == null)
    {
      return Optional.empty();
    }
    return Optional.of(preconnectCredentials);
  }

  public void setPreconnectCredentials(BIPreconnectCredentials preconnectCredentials)
  {
    this.preconnectCredentials = preconnectCredentials;
  }

////////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////////

  protected AuthenticationException exception = null;
  BWidget owner;
  protected static Logger ldapLogger = Logger.getLogger("ldap");
  
  private BIPreconnectCredentials preconnectCredentials = null;
}

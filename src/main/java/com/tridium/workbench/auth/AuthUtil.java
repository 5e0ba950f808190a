package com.tridium.workbench.auth;

import com.tridium.fox.kerberos.KerberosConfig;
import com.tridium.fox.message.FoxMessage;
import com.tridium.fox.session.FoxAuthenticationException;
import com.tridium.fox.session.FoxSession;
import com.tridium.fox.sys.BFoxSession;
import com.tridium.util.ThrowableUtil;
import com.tridium.workbench.auth.kerb.KerberosInfo;
import com.tridium.workbench.shell.BGeneralOptions;
import com.tridium.workbench.shell.BNiagaraWbShell;
import com.tridium.workbench.shell.NHyperlinkInfo;

import java.security.PrivilegedAction;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.baja.naming.BHost;
import javax.baja.naming.BOrd;
import javax.baja.nre.util.TextUtil;
import javax.baja.registry.TypeInfo;
import javax.baja.security.AuthenticationException;
import javax.baja.security.AuthenticationRealm;
import javax.baja.security.BICredentials;
import javax.baja.security.BUsernameAndPassword;
import javax.baja.security.BUsernameCredential;
import javax.baja.security.kerberos.BKerberosCredentials;
import javax.baja.sys.BValue;
import javax.baja.sys.Sys;
import javax.baja.ui.BDialog;
import javax.baja.ui.BHyperlinkMode;
import javax.baja.ui.BWidget;
import javax.baja.ui.BWidgetShell;
import javax.baja.ui.util.UiLexicon;
import javax.security.auth.Subject;
import javax.security.auth.login.Configuration;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;

import org.ietf.jgss.GSSCredential;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.GSSManager;

/**
 * This class contains static utility methods for authentication classes.
 *
 */

@SuppressWarnings("UnusedDeclaration")
public class AuthUtil
{

  /**
   * This is useful to quickly pop the login dialog for a station.  The
   * security exception passed in contains the realm of the connection to
   * be challenged.  Once the credentials have been entered, they are set
   * on the realm and saved or removed as chosen in the dialog.
   *
   * @param owner  specifies the parent for the dialog, must not be <code>null</code>
   * @param ex     exception with the AuthenticationRealm to be challenged for credentials
   * @return <code>true</code> if credentials were entered and set on the realm
   */
  public static boolean challenge(BWidget owner, AuthenticationException ex)
  {
    return challenge(owner, ex, false);
  }
  
  public static boolean challenge(BWidget owner, AuthenticationException ex, boolean showError)
  {
    if (ex == null) return false;
    AuthenticationRealm realm = ex.getAuthenticationRealm();
    FoxMessage data = null;
    Throwable cause = ex.getCause();
    if (cause instanceof FoxAuthenticationException)
    {
      data = ((FoxAuthenticationException)cause).data;
    }
    return challenge(owner, realm, showError, data);
  }

  public static boolean challenge(BWidget owner, AuthenticationRealm realm)
  {
    return challenge(owner, realm, false, null);
  }

  public static boolean challenge(BWidget owner, AuthenticationRealm realm, boolean showError)
  {
    return challenge(owner, realm, showError, null);
  }

  public static boolean challenge(BWidget owner, AuthenticationRealm realm, boolean showError, FoxMessage data)
  {
    UiLexicon lex = UiLexicon.bajaui();
    String lexTitle = lex.getText("auth.title");
    BGeneralOptions gopt = BGeneralOptions.make();
    boolean allowCaching = gopt.getAllowUserCredentialCaching();
    //Force saveCredentials to be false if allowUserCredentialCaching is false
    if(!allowCaching)
    {
        saveCredentials = false;
    }
    else
    {
        // default checkbox checked if password already stored (aka valid credentials)
        saveCredentials = hasSavedCredentials(realm);
    }
      
    KerberosInfo kInfo = new KerberosInfo();
    if( realm.getAuthenticationScheme().contains("kerberos") )
    {
      try
      {
        FoxMessage ldapData = data.getMessage("ldap");
        String kRealm = ldapData.getString("kerberosRealm");

        kInfo.setRealm(kRealm);
        if (realm instanceof BFoxSession)
        {
          kInfo.setStationName(((BFoxSession) realm).getStationName());
        }

        BKerberosCredentials kCreds = getCurrentKerberosCredentials();
        if (kCreds != null && kRealm.equals(kCreds.getRealm()) && !kCreds.isExpired())
        {
          kInfo.setCreds(kCreds);
        }
      }
      catch( Exception exc ) { /* ignore */ }
    }
    BWbLoginPane loginPane = new BWbLoginPane(realm, new BSaveCredInputPane(new BUsernameAndPassword(), realm, ""), showError);
    int result = BDialog.open(owner, lexTitle, loginPane, BDialog.OK_CANCEL);
    if (result == BDialog.CANCEL)
    {
      loginPane.getCredInputPane().cleanCredentials();
      return false;
    }
    BICredentials credentials;
    try
    {
      credentials = loginPane.getCredInputPane().extractCredentials();
    }
    catch (Exception e)
    {
      Throwable cause = ThrowableUtil.getCause(e);
      if (cause != null) cause.printStackTrace();

      BDialog.error(owner, UiLexicon.bajaui().getText("dialog.error"), e.getMessage(), e);
      return false;
    }
    if(loginPane.getCredInputPane().shouldSaveCredentials())
    {
        saveCredentials = true;
        saveCredentials(realm.getAuthenticationRealmName(), credentials);
    }
    else if (loginPane.getCredInputPane().shouldDeleteCredentials())
    {
        saveCredentials = false;
        removeCredentials(realm.getAuthenticationRealmName());
    }
    
    realm.setCredentials(credentials);

    return true;
  }
  
  // Can return null if no credentials available
  public static BKerberosCredentials getCurrentKerberosCredentials()
  {
    Configuration kerberosConfig = new KerberosConfig(true, true);
    LoginContext loginContext = null;
    try
    {
      loginContext = new LoginContext("com.tridium.workbench.auth.AuthUtil", null, null, kerberosConfig);
      loginContext.login();

      GSSCredential gssCred = Subject.doAs(loginContext.getSubject(),
                                                       new ExtractGSSCredentialAction());
      return gssCred != null ? new BKerberosCredentials(gssCred) : null;
    }
    catch (LoginException le)
    {
      return null;
    }
    finally
    {
      try
      {
        if( loginContext != null )
          loginContext.logout();
      } catch (LoginException e) { /* ignore */ }
    }
  }
  
  static class ExtractGSSCredentialAction implements PrivilegedAction<GSSCredential>
  {
    public GSSCredential run()
    {
      try
      {
        GSSManager manager = GSSManager.getInstance();
        return manager.createCredential(
          GSSCredential.INITIATE_ONLY);
      }
      catch (GSSException jge)
      {
        return null;
      }
    }
  }

  
////////////////////////////////////////////////////////////////
// Connect Dialog
////////////////////////////////////////////////////////////////

  /**
   * Open the Connect dialog which allows the user to select a connection
   * that uses the specifed scheme.
   *
   * @param owner    parent for the dialog, must not be <code>null</code>
   * @param handlers array of BCnxHandlers available for the Connect dialog
   * @return boolean true if credentials have been saved, false otherwise
   * @see com.tridium.workbench.auth.BCnxHandler
   */
  public static boolean connect(BWidget owner,
                                BCnxHandler[] handlers)
  {

    // Provide UI to select a cx handler
    BCnxConfigPane pane = new BCnxConfigPane(handlers);
    int result = BDialog.open(owner, UiLexicon.bajaui().get("auth.connect", "Connect"), pane, BDialog.OK_CANCEL);
    if (result != BDialog.OK)
    {
      pane.clearCnxHandlers();
      return false;
    }

    // Initiate the login
    BOrd hyperlinkOrd;
    try
    {
      // On OK, save out the cnx and turn it into the ord
      BCnxHandler handler = pane.saveCnxHandler();
      BGeneralOptions.make().setIsDefaultConnectionTypeSsl(handler.isSecure());
      handler.saveCnx();
      hyperlinkOrd = handler.toHyperlink().normalize();
      pane.clearCnxHandlers();
    }
    catch (Exception e)
    {
      Throwable cause = ThrowableUtil.getCause(e);
      if (cause != null) cause.printStackTrace();

      BDialog.error(owner, UiLexicon.bajaui().getText("dialog.error"), e.getMessage(), e);

      return false;
    }

    BICredentials credentials =  new BUsernameAndPassword();
    // Hyperlink to the ORD in the shell
    BWidgetShell shell = owner.getShell();
    if (shell instanceof BNiagaraWbShell)
    {
      BNiagaraWbShell wbShell = (BNiagaraWbShell) shell;
      wbShell.hyperlink( new NHyperlinkInfo( hyperlinkOrd, BHyperlinkMode.replace, true, credentials) );
    }
    return saveCredentials;
  }

  public static boolean handleAuthResponse(AuthenticationException re,
                                            BWidgetShell shell,
                                            BICredentials credentials)
  {
    TypeInfo[] responseHandlers = Sys.getRegistry().getTypes(BIAuthResponseHandler.TYPE.getTypeInfo());
    for (TypeInfo typeInfo : responseHandlers)
    {
      if (typeInfo.isInterface() || typeInfo.isAbstract()) continue;

      BIAuthResponseHandler authHandler = (BIAuthResponseHandler)typeInfo.getInstance();
      try {
        if (authHandler.canAccept(re, credentials))
        {
          if (authHandler.processResponse(re, shell, credentials))
            return true;
        }
      }
      catch(AbstractMethodError ame)
      {
        log.log(Level.INFO, "Skipping unsupported BIAuthResponseHandler: ", ame);
      }
    }
    return false;
  }

////////////////////////////////////////////////////////////////
// Open
///////////////////////////////////////////////////////////////

  /**
   * Open dialog.
   */
  public static boolean open(BWidget owner, OpenHandler handler)
  {
    BOpenPane pane = handler.makeOpenPane();
    int result = BDialog.open(owner, handler.title, pane, BDialog.OK_CANCEL);
    if (result != BDialog.OK) return false;

    BICredentials credentials;
    String realm;
    BOrd hyperlinkOrd;
    try
    {
      credentials = (BICredentials)pane.credentialsEditor.saveValue();
      pane.saveAddress();
      pane.host.saveHistory();
      realm = handler.toAuthenticationRealm();
      hyperlinkOrd = handler.toHyperlink().normalize();
    }
    catch (Exception e)
    {
      Throwable cause = ThrowableUtil.getCause(e);
      if (cause != null) cause.printStackTrace();

      BDialog.error(owner, UiLexicon.bajaui().getText("dialog.error"), e.getMessage(), e);
      return false;
    }

    saveCredentials = pane.saveCredentials.isSelected();
    if (realm != null)
      if (saveCredentials)
        saveCredentials(realm, credentials);
      else
        removeCredentials(realm);

    // Hyperlink to the ORD in the shell.
    BWidgetShell shell = owner.getShell();
    if (shell instanceof BNiagaraWbShell)
    {
      final BNiagaraWbShell wbShell = (BNiagaraWbShell) shell;
      wbShell.hyperlink( new NHyperlinkInfo( hyperlinkOrd, BHyperlinkMode.replace, true, credentials) );
      if(wbShell.getActiveOrdTarget() != null)
        wbShell.syncTree();
    }

    return saveCredentials;
  }

  ////////////////////////////////////////////////////////////////
  // OpenHandler
  ////////////////////////////////////////////////////////////////

  /**
   * OpenHandler configures behavior for the open dialog.
   */
  @Deprecated
  public static class OpenHandler
  {
    public OpenHandler(String title, String description, BHost host, String sessionScheme, int defaultPort, BICredentials credentials)
    {
      this.title = title;
      this.description = description;
      if (host != null)
        this.hostOrd = host.getAbsoluteOrd();
      this.sessionScheme = sessionScheme;
      this.defaultPort = defaultPort;
      this.port = defaultPort;
      this.credentials = credentials;
    }

    public BOpenPane makeOpenPane()
    {
      return new BOpenPane(this);
    }

    /**
     * Create the hyperlink ord to visit after a successful open
     */
    public BOrd toHyperlink()
    {
      return BOrd.make(addressToOrd());
    }

    /**
     * Create the key for adding the credentials to the credentials list
     */
    public String toAuthenticationRealm()
    {
      return addressToOrd();
    }

    protected String addressToOrd()
    {
      String ord = hostOrd.toString() + "|" + sessionScheme + ":";
      if (port != defaultPort) { ord += port; }
      return ord;
    }

    public String title;
    public String description;
    public BICredentials credentials;
    public BOrd hostOrd;
    public String sessionScheme;
    public int port;
    public int defaultPort;
  }

  ////////////////////////////////////////////////////////////////
  // Credentials
  ////////////////////////////////////////////////////////////////

  public static boolean hasSavedCredentials(AuthenticationRealm realm)
  {
    String name = realm.getAuthenticationRealmName();
    return hasSavedCredentials(name);
  }

  public static boolean hasSavedCredentials(String realmName)
  {
    BICredentials credentials = CredentialsList.INSTANCE.lookup(realmName);
    return credentials != null;
  }

  public static BICredentials getCredentials(AuthenticationRealm realm)
  {
    BICredentials c = realm.getCredentials();
    if (c == null)
    {
      String name = realm.getAuthenticationRealmName();
      c = CredentialsList.INSTANCE.lookup(name);
      if (c == null) {
        c = realm.makeCredentials();
      }
    }
    else
      c = (BICredentials)((BValue)c).newCopy();
    return c;
  }
  
  /**
    * This is to be used primarily with users dialog.  Only for username caching.
    */
   public static BUsernameCredential getSavedUser(AuthenticationRealm realm)
   {
     String name = realm.getAuthenticationRealmName();
     return getSavedUser(name);
   }

   /**
    * This is to be used primarily with users dialog.  Only for username caching.
    */
   public static BUsernameCredential getSavedUser(String realmName)
   {
     return (BUsernameCredential)CredentialsList.USERS.lookup(realmName);
   }

   public static BICredentials getCredentials(String realmName)
   {
     return CredentialsList.INSTANCE.lookup(realmName);
   }

   public static void saveCredentials(String realm, BICredentials credentials)
   {
    if(credentials instanceof BKerberosCredentials)
    {
        return;
    }
    else
    {
        CredentialsList.INSTANCE.put(realm, credentials);
        saveCredentials();
    }
   }

   /**
    * This is to be used primarily with users dialog.  Only for username caching.
    */
   public static void saveUser(String realm, BUsernameCredential usernameCredentials)
   {
     CredentialsList.USERS.put(realm, usernameCredentials);
     saveUsers();
   }

   public static void removeCredentials(String realm)
   {
     CredentialsList.INSTANCE.remove(realm);
     saveCredentials();
   }

   /**
    * This is to be used primarily with users dialog.  Only for username caching.
    */
   public static void removeSavedUser(String realm)
   {
     CredentialsList.USERS.remove(realm);
     saveUsers();
   }

   public static void manageCredentials(BWidget owner, String title)
   {
     CredentialsList copy = new CredentialsList(CredentialsList.INSTANCE);
     CredentialsList usersCopy = new CredentialsList(CredentialsList.USERS);
     int result = BDialog.open(owner, title, new BCredentialsManager(owner, copy, usersCopy), BDialog.OK_CANCEL);
     if (result == BDialog.OK)
     {
       CredentialsList.INSTANCE.copyFrom(copy);
       saveCredentials();
       CredentialsList.USERS.copyFrom(usersCopy);
       saveUsers();
     }
   }

   public static void saveCredentials()
   {
     try
     {
       CredentialsList.INSTANCE.save();
     }
     catch (Exception e)
     {
       log.log(Level.SEVERE, "Cannot save credentials list", e);
     }
   }

   /**
    * This is to be used primarily with users dialog.  Only for username caching.
    */
   public static void saveUsers()
   {
     try
     {
       CredentialsList.USERS.save();
     }
     catch (Exception e)
     {
       log.log(Level.SEVERE, "Cannot save users list", e);
     }
   }

  /**
   * This searches for the best matching sso credentials.  Returns true if a resolution was found,
   * otherwise false.
   */
  public static boolean resolveSSO(AuthenticationException e)
  {
    if( !(e.getCause() instanceof FoxAuthenticationException) )
    {
      return false;
    }

    FoxAuthenticationException cause = (FoxAuthenticationException)e.getCause();
    BFoxSession[] bFoxSessions = BFoxSession.list();
    BFoxSession ssoSession = null;
    String[] remoteSSORealms = AuthUtil.extractSSO(cause.session.getRemoteHello());
    if( remoteSSORealms.length == 0 )
    {
      return false;
    }

    for( BFoxSession bFoxSession : bFoxSessions )
    {
      if(inSSORealm(bFoxSession, remoteSSORealms))
      {
        if( ssoSession == null )
        {
          ssoSession = bFoxSession;
        }
        else
        {
          // mostly for tie-breakers, try and get the newest session
          if( bFoxSession.getConnection().getLastConnectTime().isAfter(ssoSession.getConnection().getLastConnectTime()) )
          {
            ssoSession = bFoxSession;
          }
        }
      }
    }
    if( ssoSession == null )
      return false;

    // the goal here is to get the credentials into the realm, so we can execute another authentication attempt
    e.getAuthenticationRealm().setCredentials(ssoSession.getCredentials());

    return true;
  }

  private static boolean inSSORealm(BFoxSession bFoxSession, String[] remoteSSORealms)
  {
    FoxSession session = bFoxSession.getConnection().session();
    if(session == null)
    {
      return false;
    }

    FoxMessage hello = session.getRemoteHello();
    String[] sessionSSORealms = extractSSO(hello);
    if (sessionSSORealms.length == 0)
    {
      return false;
    }

    for( String sessionSSORealm : sessionSSORealms )
    {
      if( sessionSSORealm.length() != 0 )
      {
        for( String remoteSSORealm : remoteSSORealms )
        {
          if( sessionSSORealm.equals(remoteSSORealm) )
          {
            return true;
          }
        }
      }
    }
    return false;
  }

  private static String[] extractSSO( FoxMessage hello )
  {
    if (null == hello) return new String[0];

    String ssoString;
    if( (ssoString = hello.getString("realms", null)) != null)
    {
      return TextUtil.splitAndTrim(ssoString, SSO_SEP);
    }

    return new String[0];
  }

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  public static final char SSO_SEP = ';';
  public static boolean saveCredentials = false;
  static final Logger log = Logger.getLogger("workbench.auth");
  static
  {
    BGeneralOptions gopt = BGeneralOptions.make();
    boolean allowCaching = gopt.getAllowUserCredentialCaching();
    //Force saveCredentials to be false if allowUserCredentialCaching is false
    if(!allowCaching)
    {
        saveCredentials = false;
    }
    saveCredentials = false;
  }
}

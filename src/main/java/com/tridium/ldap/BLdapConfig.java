package com.tridium.ldap;

import com.tridium.authn.NiagaraFailedLoginException;
import com.tridium.util.EscUtil;

import java.net.InetAddress;
import java.net.URI;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.baja.authn.BAuthenticationScheme;
import javax.baja.license.LicenseException;
import javax.baja.naming.SlotPath;
import javax.baja.nre.annotations.Facet;
import javax.baja.nre.annotations.NiagaraProperties;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.security.BICredentials;
import javax.baja.security.BIUserCredentials;
import javax.baja.security.BPassword;
import javax.baja.security.BPasswordCache;
import javax.baja.security.BPbkdf2HmacSha256PasswordEncoder;
import javax.baja.security.BUsernameAndPassword;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BRelTime;
import javax.baja.sys.BString;
import javax.baja.sys.BValue;
import javax.baja.sys.Clock;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.units.BUnit;
import javax.baja.user.BUser;
import javax.baja.user.BUserPrototype;
import javax.baja.user.BUserPrototypes;
import javax.baja.user.BUserService;
import javax.baja.util.Lexicon;
import javax.naming.CommunicationException;
import javax.naming.ConfigurationException;
import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NameParser;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.ServiceUnavailableException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.security.auth.login.LoginException;

@NiagaraType
@NiagaraProperties({
  @NiagaraProperty(
      name = "enableConnectionPooling",
      type = "boolean",
      defaultValue = "true"
  ),
  @NiagaraProperty(
    name = "connectionUrl",
    type = "String",
    defaultValue = "\"ldap://example.com\""
  ),
  @NiagaraProperty(
    name = "SSL",
    type = "boolean",
    defaultValue = "false",
    facets = @Facet("BFacets.make(BFacets.SECURITY, BBoolean.TRUE)")
  ),
  @NiagaraProperty(
    name = "userLoginAttr",
    type = "String",
    defaultValue = "\"\""
  ),
  @NiagaraProperty(
    name = "userBase",
    type = "String",
    defaultValue = "\"\""
  ),
  @NiagaraProperty(
    name = "attrEmail",
    type = "String",
    defaultValue = "\"\""
  ),
  @NiagaraProperty(
    name = "attrFullName",
    type = "String",
    defaultValue = "\"\""
  ),
  @NiagaraProperty(
    name = "attrLanguage",
    type = "String",
    defaultValue = "\"\""
  ),
  @NiagaraProperty(
    name = "attrCellPhoneNumber",
    type = "String",
    defaultValue = "\"\""
  ),
  @NiagaraProperty(
    name = "attrPrototype",
    type = "String",
    defaultValue = "\"\""
  ),
  @NiagaraProperty(
    name = "cacheExpiration",
    type = "BRelTime",
    defaultValue = "BRelTime.make(604800000)"
  ),
  @NiagaraProperty(
    name = "connectionTimeout",
    type = "int",
    defaultValue = "15",
    facets = {
      @Facet(name = "BFacets.UNITS", value = "BUnit.getUnit(\"second\")"),
      @Facet(name = "BFacets.MIN", value = "0"),
      @Facet(name = "BFacets.MAX", value = "60")    
    }
  ),
  @NiagaraProperty(
    name = "initialContextFactory",
    type = "String",
    defaultValue = "\"com.sun.jndi.ldap.LdapCtxFactory\"",
    flags = Flags.HIDDEN
  ),
  @NiagaraProperty(
    name = "referral",
    type = "String",
    defaultValue = "\"follow\"",
    flags = Flags.HIDDEN
  )
})
/**
 * Class BLdapConfig holds the name server's required properties
 * for use by the authentication module.
 *
 */
public class BLdapConfig extends BComponent
{

    ////////////////////////////////////////////////////////////////
    // Properties
    ////////////////////////////////////////////////////////////////

  /**
   * Enables or disables connection pooling
   *
   * @return of type boolean
   */
  public boolean getEnableConnectionPooling() { return getBoolean(enableConnectionPooling); }
  public void setEnableConnectionPooling(boolean v) { setBoolean(enableConnectionPooling, v, null); }
  public static final Property enableConnectionPooling = newProperty(0, true, null);
  
  /**
   * Location of the name server (url)
   *
   * @return of type String
   */
  public String getConnectionUrl() { return getString(connectionUrl); }
  public void setConnectionUrl(String v) { setString(connectionUrl, v, null); }
  public static final Property connectionUrl = newProperty(0, "ldap://example.com", null);

  /**
   * Property indicating use of SSL
   *
   * @return of type boolean
   */
  public boolean getSSL() { return getBoolean(SSL); }
  public void setSSL(boolean v) { setBoolean(SSL, v, null); }
  public static final Property SSL = newProperty(0, false, BFacets.make("security", BBoolean.TRUE));
  
  /**
   * Get the user login attribute for name server access.
   *
   * @return of type String
   */
  public String getUserLoginAttr() { return getString(userLoginAttr); }
  
  /**
   * Set the user login attribute for name server access.
   *
   * @param v - String    
   */
  public void setUserLoginAttr(String v) { setString(userLoginAttr, v, null); }
  
  /**
   * User login attribute for name server access.
   * Optional value. can be empty by default.
   */
  public static final Property userLoginAttr = newProperty(0, "", null);

  /**
   * Get the base context property that specifies the domain
   * name from which user information should be obtained
   * for use by the name server. Optional value.
   *
   * @return of type String
   */
  public String getUserBase() { return getString(userBase); }
  
  /**
   * Set the base context property that specifies the domain
   * name from which user information should be obtained
   * for use by the name server. Optional value.
   *
   * @param v - String
   */
  public void setUserBase(String v) { setString(userBase, v, null); }
  
  /**
   * Base context property that specifies the domain
   * name from which user information should be obtained
   * for use by the name server. Optional value.
   * can be empty by default.
   */
  public static final Property userBase = newProperty(0, "", null);

  /**
   * Returns the name server attribute that contains a user's email address
   *
   * @return of type String
   */
  public String getAttrEmail() { return getString(attrEmail); }
  
  /**
   * Sets the name server attribute that contains a user's email address
   *
   * @param v - String
   */
  public void setAttrEmail(String v) { setString(attrEmail, v, null); }
  
  /**
   * Name server attribute that contains a user's email address
   * Optional value. 
   * can be empty by default.
   */
  public static final Property attrEmail = newProperty(0, "", null);

  /**
   * Returns the name server attribute that contains a user's full name
   *
   * @return of type String
   */
  public String getAttrFullName() { return getString(attrFullName); }
  
  /**
   * Sets the name server attribute that contains a user's full name
   *
   * @param v - String
   */
  public void setAttrFullName(String v) { setString(attrFullName, v, null); }
  
  /**
   * Name server attribute that contains a user's full name
   * Optional value. 
   */
  public static final Property attrFullName = newProperty(0, "", null);

  /**
   * Returns the name server attribute that contains a user's language
   *
   * @return of type String
   */
  public String getAttrLanguage() { return getString(attrLanguage); }
  
  /**
   * Sets the name server attribute that contains a user's language
   *
   * @param v - String
   */
  public void setAttrLanguage(String v) { setString(attrLanguage, v, null); }
  
  /**
   * Name server attribute that contains a user's language
   * Optional value. 
   */
  public static final Property attrLanguage = newProperty(0, "", null);

  /**
   * Returns the name server attribute that contains a user's
   * cell phone number
   *
   * @return of type String
   */
  public String getAttrCellPhoneNumber() { return getString(attrCellPhoneNumber); }
  
  /**
   * Sets the name server attribute that contains a user's
   * cell phone number
   *
   * @param v - String
   */
  public void setAttrCellPhoneNumber(String v) { setString(attrCellPhoneNumber, v, null); }
  
  /**
   * Name server attribute that contains a user's
   * cell phone number
   * Optional value. can be empty by default.
   */
  public static final Property attrCellPhoneNumber = newProperty(0, "", null);

  /**
   * Returns the name server attribute that contains the user
   * prototype to be used by the name server
   *
   * @return of type String 
   */
  public String getAttrPrototype() { return getString(attrPrototype); }
  
  /**
   * Sets the name server attribute that contains the user
   * prototype to be used by the name server
   *
   * @param v - String
   */
  public void setAttrPrototype(String v) { setString(attrPrototype, v, null); }
  
  /**
   * Name server attribute that contains the user
   * prototype to be used by the name server
   * Optional value.
   */
  public static final Property attrPrototype = newProperty(0, "", null);

  /**
   * When a user is added or updated from LDAP, the value set in the cacheExpiration property
   * will be used as a relative time to determine the expiration from the current
   * system time.
   *
   * @return of type BRelTime 
   */
  public BRelTime getCacheExpiration() { return (BRelTime)get(cacheExpiration); }
  
  /**
   * When a user is added or updated from LDAP, the value set in the cacheExpiration property
   * will be used as a relative time to determine the expiration from the current
   * system time.
   *
   * @param v - BRelTime    
   */
  public void setCacheExpiration(BRelTime v) { set(cacheExpiration, v, null); }
  
  /**
   * When a user is added or updated from LDAP, the value set in the cacheExpiration property
   * will be used as a relative time to determine the expiration from the current
   * system time.  when a zero value is set for this property no cache expiration will occur.
   */
  public static final Property cacheExpiration = newProperty(0, BRelTime.make(604800000L), null);  // 1 week

  /**
   * The connection timeout (in seconds) when attempting to establish
   * a connection to the LDAP server.  When set to zero, the network
   * connect call used may block indefinitely.
   * Range 0 to 60 (inclusive).
   *
   * @return of type int
   * @see BFacets
   */
  public int getConnectionTimeout() { return getInt(connectionTimeout); }
  
  /**
   * The connection timeout (in seconds) when attempting to establish
   * a connection to the LDAP server.  When set to zero, the network
   * connect call used may block indefinitely.
   * Range 0 to 60 (inclusive).
   *
   * @param v - int
   * @see BFacets
   */
  public void setConnectionTimeout(int v) { setInt(connectionTimeout, v, null); }
  
  /**
   * Connection timeout in seconds, with units and range facets.
   *
   * @see BFacets
   */
  public static final Property connectionTimeout = newProperty(0, 15, 
                                                               BFacets.make(
                                                               BFacets.make(BFacets.make(BFacets.UNITS, BUnit.getUnit("second")),
                                                                            BFacets.make(BFacets.MIN, 0)),
                                                               BFacets.make(BFacets.MAX, 60)));

  /**
   * Fully qualified class name for the initial context factory.
   *
   * @return of type String
   */
  public String getInitialContextFactory() { return getString(initialContextFactory); }
  public void setInitialContextFactory(String v) { setString(initialContextFactory, v, null); }
  public static final Property initialContextFactory = newProperty(Flags.HIDDEN, "com.sun.jndi.ldap.LdapCtxFactory", null);

  /**
   * How JNDI handles referrals returned by the name server.
   *
   * @return of type String
   */
  public String getReferral() { return getString(referral); }
  public void setReferral(String v) { setString(referral, v, null); }
  public static final Property referral = newProperty(Flags.HIDDEN, "follow", null);

  ////////////////////////////////////////////////////////////////
  // Methods
  ////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BLdapConfig.class);

    ////////////////////////////////////////////////////////////////
    // Authentication
    ////////////////////////////////////////////////////////////////

    
    /**
     * Authenticates the given username and password.  A BUser object
     * with roles and expiration attribute populated will be returned
     * upon successful authentication.
     */
    public BUser authenticate(String username, String password) throws LoginException
    {
      return authenticate(new BUsernameAndPassword(username, password));
    }
  
  /**
     * Authenticates the supplied BIUserCredentials information.  A BUser object
     * with roles and expiration attribute populated will be returned
     * upon successful authentication.
     */
    public BUser authenticate(BIUserCredentials credentials) throws LoginException {
      checkLicense();
  
      // userService is kept in a field because the helper methods read it, so it must be assigned
      // before any of them run.
      userService = (BUserService) Sys.getService(BUserService.TYPE);
  
      // ensure there's a class loader on this thread
      AccessController.doPrivileged((PrivilegedAction<Object>)() -> {
        Thread.currentThread().setContextClassLoader(this.getClass().getClassLoader());
        return null;
      });
  
      BUser ret;

      ////////////////////////////////////////////////////////////////
      // take any needed action based upon the supplied credentials
      ////////////////////////////////////////////////////////////////
      // retrieve the username from the credentials
      String username = credentials.getUsername();
      logger.fine(lex.getText("ldap.login.attemptingLogin",new Object[] {username, scheme.getName()}));
  
      // retrieve any previously stored user from the Niagara user database
      ret  = userService.getUser(username);
  
      ////////////////////////////////////////////////////////////////
      // establish an LDAP connection with the supplied credentials
      ////////////////////////////////////////////////////////////////
      DirContext dir = null;
      try
      {
        // initialize an LDAP connection. This will attempt to
        // authenticate with the credentials specified.
        dir = initialDirContext(credentials);
      }
      catch (CommunicationException | ServiceUnavailableException | ConfigurationException ce)
      {
        // If we couldn't connect then try to authenticate against any cached credentials.
        // If successful return local user.
        logException(lex.getText("ldap.error.unableToConnect"), ce, Level.SEVERE);
        // The cached path never updates the user from LDAP and returns the stored user as it is.
        return authCachedCredentials(credentials);
      }
      catch (Exception x)
      {
        String msg = lex.getText("ldap.error.authFailed",new Object[] {username});
        logException(msg, x, Level.SEVERE);
        throw new NiagaraFailedLoginException(username, msg);
      }
  
      ////////////////////////////////////////////////////////////////
      // Find the user in the name server for attributes, for rebind,
      // etc.
      ////////////////////////////////////////////////////////////////
  
      try
      {
        // search for the entry from the name server
        // i.e. find a SearchResult with the username specified
        // using the search result, determine whether or not this user
        // exists on the the name server.
        String name = getUserLoginAttr() + "=" + escapeFilterValue(username);
        logger.fine(lex.getText("ldap.login.searching",new Object[] {name}));
        SearchResult sr = getSearchResult(dir,name);
  
        if (sr == null)
        {
          String msg = lex.getText("ldap.error.userNotFound",new Object[] {username});
          logger.warning(msg);
          throw new NiagaraFailedLoginException(username,msg);
        }
  
        // log the search result's name.
        logger.fine(lex.getText("ldap.login.searchResults",new Object[] {sr.getName()}));
        Attributes attrs = null;
        try
        {
          name = getUserBase();
          if (name.length() > 0)
          {
            // The search returns a name relative to userBase, so userBase is appended to form the
            // full DN for rebind and getAttributes. For example "cn=bob" and "ou=people,dc=x" give
            // "cn=bob,ou=people,dc=x".
            name = sr.getName() + "," + name;
          }
          else
          {
            name = sr.getName();
          }
  
          // provision to be able to use an alternate username and password
          // this can be used in cases where a generic user is used to bind to
          // the name server environment in order to obtain specific information
          // about the user account that is currently logging in.
          rebind(dir,credentials,name);
          attrs = dir.getAttributes(name);
  
          // log the user's attributes
          if (logger.isLoggable(Level.FINER))
          {
            logger.finer(lex.getText("ldap.login.userAttributes"));
            logAttributes(attrs);
          }
        }
        catch (Exception e)
        {
          String msg = lex.getText("ldap.error.ldapsearch",new Object[] {name});
          logException(msg, e, Level.SEVERE);
          throw new NiagaraFailedLoginException(username,lex.getText(msg,new Object[] {username}));
        }
  
        // At this point we now have full user information for the user at hand.
  
        ////////////////////////////////////////////////////////////////
        // Updating/Prepare the user (prepareUser)
        ////////////////////////////////////////////////////////////////
  
        try
        {
          ret = prepareUser(credentials, ret, attrs, dir);
        }
        catch (Exception x)
        {
          String msg = lex.getText("ldap.error.attributes",new Object[] {username});
          logException(msg, x, Level.SEVERE);
          throw new NiagaraFailedLoginException(username,msg);
        }
      }
      finally
      {
        try
        {
          // dir is never null here because both catches around initialDirContext either return or
          // throw. close errors are ignored so they do not hide the login result.
          dir.close();
        }
        catch (Exception ignore) {}
      }
  
      ////////////////////////////////////////////////////////////////
      // Last stop - Can this user login?
      ////////////////////////////////////////////////////////////////
  
      if (!userService.canLogin(ret))
      {
        String msg = lex.getText("ldap.error.lockout",new Object[] {username});
        logger.severe(msg);
        throw new NiagaraFailedLoginException(username,msg);
      }
  
      logger.fine(lex.getText("ldap.login.success",new Object[] {username}));
      return ret;
    }

    // Escapes the characters that have a special meaning in an LDAP search filter value.
    private static String escapeFilterValue(String value)
    {
      // A null username passes through as null and ends up as the text "null" in the filter.
      if (value == null)
        return null;
      StringBuilder sb = new StringBuilder();
      for (char c : value.toCharArray())
      {
        // Each special character becomes a backslash and its two-digit hex code. "(x)" becomes
        // "\\28x\\29".
        switch (c)
        {
          case '\\': sb.append("\\5c"); break;
          case '*':  sb.append("\\2a"); break;
          case '(':  sb.append("\\28"); break;
          case ')':  sb.append("\\29"); break;
          case '\0': sb.append("\\00"); break;
          default:   sb.append(c);
        }
      }
      return sb.toString();
    }

    ////////////////////////////////////////////////////////////////
    // Protected / Private Methods
    ////////////////////////////////////////////////////////////////
    
    /////////////////////////////////////////
    // Initial Context Retrieval
    /////////////////////////////////////////
    
    /**
     * Using the username and password specified in the credentials supplied,
     * authenticate the user to the ldap server and return a DirContext.  If
     * the authentication fails a NamingException is thrown.
     */
    protected DirContext initialDirContext(BIUserCredentials credentials) throws Exception
    {
      // Retrieve the username and password from the supplied credentials
      String username    = credentials.getUsername();
      String password = null;
      if (credentials instanceof BUsernameAndPassword)
        password = AccessController.doPrivileged((PrivilegedAction<String>)((BUsernameAndPassword) credentials).getPassword()::getValue);
  
      // check for connection url
      String url = getConnectionUrl();
      if (url.isEmpty())
        throw new Exception("connection url is empty.");
  
      // initial system properties
      Hashtable<String, String> h = new Hashtable<>();
      h.put(Context.INITIAL_CONTEXT_FACTORY, getInitialContextFactory());
      // This is the space-separated list from getAllConnectionUrls, not the raw connectionUrl,
      // although emptiness is checked on the raw value above.
      h.put(Context.PROVIDER_URL, getAllConnectionUrls());
      username = getConnectionUser(username);  // potential for technology specific overload.
      password = getConnectionPwd(password);   // potential for technology specific overload.
  
      // Bind with the credentials when a user name is present, otherwise connect anonymously.
      if (username != null)
      {
        // A simple bind with an empty password is an unauthenticated bind.
        if ("simple".equalsIgnoreCase(getAuthMech()) && (password == null || password.isEmpty()))
          throw new Exception("password is empty.");
        logger.fine(lex.getText("ldap.login.initialBind",new Object[] {username}));
        logger.fine(lex.getText("ldap.login.authMech",new Object[] {getAuthMech()}));
        h.put(Context.SECURITY_AUTHENTICATION, getAuthMech());
        h.put(Context.SECURITY_PRINCIPAL, username);
        h.put(Context.SECURITY_CREDENTIALS, password);
      }
      else
      {
        logger.fine(lex.getText("ldap.login.anonymous"));
      }
      
      // Apply any specified connection timeout.
      String timeout = String.valueOf(getConnectionTimeout() * 1000);
      h.put("com.sun.jndi.ldap.connect.timeout", timeout);
      
      // Pooling is enabled by the provider only when requested. Because this code puts "false"
      // only when pooling is disabled, the provider default applies when it is enabled.
      if (!getEnableConnectionPooling()) {
    	  h.put("com.sun.jndi.ldap.connect.pool"						  ,"false");
      }
      
      // With SSL set, the socket factory class is named by string and is loaded by JNDI at connect
      // time.
      if (getSSL())
      {
        h.put(Context.SECURITY_PROTOCOL,          "ssl");
        h.put("java.naming.ldap.factory.socket",  "javax.baja.security.crypto.se.BajaSSLSocketFactory");
      }
      
      String s = getReferral();
      // An empty referral setting leaves the JNDI default in place.
      if (s.length() > 0)
      {
        h.put(Context.REFERRAL, s);
      }
      
      return new InitialDirContext(h);
    }
    
    // Potential to overload for Anonymous to NameServer credential substitution
    protected void rebind(DirContext dir, BICredentials credentials, String userBase) throws Exception {}

    /////////////////////////////////////////
    // Cached Credentials Authentication
    /////////////////////////////////////////
    
    /**
     * Authenticates previously cached credentials.  Where there exists a local user
     * object, and that user presents the same credentials as the previously created
     * local user object, return the local user.  Otherwise, throw a login exception.
     */
    protected BUser authCachedCredentials(BIUserCredentials credentials) throws LoginException
    {
      logger.info(lex.getText("ldap.login.authCached"));
  
      BUser auth;
  
      // retrieve the username
      String username    = credentials.getUsername();
  
  
      if (credentials instanceof BUsernameAndPassword)
      {
        String password = AccessController.doPrivileged((PrivilegedAction<String>)((BUsernameAndPassword) credentials).getPassword()::getValue);
  
        BUser user = userService.getUser(username);
  
        // The cached password is checked only for users who already exist locally, can still
        // log in, and whose authenticator is a BPasswordCache.
        if (null != user && userService.canLogin(user) && user.getAuthenticator() instanceof BPasswordCache)
        {
          // Validate the supplied credentials with the user's cached credentials
          if (((BPasswordCache) user.getAuthenticator()).validate(password))
          {
            auth = user;
  
            return auth;
  
          }
          else
          {
            logger.warning(lex.getText("ldap.warning.invalidCachedCreds"));
          }
        }
        else
        {
          logger.warning(lex.getText("ldap.warning.noCachedUser"));
        }
      }
  
      // Every path other than a validated cache match ends here, including credentials that are
      // not username and password.
      throw new NiagaraFailedLoginException(username,lex.getText("ldap.error.authFailed",new Object[] {username}));
    }
  
    /////////////////////////////////////////
    // LDAP Search Result
    /////////////////////////////////////////
    
    /**
     * Retrieve the LDAP search result for the provided user name.
     */
    protected SearchResult getSearchResult(DirContext dir, String name) throws LoginException
    {
      SearchResult sr = null;
      try
      {
        SearchControls sc = new SearchControls();
        sc.setSearchScope(SearchControls.SUBTREE_SCOPE);
        // Only the first match is requested, so if several entries share the login attribute,
        // which one is returned depends on the server.
        sc.setCountLimit(1);
        // The search is relative to userBase, and an empty base searches from the root of the
        // context named by the URL.
        NamingEnumeration<SearchResult> ne = dir.search(getUserBase(),name,sc);
        try
        {
          if (ne.hasMore())
            sr = ne.next();
        }
        finally
        {
          // The enumeration is closed even when next() throws, which releases the server-side
          // search.
          ne.close();
        }
      }
      catch (Exception x)
      {
        String msg = lex.getText("ldap.error.ldapsearch",new Object[]{name});
        logException(msg, x, Level.SEVERE);
        throw new LoginException(msg);
      }
  
      return sr;
    }
  
    /////////////////////////////////////////
    // User Preparation
    /////////////////////////////////////////
  
    /**
     * Apply the required logic to the prepared user to be returned by
     * the authentication process and return it.  This method prepares the user
     * object to be returned as the result of the authentication process.
     * it is responsible for setting any specific attributes defined in the prototype
     * specified for the user.  Includes user creation, prototype retrieval,
     * and prototype updates.
     */
    protected BUser prepareUser(BIUserCredentials credentials, BUser user, Attributes attributeSet, DirContext dir) throws NamingException
    {
      // Retrieve the username and password from the credentials
      String name    = credentials.getUsername();
      // Non-password credentials leave the password as "", which would be cached as the empty
      // string if the scheme uses BPasswordCache.
      String password = "";
      if (credentials instanceof BUsernameAndPassword)
        password = AccessController.doPrivileged((PrivilegedAction<String>)((BUsernameAndPassword) credentials).getPassword()::getValue);
  
      BUserPrototypes prototypes = userService.getUserPrototypes();
  
      // Find the alternate default prototype for a new user. If not found use the default prototype.
      BValue temp = prototypes.get(prototypes.getAlternateDefaultPrototype());
      BValue defaultPrototype;
      // The alternate default prototype is used only if its slot holds a BUser or BUserPrototype.
      // Anything else, including a missing slot, falls back to the default prototype.
      if (temp instanceof BUser || temp instanceof BUserPrototype)
      {
        defaultPrototype = (BComponent)temp;
      }
      else
      {
        defaultPrototype = userService.getUserPrototypes().getDefaultPrototype();
      }
          
      // Retrieve the prototype user account for this user using the found default prototype
      BComponent prototype = getPrototypeUserAccount(attributeSet, dir, (BComponent)defaultPrototype, name);
  
      // If the user doesn't exist in the database, add it!
      if (user == null)
        user = addUser(name, prototype);

      // Cache credentials only if BPasswordCache is used for authentication.
      if (password != null && scheme.getDefaultAuthenticator() instanceof BPasswordCache)
        user.setAuthenticator(new BPasswordCache(BPassword.make(password,BPbkdf2HmacSha256PasswordEncoder.ENCODING_TYPE)));
      else
        user.setAuthenticator(scheme.getDefaultAuthenticator());
     
      // Load user with prototype information from LDAP attributes.
      updateUserFromPrototype(user, prototype, attributeSet);
  
      return user;
    }
  
    /////////////////////////////////////////
    // Attribute Retrieval
    /////////////////////////////////////////
    
    /**
     * Retrieves the email address for the username
     */
    protected String getEmailFromLDAPAttribute(Attributes attributeSet, String name) throws NamingException
    {
      if (!getAttrEmail().isEmpty())
      {
        Attribute attr = attributeSet.get(getAttrEmail());
  
        // Only the first value of a multi-valued attribute is used.
        if (attr != null)
          return attr.get().toString();
  
        // A configured attribute that is missing from the entry is logged, and null is returned so
        // the existing value is kept.
        logger.warning(lex.getText("ldap.error.userEmailAtt",new Object[] {name,getAttrEmail()}));
      }
  
      return null;
    }
  
    /**
     * Retrieves the full user name
     */
    protected String getFullNameFromLDAPAttribute(Attributes attributeSet, String name) throws NamingException
    {
      if (!getAttrFullName().isEmpty())
      {
        Attribute attr = attributeSet.get(getAttrFullName());
  
        if (attr != null)
          return attr.get().toString();
  
        logger.warning(lex.getText("ldap.error.userNameAtt",new Object[] {name,getAttrFullName()}));
      }
  
      return null;
    }
  
    /**
     * Retrieves the language
     */
    protected String getLanguageFromLDAPAttribute(Attributes attributeSet, String name) throws NamingException
    {
      if (!getAttrLanguage().isEmpty())
      {
        Attribute attr = attributeSet.get(getAttrLanguage());
  
        if (attr != null)
          return attr.get().toString();
  
        logger.warning(lex.getText("ldap.error.userLangAtt",new Object[] {name,getAttrLanguage()}));
      }
  
      return null;
    }
  
    /**
     * Retrieves the cell phone number
     */
    protected String getCellPhoneNumberFromLDAPAttribute(Attributes attributeSet, String name) throws NamingException
    {
      if (!getAttrCellPhoneNumber().isEmpty())
      {
        Attribute attr = attributeSet.get(getAttrCellPhoneNumber());
  
        if (attr != null)
          return attr.get().toString();
  
        logger.warning(lex.getText("ldap.error.userCellAtt",new Object[] {name,getAttrCellPhoneNumber()}));
      }
  
      return null;
    }
  
    /**
     * Prototype retrieval.
     */
    protected BComponent getPrototypeUserAccount(Attributes attributeSet, DirContext dir, BComponent prototype, String name) throws NamingException
    {
      if (getAttrPrototype().length() > 0)
      {
        BComponent[] protoUsers = getProtoUsers();
        if (protoUsers != null && protoUsers.length > 0)
        {
          Attribute attr = attributeSet.get(getAttrPrototype());
          if (attr != null)
          {
            int size = attr.size();
            NameParser np = dir.getNameParser("");
            // MAX_VALUE means no value has matched yet. Any match lowers it, and the check after
            // the loop uses that to choose between the matched prototype and the default passed
            // in.
            int lowest = Integer.MAX_VALUE;
            for(int i = 0; i < size; i++)
            {
              String str = attr.get(i).toString().trim();
  
              // a value that looks like a DN is parsed to extract the prototype name
              if (str.indexOf('=') >= 0)
              {
                try
                {
                  // If parsing fails, str keeps the raw trimmed value, which is then matched as a
                  // plain prototype name.
                  str = prototypeName(np.parse(str));
                }
                catch(Exception x) {}  // fall back to the raw string
              }
  
              // Values that are empty after trimming, or whose parsed RDN value is empty, are
              // skipped.
              if (str.length() > 0)
              {
                int idx = indexOf(str,protoUsers);
                if (idx >= 0 && idx < lowest)
                  lowest = idx;
              }
            }
  
            if (lowest < Integer.MAX_VALUE)
            {
              prototype = protoUsers[lowest];
            }
            else
            {
              logger.warning(lex.getText("ldap.warning.prototypeNotFound",new Object[] {name}));
            }
          }
          else
          {
            logger.warning(lex.getText("ldap.error.missingPrototypeAtt",new Object[] {name,getAttrPrototype()}));
          }
        }
      }
      // The default prototype is returned unchanged when attrPrototype is empty, when there are no
      // prototypes, when the attribute is missing, or when no value matches.
      return prototype;
    }
  
    // Returns a list containing all the prototype user accounts
    protected BComponent[] getProtoUsers()
    {
      BUserPrototypes userPrototypes = userService.getUserPrototypes();
      return userPrototypes.getPrototypes();
    }
  
    // Returns the name of a specific prototype
    protected String prototypeName(Name name)
    {
      // LDAP names index their components from the right, so the suffix at size()-1 is the
      // leftmost RDN. For example "cn=Admins,ou=Groups,dc=x" gives "cn=Admins", and the line below
      // then returns "Admins".
      name = name.getSuffix(name.size() - 1);
      String s = name.toString();
      // Takes everything after the first '=', so a leftmost RDN like "cn=a=b" yields "a=b".
      return s.substring(s.indexOf('=') + 1);
    }
  
    // Find the index of a particular prototype user specified by name
    protected int indexOf(String name, BComponent[] prototypes)
    {
      // Prototype slot names are stored escaped, so the LDAP value is escaped the same way before
      // it is compared with getName().
      name = SlotPath.escape(name);
      int i = prototypes.length;
      // Scans from the end, but the caller keeps the lowest index over all attribute values. The
      // order of prototypes in the user service therefore sets precedence when a user matches
      // several.
      while(--i >= 0)
      {
        if (prototypes[i].getName().equals(name)) return i;
      }
      return -1;
    }
  
    // Adds a new user to the user service, created as a copy of a legacy BUser prototype or as a new BUser.
    protected BUser addUser(String username, BComponent prototype)
    {
      // Retrieve the prototype name
      String prototypeName = prototype.getName();
      logger.fine(lex.getText("ldap.login.userAdd",new Object[] {username,prototypeName}));

      // New prototypes are  a prototype, not a user. Convert to a BUser.
      // For definitions of a BUser See interface BIUser.
      BUser user;
      if (prototype instanceof BUser)
        user = (BUser)prototype.newCopy(true);
      else
        user = new BUser();
      // The user service slot name is the escaped username, which is the same form SlotPath.escape
      // produces for prototype lookups.
      userService.add(EscUtil.slot.escape(username), user);
      
      return user;
    }
  
    // Loads others settings in user from a prototype user object.
    protected void updateUserFromPrototype(BUser user, BComponent prot, Attributes attrs) throws NamingException
    {
      if (prot instanceof BUser)
  	    updateUserFromLegacyPrototype(user, (BUser) prot, attrs);
      else if (prot instanceof BUserPrototype)
  	  {
  	    // For definitions of a BUserPrototype See class BUserPrototype.
        // If the user's prototype differs from the discovered one copy over fields that reference
        // settings in the prototype. If they are the same don't copy these fields. We want to preserve
        // the user's settings.
  	    BUserPrototype prototype = (BUserPrototype) prot;
  	    String userName = user.getName();
        Map<String, BValue> values = new HashMap<>();    
        String email  = getEmailFromLDAPAttribute(attrs, userName);
        String name	  = getFullNameFromLDAPAttribute(attrs, userName);
        String language = getLanguageFromLDAPAttribute(attrs, userName);
        String cell = getCellPhoneNumberFromLDAPAttribute(attrs, userName);
        // Only attributes that are configured and present on the entry are put in the map.
        // Settings for absent ones are left to the prototype update.
        if (email != null)
        {
          values.put("email", (BValue) BString.make(email));
        }
        if (name != null)
        {
          values.put("fullName", (BValue) BString.make(name));
        }
        if (language != null)
        {
          values.put("language", (BValue) BString.make(language));
        }
        if (cell != null)
        {
          values.put("cellPhoneNumber", (BValue) BString.make(cell));
        }
        
        // Manage the expiration option and default to the cache setting.
        BAbsTime expirationTime = (BAbsTime)prototype.getExpiration().getValue();
        BRelTime rt = getCacheExpiration();
        // A zero or negative cacheExpiration leaves the prototype's expiration as it is. Otherwise
        // the earlier of now plus cacheExpiration and the prototype expiration wins. With one week
        // and a null prototype expiration the user expires a week from now; if the prototype
        // expires in two days, those two days are kept.
        if (rt.getMillis() > 0)
        {
          BAbsTime tmp = Clock.time().add(rt);
          if (expirationTime.isNull() || tmp.isBefore(expirationTime))
          {
            expirationTime = tmp;
          }
        }
        values.put("expiration", (BValue) expirationTime);
      
        // Set prototype and authentication scheme name.
        values.put("prototypeName", (BValue) BString.make(prototype.getName()));
        values.put("authenticationSchemeName", (BValue) BString.make(scheme.getName()));
        
        // Update and ensure the values override the user settings if the prototype has changed.
        if (!prototype.getName().equals(user.getPrototypeName()))
        {
          prototype.updateUserFromPrototype(user, values, true);
        }
        else
        {
          prototype.updateUserFromPrototype(user, values);
        }
        // These flags are set after the update so that the scheme and prototype names written
        // above become read-only for the user.
        user.setFlags(BUser.authenticationSchemeName, user.getFlags(BUser.authenticationSchemeName) | Flags.READONLY);
        user.setFlags(BUser.prototypeName, user.getFlags(BUser.prototypeName) | Flags.READONLY);
  	  }
  	  else
        {
          // Only BUser, a legacy prototype, and BUserPrototype are handled. Any other default or
          // matched prototype type fails the login, because prepareUser's caller turns this into a
          // login failure.
          throw new IllegalArgumentException("BUser or BUserPrototype required for prototype.");
        }
    }
  
    // Loads others settings in user from a legacy prototype user object.
    protected void updateUserFromLegacyPrototype(BUser user, BUser prototype, Attributes attrs) throws NamingException
    {
      // Copy over properties from the prototype
      user.setEnabled(prototype.getEnabled());
      user.setRoles(prototype.getRoles());
      user.setPrototypeName(prototype.getName());
    
      String userName = user.getName();
      String email  = getEmailFromLDAPAttribute(attrs, userName);
      String name	  = getFullNameFromLDAPAttribute(attrs, userName);
      String language = getLanguageFromLDAPAttribute(attrs, userName);
      String cell = getCellPhoneNumberFromLDAPAttribute(attrs, userName);
      if (email != null)
        user.setEmail(email);
      if (name != null)
        user.setFullName(name);
      if (language != null)
        user.setLanguage(language);
      if (cell != null)
        user.setCellPhoneNumber(cell);
    
      BAbsTime expirationTime = prototype.getExpiration();
      BRelTime rt = getCacheExpiration();
      // The same rule applies as for BUserPrototype: a positive cacheExpiration caps the
      // expiration at now plus that time, and a null prototype expiration is replaced by it.
      if (rt.getMillis() > 0)
      {
        BAbsTime tmp = Clock.time().add(rt);
        if (expirationTime.isNull() || tmp.isBefore(expirationTime))
        {
          expirationTime = tmp;
        }
      }
      user.setExpiration(expirationTime);
      user.setPrototypeName(prototype.getName());
      user.setAuthenticationSchemeName(scheme.getName());
    }

    ////////////////////////////////////////////////////////////////
    // Common Methods
    ////////////////////////////////////////////////////////////////
    
    /**
     * Provide a default means to define the authentication mechanism
     * to be used.
     */
    protected String getAuthMech()
    {
      // The value is returned as the SECURITY_AUTHENTICATION mechanism. The empty-password check
      // in initialDirContext applies only when it is "simple".
      return "simple";
    }
    
    /**
     * Provide a default means to allow a different user name to be used
     * for binding.  This is typically used when any credentials being used
     * can be thrown away after authentication takes place.
     */
    protected String getConnectionUser(String user)
    {
      return user;
    }
    
    /**
     * Provide a default means to allow a different password to be used
     * for binding.  This is typically used in conjunction with getConnectionUser.
     */
    protected String getConnectionPwd(String password)
    {
      return password;
    }
    
    /**
     * Set the scheme to be used by this authentication service.
     * 
     * @param scheme scheme to be used
     */
    public void setScheme(BAuthenticationScheme scheme)
    {
      // The scheme must be set before authenticate is called, because its name and default
      // authenticator are read throughout the login.
      this.scheme = scheme;
    }
  
    /*
     * no-op by default so license checking can be added to derived classes
     */
    public void checkLicense() throws LicenseException {}

    /**
     * For each connection URL, perform a DNS lookup and get the IP addresses. If there
     * are multiple IPs (e.g. Active Directory), build up a list of URLs so that the LDAP
     * logic can attempt to connect to each successively until one can be successfully
     * connected to.
     */
    public String getAllConnectionUrls() 
    {
      String origConnectionUrl = getConnectionUrl();
      try
      {
        URI connectionUri = new URI(origConnectionUrl);
        
        // lookup DNS.
        String host = connectionUri.getHost();
        // A host with several A records, which is common for directory domain controllers, gives
        // one URL per address. If the URL has no host, or the lookup fails, the catch below falls
        // back to the configured URL unchanged.
        InetAddress[] addrs = InetAddress.getAllByName(host);
        
        // build the list of connection URLs from the resolved hosts.
        StringBuilder builder = new StringBuilder();
        for(InetAddress addr: addrs)
        {
          // JNDI reads a space-separated PROVIDER_URL as a list and tries each URL in order until
          // one connects, so the separator must be a single space.
          if (builder.length() > 0)
          {
            builder.append(" ");
          }
          String url = origConnectionUrl.replace(host, addr.getCanonicalHostName());
          builder.append(url);
        }
        
        String url = builder.toString();
        logger.fine(lex.getText("ldap.login.connectionUrlResolve",new Object[]{origConnectionUrl, url}));
        return url;
      }
      catch (Exception e)
      {
        logException(lex.getText("ldap.login.connectionUrlResolveFailed",new Object[]{origConnectionUrl}), e, Level.FINE);
        // On any failure the single configured URL is used, so a DNS problem never stops the bind
        // from being attempted.
        return origConnectionUrl;
      }
    }

    /**
     * Log everything we know about attributes
     */
    protected static void logAttributes(Attributes attrs)
    {
      try
      {
        // The attribute dump goes to standard output, not the logger, and any error while listing
        // is ignored.
        System.out.println("\n*************************************");
        NamingEnumeration<? extends Attribute> e = attrs.getAll();
        try
        {
          while(e.hasMore())
          {
            Attribute attr = (Attribute)e.next();
            String id = attr.getID();
            int len = attr.size();
            for(int i = 0; i < len; i++)
            {
              System.out.println(id + ": " + attr.get(i));
            }
          }
        }
        finally
        {
          e.close();
        }
        System.out.println("*************************************\n");
      }
      catch(Exception x)
      {
  
      }
    }

    // Logs only the message and the exception's toString at the given level; the stack trace goes
    // to standard error, and only when FINER is enabled for the "ldap" logger.
    public static void logException(String message, Exception e, Level level)
    {
      logger.log(level, message + ": " + e);
      if (logger.isLoggable(Level.FINER))
      {
        e.printStackTrace();
      }
    }

    ////////////////////////////////////////////////////////////////
    // Attributes
    ////////////////////////////////////////////////////////////////

  protected static final Lexicon lex     = Lexicon.make("ldap");

    protected BUserService                       userService     = null;
    private   BAuthenticationScheme              scheme          = null;
  protected static Logger logger  = Logger.getLogger("ldap");
}

/*
 * Keeps one cached connection to the daemon on this host, built from the daemon's properties file
 * and the encrypted credentials in the daemonspawn option, and hands it to callers.
 * getLocalSession creates the session lazily under MONITOR. It then pushes the resulting ports,
 * access level and permission flags to the station's platform service. If the session's CSRF token
 * or key is missing, it asks the daemon to initialize them. resetLocalSession and the
 * connection-error listener drop the cached session so the next call rebuilds it, and
 * localDaemonIsAvailable probes that session over HTTP.
 */
package com.tridium.platform.daemon;

import com.tridium.authn.SimpleAuthenticationClient;
import com.tridium.nre.security.Aes256PasswordManager;
import com.tridium.nre.security.ISecurityInfoProvider;
import com.tridium.nre.security.NiagaraBasicPermission;
import com.tridium.nre.security.SecurityInitializer;
import com.tridium.platform.BSystemPlatformService;
import com.tridium.platform.daemon.message.InitializeSessionMessage;
import com.tridium.sys.Nre;
import com.tridium.sys.module.ModuleManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.AccessController;
import java.security.Permission;
import java.security.PrivilegedAction;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.baja.naming.BIpHost;
import javax.baja.net.HttpConnection;
import javax.baja.nre.util.TextUtil;
import javax.baja.security.BPassword;
import javax.baja.security.BUsernameAndPassword;
import javax.baja.security.PasswordEncodingContext;
import javax.baja.sys.Sys;

/**
 * LocalSessionUtil
 * <p>
 * Utility class that manages a local Session to this instance's Daemon.
 *
 */
public class LocalSessionUtil
{

  ////////////////////////////////////////////////////////////////
  // Public
  ////////////////////////////////////////////////////////////////

  /**
   * Get local session to daemon.
   */
  public static BDaemonSession getLocalSession()
  {
    // These locals collect what the finally block publishes. They keep these "no daemon" values
    // unless a connection succeeds and reads the host properties.
    boolean createdSession = false;
    int localPort = -1;
    int localSslPort = -1;
    boolean allowStationRestart = false;
    boolean allowBrandChange = false;
    boolean isLicenseReadonly = false;
    BDaemonAccessLevel accessLevel = BDaemonAccessLevel.none;
    // This is double-checked locking. The volatile field is read once so a cached session skips
    // MONITOR entirely, and it is read again inside the lock so two racing threads build only one
    // session.
    BDaemonSession localCopyLocalDaemonSession = localDaemonSession;
    try
    {
      if (localCopyLocalDaemonSession == null)
      {
        synchronized (MONITOR)
        {
          localCopyLocalDaemonSession = localDaemonSession;
          if (localCopyLocalDaemonSession == null)
          {
            BDaemonSession localDaemonSessionWorking = null;
            try
            {
              // read Daemon properties
              Properties daemonProps;
              try
              {
                // getProperties checks the PLAT_GET_PROPS permission first. A missing file gives
                // empty Properties, so the defaults below apply.
                daemonProps = AccessController.doPrivileged((PrivilegedExceptionAction<Properties>)LocalSessionUtil::getProperties);
              }
              catch (PrivilegedActionException e)
              {
                // getProperties can only throw IOException as a checked exception, so this cast
                // holds. The outer catch logs it and leaves no session.
                throw (IOException)e.getException();
              }

              // The defaults 3011 and 5011 apply when the file or key is absent. A non-numeric
              // value throws NumberFormatException, which the outer catch logs as a failure to get
              // the local instance.
              localPort = Integer.parseInt(daemonProps.getProperty("port", "3011"));
              localSslPort = Integer.parseInt(daemonProps.getProperty("sslPort", "5011"));
              String name = "platform";
              // For example, port 3012 gives the name "platform:3012", while the default port
              // keeps the plain "platform".
              if (localPort != 3011)
                name += (":" + localPort);
              BIpHost host;
              try
              {
                // The system property niagara.ipv6Enabled chooses between the IPv6 and IPv4
                // loopback address.
                host = AccessController.doPrivileged((PrivilegedExceptionAction<BIpHost>)() ->
                  Boolean.getBoolean("niagara.ipv6Enabled") ? new BIpHost("::1") : new BIpHost("127.0.0.1"));
              }
              catch (PrivilegedActionException e)
              {
                throw e.getException();
              }
              localDaemonSessionWorking = new BDaemonSession(name, host, localPort);
              // This is set as soon as the object exists, so the finally block publishes to the
              // platform service even when a later step fails and resets the values to -1 and
              // none.
              createdSession = true;

              // Get auth username and password to use
              String daemonUser = Nre.args.getOption("daemonspawn", null);
              // Without an option value there are no credentials. The half-built session is
              // discarded, and every published value falls back to unavailable.
              if (daemonUser == null)
              {
                // The warning is logged only inside a running station, and at most once per JVM.
                // warnedOnce is set before logging, is never cleared, and is touched only while
                // MONITOR is held.
                if ((Sys.getStation() != null) && (!warnedOnce))
                {
                  warnedOnce = true;
                  // This separates an option given with no value from an option that is absent
                  // altogether.
                  if (Nre.args.hasOption("daemonspawn"))
                    log.warning("No credentials available for local platform daemon session");
                  else
                    log.warning("Local daemon session not available, station not started by niagarad");
                }
                localPort = -1;
                localSslPort = -1;
                allowStationRestart = false;
                allowBrandChange = false;
                isLicenseReadonly = false;
                accessLevel = BDaemonAccessLevel.none;
                if (localDaemonSessionWorking != null)
                {
                  localDaemonSessionWorking.sessionCSRFToken = null;
                  localDaemonSessionWorking.sessionKey = null;
                  localDaemonSessionWorking = null;
                }
              }
              else
              {
                try
                {
                  BUsernameAndPassword credentials = parseUsername(daemonUser);
                  // set credentials before the authentication client
                  localDaemonSessionWorking.setCredentials(credentials, true);
                  // The authentication client is built from the same parsed credentials given to
                  // setCredentials.
                  localDaemonSessionWorking.setAuthenticationClient(new SimpleAuthenticationClient(credentials));

                  try
                  {
                    // connect must succeed before the host properties below are read. Any failure
                    // drops to the catch, which discards the session.
                    localDaemonSessionWorking.connect();
                    allowStationRestart = localDaemonSessionWorking.getHostProperties().getAllowStationRestart();
                    allowBrandChange = localDaemonSessionWorking.getHostProperties().getAllowBrandChange();
                    isLicenseReadonly = localDaemonSessionWorking.getHostProperties().getIsLicenseReadonly();
                    accessLevel = localDaemonSessionWorking.getHostProperties().getAccessLevel();
                    // When the daemon reports SSL disabled, the SSL port is published as -1 even
                    // if the properties file named one.
                    if (!localDaemonSessionWorking.getHostProperties().getSslSettings().getSslEnabled())
                    {
                      localSslPort = -1;
                    }
                    // Registering the listener lets a later connection error clear this cached
                    // session.
                    localDaemonSessionWorking.addListener(LOCAL_LISTENER);
                  }
                  catch (Exception e)
                  {
                    // Clearing the token and key and dropping the reference leaves the cache null,
                    // so the next call retries from scratch.
                    localPort = -1;
                    localSslPort = -1;
                    allowStationRestart = false;
                    allowBrandChange = false;
                    isLicenseReadonly = false;
                    accessLevel = BDaemonAccessLevel.none;
                    if (localDaemonSessionWorking != null)
                    {
                      localDaemonSessionWorking.sessionCSRFToken = null;
                      localDaemonSessionWorking.sessionKey = null;
                      localDaemonSessionWorking = null;
                    }
                    log.log(Level.SEVERE, "Error connecting to local session", e);
                  }
                }
                catch (Exception e)
                {
                  // This catch handles failures in parseUsername or in applying the credentials,
                  // such as a malformed or undecryptable option value.
                  localPort = -1;
                  localSslPort = -1;
                  allowStationRestart = false;
                  allowBrandChange = false;
                  isLicenseReadonly = false;
                  accessLevel = BDaemonAccessLevel.none;
                  if (localDaemonSessionWorking != null)
                  {
                    localDaemonSessionWorking.sessionCSRFToken = null;
                    localDaemonSessionWorking.sessionKey = null;
                    localDaemonSessionWorking = null;
                  }
                  log.log(Level.SEVERE, "Error setting daemon credentials", e);
                }
              }
            }
            catch (Exception e)
            {
              localPort = -1;
              localSslPort = -1;
              allowStationRestart = false;
              allowBrandChange = false;
              isLicenseReadonly = false;
              accessLevel = BDaemonAccessLevel.none;
              if (localDaemonSessionWorking != null)
              {
                localDaemonSessionWorking.sessionCSRFToken = null;
                localDaemonSessionWorking.sessionKey = null;
                localDaemonSessionWorking = null;
              }
              log.log(Level.SEVERE, "Error getting local instance", e);
            }
            localCopyLocalDaemonSession = localDaemonSessionWorking;
            // A failed attempt stores null here, so nothing negative is cached and every later
            // call tries to connect again.
            localDaemonSession = localDaemonSessionWorking;
          }
        }
      }

    }
    finally
    {
      // update port number of the platform service
      if (createdSession)  // we created a new session
      {
        // Values are pushed only when a station is running and has the platform service. Outside a
        // station, nothing is published.
        final BSystemPlatformService sys = (Sys.getStation() == null) ? null : (BSystemPlatformService)Sys.getService(BSystemPlatformService.TYPE);
        if (sys != null)
        {
          sys.setLocalDaemonPort(localPort);
          sys.setLocalDaemonSslPort(localSslPort);
          sys.setLocalDaemonAccess(accessLevel);
          sys.setAllowStationRestart(allowStationRestart);
          sys.setAllowBrandChange(allowBrandChange);
          sys.setIsLicenseReadonly(isLicenseReadonly);
        }
      }
      // initialize if needed
      localCopyLocalDaemonSession = localDaemonSession;
      // This check runs on every call, not just when the session is created. A cached session
      // whose token or key is still null gets another initialization attempt, and the check
      // repeats inside MONITOR.
      if ((localCopyLocalDaemonSession != null) && ((localCopyLocalDaemonSession.sessionCSRFToken == null) || (localCopyLocalDaemonSession.sessionKey == null)))
      {
        // send initial message to Daemon to initialize the session attributes
        synchronized (MONITOR)
        {
          localCopyLocalDaemonSession = localDaemonSession;
          if ((localCopyLocalDaemonSession != null) && ((localCopyLocalDaemonSession.sessionCSRFToken == null) || (localCopyLocalDaemonSession.sessionKey == null)))
          {
            log.fine("Initializing daemon session attributes for local session...");
            try
            {
              // A failure here is only logged. The session is still returned, and later calls
              // retry the initialization.
              localCopyLocalDaemonSession.sendMessage(new InitializeSessionMessage());
            }
            catch (Exception e)
            {
              log.log(Level.SEVERE, "Failed to initialized local session ", e);
            }
          }
        }
      }

    }
    // The result is null when no daemon session could be established, so callers must check for
    // it.
    return localCopyLocalDaemonSession;
  }

  private static BUsernameAndPassword parseUsername(String daemonUser)
    throws Exception
  {
    // The option value must hold at least two ':'-separated fields, which are passed to decrypt
    // with the security provider's key ring. Fewer fields throw, and the caller logs that as a
    // credential error.
    String[] daemonUserFields = TextUtil.split(daemonUser, ':');
    final ISecurityInfoProvider provider = AccessController.doPrivileged((PrivilegedAction<ISecurityInfoProvider>)() -> SecurityInitializer.getInstance().getSecurityInfoProvider());
    String daemonUserPassClearText =
      Aes256PasswordManager.getManager(provider.getKeyRing()).decrypt(daemonUserFields[0], daemonUserFields[1]);
    // The decrypted text is split on '-': the first field is the user name and the second is the
    // password.
    String[] userFields = TextUtil.split(daemonUserPassClearText, '-');
    // try-with-resources closes the keyring encoding context once the BPassword has been made.
    try (PasswordEncodingContext context = PasswordEncodingContext.makeKeyring())
    {
      return new BUsernameAndPassword(userFields[0], BPassword.make(userFields[1], context));
    }
  }

  /**
   * reset local daemon session
   */
  public static void resetLocalSession()
  {
    // MONITOR is held across both the clear and the rebuild, so no other thread sees the gap
    // between them. The lock is reentrant, so the nested lock in getLocalSession does not
    // deadlock.
    synchronized (MONITOR)
    {
      // clear the CSRF token and key of any existing session
      if (localDaemonSession != null)
      {
        localDaemonSession.sessionCSRFToken = null;
        localDaemonSession.sessionKey = null;
        localDaemonSession = null;
      }
      // ensures we have connected session
      getLocalSession();
    }  
  }

  /**
   * Read Daemon Properties
   */
  private static Properties getProperties()
    throws IOException
  {
    try
    {
      // The permission is checked against the callers before the privileged block, so this class's
      // own privileges cannot stand in for an unauthorized caller.
      Permission getPropsPermission = new NiagaraBasicPermission("PLAT_GET_PROPS");
      SecurityManager sm = System.getSecurityManager();
      if (sm != null) sm.checkPermission(getPropsPermission);
      return AccessController.doPrivileged(new GetPropertiesPrivilegedAction());
    }
    catch (PrivilegedActionException e)
    {
      throw (IOException)e.getException();
    }
  }

  private static class GetPropertiesPrivilegedAction
    implements PrivilegedExceptionAction<Properties>
  {
    @Override
    public Properties run()
      throws IOException
    {
      // read from the Daemon's properties file
      Properties props = new Properties();
      // The file is read from <niagara user home>/daemon/daemon.properties.
      File propsFile = new File(Sys.getNiagaraUserHome() + File.separator + "daemon" + File.separator +  "daemon.properties");
      // A missing file is not an error; the caller gets an empty Properties and uses its defaults.
      if (propsFile.exists())
      {
        try (FileInputStream fis = new FileInputStream(propsFile))
        {
          props.load(fis);
        }
      }
      return props;
    }
  }

  /**
   * determine if server daemon is running and available
   * NOTE: this is only intended for checking a daemon on the same VM instance
   */
  public static boolean localDaemonIsAvailable()
  {
    boolean result = false;
    try
    {
      // This may create and connect the cached session as a side effect.
      final BDaemonSession session = getLocalSession();
      if (session == null) return false;
      try
      {
        result = AccessController.doPrivileged((PrivilegedExceptionAction<Boolean>)() ->
        {
          // The probe makes a plain http request for /check on the cached session's host and port.
          HttpURLConnection conn = (HttpURLConnection)new URL("http", session.getHost().getHostname(), session.getPort(), "/check").openConnection();
          // The User-Agent is "Niagara/" followed by the vendor version of the module that
          // contains HttpConnection.
          final String s = "Niagara/" + (AccessController.doPrivileged((PrivilegedAction<ModuleManager>)() -> Nre.getModuleManager())).getModuleForClass(HttpConnection.class).getVendorVersion();
          conn.setRequestProperty("User-Agent", s);
          conn.setRequestProperty("Connection", "close");
          final int responseCode = conn.getResponseCode();
          conn.disconnect();
          // Any status below 500, including 4xx responses, counts as available; only 5xx counts as
          // not available.
          return responseCode < 500;
        });
      }
      catch (PrivilegedActionException pae)
      {
        throw pae.getException();
      }
    }
    catch (ConnectException ex)
    {
      // if we can't connect, daemon must not be available
    }
    catch (Exception e)
    {
      log.log(Level.SEVERE, "error checking for running daemon", e);
    }
    return result;
  }

  /**
   * This lock guards localDaemonSession and warnedOnce for every method here, including the
   * listener.
   */
  public static final Object MONITOR = "monitor";
  /**
   * The field is volatile so the unlocked fast-path reads in getLocalSession see a fully published
   * session.
   */
  private static volatile BDaemonSession localDaemonSession;

  public static Logger log = Logger.getLogger("platform");

  private static boolean warnedOnce = false;

  private static DaemonSessionListener LOCAL_LISTENER = new DaemonSessionListener()
  {
    public void sessionConnected(BDaemonSession session)
    {
    }
    
    public void sessionDisconnected(BDaemonSession session)
    {
    }
    
    public void sessionConnectionError(BDaemonSession session, Throwable cause)
    {
      synchronized (MONITOR)
      {
        // Only an error on the currently cached session clears it; errors reported for older,
        // discarded sessions are ignored.
        if (session == localDaemonSession)
        {
          // only null the local daemon session if we had a connection error on the local session
          if (localDaemonSession != null)
          {
            localDaemonSession.sessionCSRFToken = null;
            localDaemonSession.sessionKey = null;
            localDaemonSession = null;  // will try to reset it again next time getLocalSession is called
          }
        }
      }
    }
  };

}

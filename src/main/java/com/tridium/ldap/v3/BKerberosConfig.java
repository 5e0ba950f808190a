/*
 * Binds this LDAP configuration to the directory over Kerberos. initialDirContext chooses a
 * Subject according to the credential type: a JAAS login with the user's name and password, the
 * station's own subject, or a subject built from a delegated GSS credential. It then runs
 * LdapKerberosAuthAction as that subject. The station subject is cached in the subject and
 * subjectExpiration fields, which getStationSubject fills and which expiry or any property change
 * clears. Keytab files are re-encrypted in place at start, on keytab property change and before
 * each station login, and decrypted to a "_plain" sibling only for the length of a login. Static
 * RPC methods read and write krb5.conf after checking operator permissions on a Kerberos
 * authentication scheme.
 */
package com.tridium.ldap.v3;

import com.sun.security.jgss.GSSUtil;
import com.tridium.authn.BAuthenticationService;
import com.tridium.fox.kerberos.KerberosCallbackHandler;
import com.tridium.fox.kerberos.KerberosConfig;
import com.tridium.ldap.BLdapConfig;
import com.tridium.nre.security.SecurityInitializer;
import com.tridium.nre.security.io.AESStreamEncryption;
import com.tridium.nre.security.io.KeyRingDecryptingInputStream;
import com.tridium.nre.security.io.KeyRingEncryptingInputStream;

import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.InetAddress;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.logging.Level;

import javax.baja.authn.BAuthenticationScheme;
import javax.baja.file.BFileSpace;
import javax.baja.file.BFileSystem;
import javax.baja.file.BIDirectory;
import javax.baja.file.BIFile;
import javax.baja.file.BajaFileUtil;
import javax.baja.file.FilePath;
import javax.baja.license.Feature;
import javax.baja.license.FeatureNotLicensedException;
import javax.baja.license.LicenseException;
import javax.baja.naming.BOrd;
import javax.baja.naming.BOrdList;
import javax.baja.naming.UnresolvedException;
import javax.baja.nre.annotations.Facet;
import javax.baja.nre.annotations.NiagaraAction;
import javax.baja.nre.annotations.NiagaraProperties;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.nre.util.FileUtil;
import javax.baja.rpc.NiagaraRpc;
import javax.baja.rpc.Transport;
import javax.baja.rpc.TransportType;
import javax.baja.security.AuthenticationException;
import javax.baja.security.BIUserCredentials;
import javax.baja.security.BPassword;
import javax.baja.security.BUsernameAndPassword;
import javax.baja.security.BUsernameCredential;
import javax.baja.security.PermissionException;
import javax.baja.security.kerberos.BKerberosCredentials;
import javax.baja.sys.Action;
import javax.baja.sys.BFacets;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.user.BUser;
import javax.naming.directory.DirContext;
import javax.security.auth.Subject;
import javax.security.auth.kerberos.KerberosKey;
import javax.security.auth.kerberos.KerberosTicket;
import javax.security.auth.kerberos.KeyTab;
import javax.security.auth.login.Configuration;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;

import org.ietf.jgss.GSSCredential;

/**
 * LDAP config that binds to the directory using Kerberos, either with user
 * credentials or with a station subject obtained from a keytab or password.
 */
@NiagaraType
@NiagaraProperties
(
  {
  // The station name and password feed the station login in getStationSubject. When the keytab
  // file reference resolves to a local path, keytab login is chosen over password-only login.
  @NiagaraProperty(
    name = "realm",
    type = "String",
    defaultValue = "\"EXAMPLE.COM\""),
  @NiagaraProperty(
    name = "keyDistributionCenter",
    type = "String",
    defaultValue = "\"kdc.example.com\""),
  @NiagaraProperty(
    name = "stationKerberosName",
    type = "String",
    defaultValue = "\"station name\""),
  @NiagaraProperty(
    name = "stationKerberosPassword",
    type = "BPassword",
    defaultValue = "BPassword.DEFAULT"),
  @NiagaraProperty(
    name = "keyTabFile",
    type = "BKeytabFile",
    defaultValue = "new BKeytabFile()",
    facets = {
        @Facet(name = "BFacets.FIELD_EDITOR", value = "\"ldap:KeytabFE\""),
        @Facet(name = "BFacets.UX_FIELD_EDITOR", value = "\"ldap:KeytabEditor\"")
      }
    )
  }
)
@NiagaraAction (
    name = "getKeytabsAction",
    returnType = "baja:OrdList",
    flags = 4
  )
public class BKerberosConfig extends BLdapConfig
{

  // Cached station Subject, whose KeyTab credential has been replaced by extracted keys; null
  // means nothing is cached. Only the keytab path fills it, and changed() clears it on any
  // property change.
  Subject subject = null;
  // Time after which the cached subject is discarded. It is set 30 s before the end of a Kerberos
  // ticket found in the login subject. Null means no expiry is known, so a cached subject stays
  // until it is cleared another way.
  Date subjectExpiration = null;
  
  public String getRealm() { return getString(realm); }
  public void setRealm(String v) { setString(realm, v, null); }
  
  public String getKeyDistributionCenter() { return getString(keyDistributionCenter); }
  public void setKeyDistributionCenter(String v) { setString(keyDistributionCenter, v, null); }
  
  public String getStationKerberosName() { return getString(stationKerberosName); }
  public void setStationKerberosName(String v) { setString(stationKerberosName, v, null); }
  
  public BPassword getStationKerberosPassword() { return (BPassword) get(stationKerberosPassword); }
  public void setStationKerberosPassword(BPassword v) { set(stationKerberosPassword, v, null); }
  
  public BKeytabFile getKeyTabFile() { return (BKeytabFile) get(keyTabFile); }
  public void setKeyTabFile(BKeytabFile v) { set(keyTabFile, v, null); }
  
  // The framework dispatches this invocation to doGetKeytabsAction.
  public BOrdList getKeytabsAction() { return (BOrdList) invoke(getKeytabsAction, null, null); }
  public BOrdList doGetKeytabsAction() {
    // Runs privileged because it lists files. The result feeds a keytab chooser: an empty entry
    // first, then one ord per candidate file.
    return AccessController.doPrivileged(new PrivilegedAction<BOrdList>()
    {
      public BOrdList run()
      {
        BOrd ldapOrd = BOrd.make("file:^^ldap");
        BIFile[] keytabs = null;
        try
        {
          // If the ord does not resolve, or does not resolve to a directory, the exception is
          // swallowed and keytabs stays null.
          BIDirectory ldap = (BIDirectory) ldapOrd.get(BKerberosConfig.this);
          keytabs = ldap.listFiles();
        }
        catch (UnresolvedException | ClassCastException e)
        {
        }
        if (keytabs == null)
        {
          // A missing directory therefore yields a list holding only the empty entry.
          keytabs = new BIFile[0];
        }
        BOrdList fileOrds = BOrdList.NULL;
        // Include an empty (invalid) destination at the beginning
        fileOrds = BOrdList.add(fileOrds, BOrd.NULL);
        for (BIFile f : keytabs)
        {
          // Subdirectories and krb5.conf, which is the Kerberos configuration rather than a
          // keytab, are left out. Every other file is offered, whatever its name.
          if (!f.isDirectory() && !f.getFileName().equals("krb5.conf"))
          {
            BOrd ord = BOrd.make("file:^^ldap/" + f.getFileName());
            fileOrds = BOrdList.add(fileOrds, ord);
          }
        }
        return fileOrds;
      }
    });
  }
  
  // Writes a decrypted copy of f beside it, at the same path plus "_plain", overwriting any
  // earlier copy. For example, ldap/station.keytab becomes ldap/station.keytab_plain.
  // getStationSubject points the keytab login at that copy and deletes it afterwards.
  static void decryptFile(File f) throws IOException
  {
    try (FileInputStream fileInRaw = new FileInputStream(f);
        KeyRingDecryptingInputStream fileIn = new KeyRingDecryptingInputStream(fileInRaw,
            SecurityInitializer.getInstance().getSecurityInfoProvider()))
    {
      File decrypt = new File(f.getPath() + "_plain");
      try (FileOutputStream fileOutRaw = new FileOutputStream(decrypt);
          BufferedOutputStream fileOut = new BufferedOutputStream(fileOutRaw))
      {
        FileUtil.pipe(fileIn, fileOut);
      }
    }
  }
  
  // this is the main method to do implementation-specific binding
  @Override
  public DirContext initialDirContext(BIUserCredentials credentials) throws Exception
  {
    // Uses the Feature that checkLicense caches, so checkLicense must have run before any bind. It
    // throws FeatureNotLicensedException when the ldapv3 feature lacks a true "kerberos"
    // attribute.
    requireKerberosFeature();
    final Subject subject;
    
    // Three credential kinds are accepted. Any other kind fails below with unsupportedCred.
    if (credentials instanceof BUsernameAndPassword)
    {
      final BUsernameAndPassword upCreds = (BUsernameAndPassword) credentials;
      logger.fine(lex.getText("ldap.kerberos.usernamePasswordCreds", new Object[] { upCreds.getUsername() }));
      
      // Configure for the user
      final Configuration kerberosConfig = new KerberosConfig(upCreds.getUsername());
      LoginContext lc;
      try
      {
        // Performs a JAAS login as the user, with a KerberosConfig built for that username; the
        // password reaches the login module through the callback handler. Any failure, including a
        // wrong password, is logged and rethrown as a generic "Invalid Credentials".
        lc = AccessController.doPrivileged((PrivilegedExceptionAction<LoginContext>) () -> {
          LoginContext temp = null;
          temp = new LoginContext(
              "com.tridium.ldap.v3.auth.BKerberosAuthenticator",
              null,
              new KerberosCallbackHandler(upCreds.getUsername(),
                  AccessController.doPrivileged((PrivilegedAction<String>) upCreds.getPassword()::getValue)),
              kerberosConfig);
          temp.login();
          return temp;
        });
      }
      catch (Exception e)
      {
        logException(lex.getText("ldap.error.couldNotAcquireCreds"), e, Level.SEVERE);
        throw new AuthenticationException("Invalid Credentials");
      }
      subject = lc.getSubject();
    }
    else if (credentials instanceof BUsernameCredential)
    {
      // we have some sort of kerberos auth
      if (getKeytabLocation() == null)
      {
        // A login carrying only a username binds with the station's own subject, and this path
        // requires a keytab. A station configured with a password only is rejected here.
        throw new AuthenticationException("Cannot login with browser token without keytab.");
      }
      
      // populate the ticket cache
      try
      {
        // A failure in this login is swallowed, so the bind goes on whether or not it succeeded.
        LoginContext wbLc = new LoginContext("com.tridium.workbench.auth.WbAuthenticationClient",
            null,
            null,
            new KerberosConfig(true, true));
        wbLc.login();
      }
      catch (Exception e)
      {
      }
      
      logger.fine(lex.getText("ldap.kerberos.kerberosCreds", new Object[] { credentials.getUsername() }));
      // Now go get a subject from our configured keytab
      subject = getStationSubject();
    }
    else if (credentials instanceof BKerberosCredentials)
    {
      // populate the ticket cache
      try
      {
        LoginContext wbLc = new LoginContext("com.tridium.workbench.auth.WbAuthenticationClient",
            null,
            null,
            new KerberosConfig(true, true));
        // As in the branch above, errors here are ignored.
        wbLc.login();
      }
      catch (Exception e)
      {
      }
      
      logger.fine(lex.getText("ldap.kerberos.kerberosCreds", new Object[] { credentials.getUsername() }));
      // There is a way to get a subject directly from kerberos credentials
      GSSCredential gssCred = ((BKerberosCredentials) credentials).getCredential();
      // Wraps the delegated GSS credential and its name in a Subject, so the bind runs as the
      // client principal rather than as the station.
      subject = GSSUtil.createSubject(gssCred.getName(), gssCred);
    }
    else
    {
      // Cannot bind
      throw new AuthenticationException(lex.getText("ldap.error.unsupportedCred"));
    }
    
    logger.fine(lex.getText("ldap.kerberos.bind"));
    try
    {
      return AccessController.doPrivileged((PrivilegedExceptionAction<DirContext>) () -> {
        // Subject.doAs makes the chosen subject's credentials visible to the code
        // LdapKerberosAuthAction runs. doPrivileged around it supplies the permissions that doAs
        // needs.
        return (DirContext)Subject.doAs(subject, new LdapKerberosAuthAction(this));
      });
    }
    catch (PrivilegedActionException e)
    {
      // Two wrappings are peeled off: doPrivileged wraps the exception thrown by doAs, which in
      // turn wraps the action's own exception. The innermost exception is rethrown so callers see
      // the real bind failure; any other shape is rethrown unchanged.
      if (e.getCause() instanceof PrivilegedActionException && e.getCause().getCause() instanceof Exception)
      {
        throw (Exception)(e.getCause().getCause());
      }
      throw e;
    }
  }
  
  // Synchronized so that concurrent binds share one cache and do not create or delete the same
  // "_plain" file at the same time. The steps run in order: re-encrypt the keytab, drop an expired
  // cache, return the cached subject if there is one, otherwise log in, build the subject, and
  // delete the plaintext copy. Returns null when the login fails or no credentials are found.
  synchronized Subject getStationSubject()
  {
    final String keytabLocation = getKeytabLocation();
    
    if (keytabLocation != null)
    {
      logger.fine(lex.getText("ldap.kerberos.keytabSuccess"));
      AccessController.doPrivileged(new PrivilegedAction<Object>()
      {
        @Override
        public Object run()
        {
          try
          {
            // ensureEncrypted returns false when it has just encrypted a plaintext file, which
            // means the keytab was replaced. The cached subject is then dropped, as it is on any
            // error.
            if (!BKerberosConfig.ensureEncrypted(new File(keytabLocation)))
            {
              subject = null;
              subjectExpiration = null;
            }
          }
          catch (Exception e)
          {
            logException(lex.getText("ldap.error.keytabEncrypt"), e, Level.SEVERE);
            subject = null;
            subjectExpiration = null;
          }
          return null;
        }
      });
    }
    
    // For example, with a ticket ending at 1,000,000 ms, the cache is abandoned once the clock
    // passes 970,000 ms.
    if (subjectExpiration != null && subjectExpiration.before(new Date()))
    {
      logger.fine(lex.getText("ldap.kerberos.cachedSubjectExpired"));
      subject = null;
      subjectExpiration = null;
    }
    
    // The field is read into a local variable so that the value returned is the one that was
    // checked.
    Subject sub = subject;
    
    if (sub != null)
    {
      logger.fine(lex.getText("ldap.kerberos.cachedSubject"));
      return sub;
    }
    
    final String principal = getStationKerberosName();
    
    Configuration kerberosConfig;
    if (keytabLocation != null)
    {
      logger.fine(lex.getText("ldap.kerberos.keytabSubject"));
      // The login reads the "_plain" copy, which is written just below, before the login runs. A
      // decryption error is only logged.
      kerberosConfig = new KerberosKeytabConfig(principal, keytabLocation + "_plain");
      AccessController.doPrivileged(new PrivilegedAction<Object>()
      {
        @Override
        public Object run()
        {
          try
          {
            logger.fine(lex.getText("ldap.kerberos.keytabDecrypt"));
            BKerberosConfig.decryptFile(new File(keytabLocation));
          }
          catch (IOException e)
          {
            logException(lex.getText("ldap.error.keytabDecrypt"), e, Level.SEVERE);
          }
          return null;
        }
      });
    }
    else
    {
      logger.fine(lex.getText("ldap.kerberos.passwordSubject"));
      // Without a keytab, the station principal authenticates with the station password supplied
      // through the callback handler.
      kerberosConfig = new KerberosConfig(principal);
      ((KerberosConfig) kerberosConfig).setIsInitiator(false);
    }
    
    // Both configurations use the same entry name and callback handler. A LoginException is
    // logged, and a null LoginContext is returned.
    LoginContext lc = AccessController.doPrivileged((PrivilegedAction<LoginContext>) () -> {
      try
      {
        LoginContext temp = new LoginContext(
            "com.tridium.ldap.auth.KerberosLoginModule",
            null,
            new KerberosCallbackHandler(
                principal,
                AccessController.doPrivileged((PrivilegedAction<String>) getStationKerberosPassword()::getValue)),
            kerberosConfig);
        temp.login();
        return temp;
      }
      catch (LoginException e)
      {
        logException(lex.getText("ldap.error.subjectError"), e, Level.SEVERE);
      }
      return null;
    });
    
    if (lc != null)
    {
      final Subject temp = lc.getSubject();
      // Subjects logged in with the password are never cached, and the cache is cleared, so each
      // call logs in again.
      if (keytabLocation == null)
      {
        subject = null;
        subjectExpiration = null;
        return temp;
      }
      
      // Replaces the KeyTab credential with the KerberosKey entries it holds for its principal and
      // keeps all other private credentials. The keys are read here, before the plaintext copy is
      // deleted at the end of this method, so the cached subject holds key material rather than a
      // KeyTab pointing at a removed file.
      sub = AccessController.doPrivileged((PrivilegedAction<Subject>) () -> {
        Set<Object> newCreds = new HashSet<Object>();
        
        for (Object credential : temp.getPrivateCredentials())
        {
          if (credential instanceof KeyTab)
          {
            logger.fine(lex.getText("ldap.kerberos.obtainedKeytab"));
            KerberosKey[] keys = ((KeyTab) credential).getKeys(((KeyTab) credential).getPrincipal());
            Collections.addAll(newCreds, keys);
            
            // Per-key details are only gathered when FINE logging is enabled.
            if (logger.isLoggable(Level.FINE))
            {
              for (KerberosKey key : keys)
              {
                logger.fine(lex.getText("ldap.kerberos.foundKey",
                    new Object[] {
                            key.getPrincipal().getName()
          }));
                if (logger.isLoggable(Level.FINE))
                {
                  System.out.println(lex.getText("ldap.kerberos.keyAlg", new Object[] { key.getAlgorithm() }));
                  System.out.println(lex.getText("ldap.kerberos.keyType", new Object[] { key.getKeyType() }));
                  System.out.println(lex.getText("ldap.kerberos.kvno", new Object[] { key.getVersionNumber() }));
                }
              }
            }
          }
          else
          {
            logger.fine(lex.getText("ldap.kerberos.foundCreds", new Object[] { credential.getClass() }));
            if (credential instanceof KerberosTicket)
            {
              Date expiration = ((KerberosTicket) credential).getEndTime();
              // If several tickets are present, the last one iterated sets the expiry.
              subjectExpiration = new Date(expiration.getTime() - 30000L);
            }
            newCreds.add(credential);
          }
        }
        
        // With no credentials at all, the cache is cleared and null is returned after a warning.
        if (!newCreds.isEmpty())
        {
          logger.fine(lex.getText("ldap.kerberos.creatingSubject"));
          subject = new Subject(temp.isReadOnly(), temp.getPrincipals(), temp.getPublicCredentials(), newCreds);
        }
        else
        {
          logger.warning(lex.getText("ldap.warning.noKeys"));
          subject = null;
          subjectExpiration = null;
          return null;
        }
        
        return subject;
      });
    }
    else
    {
      subject = null;
      subjectExpiration = null;
    }
    
    // Runs whenever a keytab location exists, whether or not the login succeeded, so the decrypted
    // copy does not remain on disk.
    if (keytabLocation != null)
    {
      AccessController.doPrivileged(new PrivilegedAction<Object>()
      {
        @Override
        public Object run()
        {
          new File(keytabLocation + "_plain").delete();
          return null;
        }
      });
    }
    
    // Null when the login failed or produced no credentials.
    return sub;
  }
  
  private String getKeytabLocation()
  {
    // Resolves the keytab ord to a local filesystem path. It returns null when the ord is unset or
    // when resolution fails; a failure is logged as severe.
    BOrd keytabOrd = getKeyTabFile().getKeyTabLocation();
    if (keytabOrd == BOrd.NULL || keytabOrd.isNull()) return null;
    return AccessController.doPrivileged(new PrivilegedAction<String>()
    {
      @Override
      public String run()
      {
        try
        {
          logger.fine(lex.getText("ldap.kerberos.gettingKeytab", new Object[] { keytabOrd }));
          return BFileSystem.INSTANCE.pathToLocalFile(keytabOrd.resolve().getFilePath()).getPath();
        }
        catch (Exception e)
        {
          logException(lex.getText("ldap.error.couldNotGetKeytab"), e, Level.SEVERE);
          return null;
        }
      }
    });
  }
  
  // Only Kerberos credentials can be accepted from the cache. The named user must exist locally,
  // not be expired and be enabled. Every other credential type fails with authFailed.
  @Override
  protected BUser authCachedCredentials(BIUserCredentials credentials) throws LoginException
  {
    logger.fine(lex.getText("ldap.login.authCached"));
    if (credentials instanceof BKerberosCredentials)
    {
      String username = credentials.getUsername();
      BUser user = userService.getUser(username);
      if (user == null || user.isExpired() || !user.getEnabled())
      {
        logger.warning(lex.getText("ldap.warning.noCachedUser"));
        throw new AuthenticationException(lex.getText("ldap.error.authFailed",
            new Object[] {
                username
        }));
      }
      return user;
    }
    else
    {
      logger.fine(lex.getText("ldap.error.cannotAuthCached"));
      throw new AuthenticationException(lex.getText("ldap.error.authFailed",
          new Object[] {
              credentials.getUsername()
      }));
    }
  }
  
  private void requireKerberosFeature() throws LicenseException
  {
    if (!ldapv3Feature.getb("kerberos", false))
    {
      throw new FeatureNotLicensedException(lex.getText("ldap.kerberos.notLicensed"));
    }
  }
  
  // Filled lazily by checkLicense and read by requireKerberosFeature.
  private Feature ldapv3Feature = null;
  
  @Override
  public void checkLicense() throws LicenseException
  {
    // The feature is looked up once; later calls only recheck it.
    if (ldapv3Feature == null)
    {
      ldapv3Feature = Sys.getLicenseManager().getFeature("tridium", "ldapv3");
    }
    ldapv3Feature.check();
  }
  
  // Any property change drops the cached station subject, so the next bind logs in again with the
  // new settings.
  @Override
  public void changed(Property property, Context context)
  {
    subject = null;
    subjectExpiration = null;
    // A newly chosen keytab is encrypted in place at once. Failures, whether in resolving the path
    // or in encrypting, leave the file as it is.
    if (property.equals(keyTabFile))
    {
      final BOrd keytabOrd = getKeyTabFile().getKeyTabLocation();
      
      // This check also covers a null ord, which getKeytabLocation does not test for.
      if (keytabOrd == null || keytabOrd.isNull()) return; // nothing to do
      
      final String keytabLocation = AccessController.doPrivileged((PrivilegedAction<String>) new PrivilegedAction<String>()
      {
        public String run()
        {
          String path = null;
          try
          {
            path = BFileSystem.INSTANCE.pathToLocalFile(keytabOrd.resolve().getFilePath()).getPath();
          }
          catch (Exception e)
          {
            return null;
          }
          return path;
        }
      });
      
      if (keytabLocation != null)
      {
        AccessController.doPrivileged(new PrivilegedAction<Object>()
        {
          @Override
          public Object run()
          {
            try
            {
              BKerberosConfig.ensureEncrypted(new File(keytabLocation));
            }
            catch (Exception e)
            {
              // ignored, the keytab is left as it is
            }
            return null;
          }
        });
      }
    }
  }
  
  // When the component starts, every keytab already in the station's ldap directory is encrypted.
  @Override
  public void started()
  {
    encryptKeytabs();
  }
  
  private static void encryptKeytabs()
  {
    // Skips subdirectories and krb5.conf, the same filter doGetKeytabsAction uses. Each file is
    // handled separately, so a failure on one does not stop the others.
    File ldap = new File(Sys.getProtectedStationHome(), "ldap");
    if (!ldap.isDirectory()) return;
    File[] keytabs = ldap.listFiles();
    if (keytabs != null)
    {
      for (final File f : keytabs)
      {
        if (!f.isDirectory() && !f.getName().equals("krb5.conf"))
        {
          AccessController.doPrivileged(new PrivilegedAction<Object>()
          {
            @Override
            public Object run()
            {
              try
              {
                ensureEncrypted(f);
              }
              catch (Exception e)
              {
                // ignored, the keytab is left as it is
              }
              return null;
            }
          });
        }
      }
    }
  }
  
  // Returns true if f was already encrypted and is left untouched. Returns false after rewriting f
  // as its encrypted form. AESStreamEncryption.ifEncrypted returns null for an already encrypted
  // stream; otherwise it returns the encrypting stream built by the lambda.
  private static boolean ensureEncrypted(File f) throws IOException
  {
    try (FileInputStream fileInRaw = new FileInputStream(f))
    {
      InputStream encryptedInput = AESStreamEncryption.ifEncrypted(fileInRaw,
        null,
        contents -> new KeyRingEncryptingInputStream(((InputStream)contents), SecurityInitializer.getInstance().getSecurityInfoProvider()));
      
      if(encryptedInput == null)
      {
        return true; // already encrypted, no need to encrypt
      }
      
      // The whole encrypted result is buffered in memory before f is opened for writing. Opening a
      // FileOutputStream truncates f, which is still being read.
      ByteArrayOutputStream encryptedBytes = new ByteArrayOutputStream();
      FileUtil.pipe(encryptedInput, encryptedBytes);
      try(InputStream in = new ByteArrayInputStream(encryptedBytes.toByteArray());
          FileOutputStream fileOutRaw = new FileOutputStream(f);
          BufferedOutputStream out = new BufferedOutputStream(fileOutRaw))
      {
          FileUtil.pipe(in, out);
      }
      
    }
    return false;
  }

  // Expands the KDC setting into a space-separated list of the canonical host names of every
  // address of the host, keeping the port. For example, "kdc:88" resolving to two addresses gives
  // "a:88 b:88". On any failure, such as an unknown host, the setting is returned unchanged.
  public String getAllKdcHosts()
  {
    String origHost = getKeyDistributionCenter();
    try
    {
    String host = origHost;
    String port = null;
    if (host.contains(":"))
    {
      // The first part is taken as the host and the second as the port.
      String[] hostPort = host.split(":");
      host = hostPort[0];
      port = hostPort[1];
    }
    InetAddress[] addrs = InetAddress.getAllByName(host);
    
    StringBuilder builder = new StringBuilder();
    for (InetAddress addr : addrs)
    {
      if (builder.length() > 0) builder.append(" ");
      builder.append(addr.getCanonicalHostName());
      if (port != null) builder.append(":" + port);
    }
    
    host = builder.toString();
    
    logger.fine(lex.getText("ldap.kerberos.kdcResolve", new Object[] { origHost, host }));
    return host;
    } catch (Exception e)
    {
      logException(lex.getText("ldap.kerberos.kdcResolveFailed", new Object[] { origHost }), e, Level.FINE);
      return origHost;
    }
  }

  // Inside a station, the caller needs operator read permission on at least one Kerberos
  // authentication scheme; otherwise PermissionException is thrown. Outside a station the file is
  // read from the security directory with no such check.
  @NiagaraRpc(permissions="unrestricted", transports=@Transport(type=TransportType.box))
  public static String readKrb5Conf(Context cx) throws Exception
  {
    final FilePath path;
    if (Sys.isStation())
    {
      path = new FilePath("^^ldap/krb5.conf");
      BAuthenticationService service = (BAuthenticationService) Sys.getService(BAuthenticationService.TYPE);
      java.util.List<BAuthenticationScheme> schemes = service.getSupportedSchemes();
      boolean canRead = false;
      for (BAuthenticationScheme scheme : schemes)
      {
        if (scheme instanceof BKerberosAuthenticationScheme)
        {
          if (scheme.getPermissions(cx).hasOperatorRead())
          {
            canRead = true;
            break;
          }
        }
      }
      
      if (!canRead)
      {
        throw new PermissionException("Cannot read krb5.conf");
      }
    }
    else
    {
      path = new FilePath("!security/krb5.conf");
    }
    
    final BFileSpace fs = (BFileSpace) BOrd.make("file:").get();
    final BIFile file = fs.findFile(path);
    // A missing file is reported as an empty string rather than an error.
    if (file == null) return "";
    return AccessController.doPrivileged((PrivilegedExceptionAction<String>) () -> {
      try (ByteArrayOutputStream out = new ByteArrayOutputStream())
      {
        try (InputStream in = file.getInputStream())
        {
          BajaFileUtil.pipe(in, out);
          String results = out.toString();
          // Platform line separators become "\n", and writeKrb5Conf reverses this. Both methods
          // use the platform default charset.
          return results.replace(System.lineSeparator(), "\n");
        }
      }
    });
  }

  // Mirrors readKrb5Conf but requires operator write permission. makeFile creates the file when it
  // is absent, and writing replaces the existing contents.
  @NiagaraRpc(permissions="unrestricted", transports=@Transport(type=TransportType.box))
  public static void writeKrb5Conf(final String contents, Context cx) throws Exception
  {
    final FilePath path;
    if (Sys.isStation())
    {
      path = new FilePath("^^ldap/krb5.conf");
      BAuthenticationService service = (BAuthenticationService) Sys.getService(BAuthenticationService.TYPE);
      java.util.List<BAuthenticationScheme> schemes = service.getSupportedSchemes();
      boolean canWrite = false;
      for (BAuthenticationScheme scheme : schemes)
      {
        if (scheme instanceof BKerberosAuthenticationScheme)
        {
          if (scheme.getPermissions(cx).hasOperatorWrite())
          {
            canWrite = true;
            break;
          }
        }
      }
      
      if (!canWrite)
      {
        throw new PermissionException("Cannot write krb5.conf");
      }
    }
    else
    {
      path = new FilePath("!security/krb5.conf");
    }

    final BFileSpace fs = (BFileSpace) BOrd.make("file:").get();
    AccessController.doPrivileged((PrivilegedExceptionAction<Void>) () -> {
      BIFile file = fs.makeFile(path);
      
      try (BufferedWriter out = new BufferedWriter(new OutputStreamWriter(file.getOutputStream())))
      {
        out.write(contents.replace("\n", System.lineSeparator()));
      }
      return null;
    });
  }

  // Sets the JVM-wide java.security.krb5.conf system property to the local path of the file, so
  // Kerberos code in this process uses that configuration. If the ord does not resolve, the
  // property is left as it was and a message is logged at FINE.
  public static void setKrb5ConfLocation()
  {
    final BOrd location;
    if (Sys.isStation())
    {
      location = BOrd.make("file:^^ldap/krb5.conf");
    }
    else
    {
      location = BOrd.make("file:!security/krb5.conf");
    }
    
    try
    {
      BIFile file = (BIFile) location.get();
      String path = BFileSystem.INSTANCE.pathToLocalFile(file.getFilePath()).getPath();
      System.setProperty("java.security.krb5.conf", path);
      logger.fine(lex.getText("ldap.kerberos.foundKrb5Conf", new Object[] { location }));
    }
    catch (UnresolvedException ignored)
    {
      logger.fine(lex.getText("ldap.kerberos.krb5ConNotFound", new Object[] { location }));
    }
  }
  
  // Defaults match the values declared in the annotations above.
  public static final Property realm = newProperty(0, "EXAMPLE.COM", null);
  public static final Property keyDistributionCenter = newProperty(0, "kdc.example.com", null);
  public static final Property stationKerberosName = newProperty(0, "station name", null);
  public static final Property stationKerberosPassword = newProperty(0, BPassword.DEFAULT, null);
  // The facets select the field editors named in the annotation.
  public static final Property keyTabFile = newProperty(0, new BKeytabFile(), BFacets.make(BFacets.make("fieldEditor", "ldap:KeytabFE"), BFacets.make("uxFieldEditor","ldap:KeytabEditor")));
  public static final Action getKeytabsAction = newAction(4, null);
  
  // type
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BKerberosConfig.class);

}

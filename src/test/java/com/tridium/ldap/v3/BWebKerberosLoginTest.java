package com.tridium.ldap.v3;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.lang.reflect.Proxy;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.security.PrivilegedExceptionAction;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import javax.baja.naming.BOrd;
import javax.baja.security.BIUserCredentials;
import javax.baja.sys.BComponent;
import javax.baja.sys.Sys;
import javax.baja.user.BUser;
import javax.baja.user.BUserService;
import javax.security.auth.Subject;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.Configuration;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;
import javax.servlet.http.HttpServletRequest;

import org.apache.kerby.kerberos.kerb.server.SimpleKdcServer;
import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSManager;
import org.ietf.jgss.Oid;
import org.junit.jupiter.api.Test;

import com.tridium.authn.BAuthenticationService;
import com.tridium.authn.NiagaraFailedLoginException;
import com.tridium.fox.kerberos.KerberosCallbackHandler;

/**
 * Kerberos single sign-on from a browser against a test KDC on localhost: the browser's SPNEGO token,
 * made from the user's ticket, comes in the Authorization header; the scheme's login module accepts it
 * through the web handler with the station's key tab and finds the ticket's user among the station's
 * users (refused when another scheme owns it), then stops at the refused licence.
 */
class BWebKerberosLoginTest
{
  @Test
  void negotiateTokenFromTheUsersTicketNamesTheStationUser() throws Exception
  {
    Map<String, String> saved = new HashMap<>();
    for (String p : PROPS) saved.put(p, System.getProperty(p));
    File work = Files.createTempDirectory("kerbsso").toFile();
    File keytab = new File(Sys.getProtectedStationHome(), "ldap/kerbsso-station.keytab");
    keytab.getParentFile().mkdirs();
    int port;
    try (ServerSocket s = new ServerSocket(0)) { port = s.getLocalPort(); }
    SimpleKdcServer kdc = new SimpleKdcServer();
    kdc.setWorkDir(work);
    kdc.setKdcRealm(REALM);
    kdc.setKdcHost("localhost");
    kdc.setKdcTcpPort(port);
    kdc.setAllowUdp(false);
    kdc.init();
    kdc.start();

    BComponent services = Sys.getStation().getServices();
    BUserService users = (BUserService)Sys.findService(BUserService.TYPE).orElse(null);
    BUserService addedUsers = null;
    if (users == null) services.add("KerbSsoUserService", users = addedUsers = new BUserService());
    BAuthenticationService authn = (BAuthenticationService)Sys.findService(BAuthenticationService.TYPE).orElse(null);
    BAuthenticationService addedAuthn = null;
    if (authn == null) services.add("KerbSsoAuthenticationService", authn = addedAuthn = new BAuthenticationService());
    BKerberosAuthenticationScheme scheme = new BKerberosAuthenticationScheme();
    try
    {
      kdc.createPrincipal("kerbalice", "alicepw");
      kdc.createPrincipal("HTTP/localhost");
      kdc.exportPrincipal("HTTP/localhost", keytab);

      // the station: a Kerberos scheme with its realm, KDC, principal and key tab, krb5.conf under
      // ldap in the station home, and the user alice (first owned by another scheme)
      authn.getAuthenticationSchemes().add("KerbSsoScheme", scheme);
      BKerberosConfig config = scheme.getConfig();
      config.setRealm(REALM);
      config.setKeyDistributionCenter("localhost:" + port);
      config.setStationKerberosName("HTTP/localhost");
      BKeytabFile kt = new BKeytabFile();
      kt.setKeyTabLocation(BOrd.make("file:^^ldap/kerbsso-station.keytab"));
      config.setKeyTabFile(kt);
      BKerberosConfig.writeKrb5Conf("[libdefaults]\n default_realm = " + REALM + "\n udp_preference_limit = 1\n"
        + "[realms]\n " + REALM + " = {\n  kdc = localhost:" + port + "\n }\n", null);
      BKerberosConfig.setKrb5ConfLocation();
      BUser alice = new BUser();
      alice.setAuthenticationSchemeName("OtherScheme");
      users.add("kerbalice", alice);

      // The browser: alice's ticket. The JDK reads krb5.conf and the realm and KDC properties only
      // when it (re)loads its Kerberos configuration, and splits the KDC property at ':' (no port):
      // the login reloads it while those properties are clear, so that the KDC's port comes from
      // krb5.conf.
      System.clearProperty("java.security.krb5.realm");
      System.clearProperty("java.security.krb5.kdc");
      LoginContext browser = new LoginContext("browser", null, new KerberosCallbackHandler("kerbalice", "alicepw"), BROWSER);
      browser.login();

      // the station: the web handler takes the Negotiate header, the scheme's login module accepts
      // the token as the station's key tab principal and looks the ticket's user up: a user of
      // another scheme is refused by name, one of this scheme goes on to the licence, which refuses
      BIUserCredentials[] accepted = new BIUserCredentials[1];
      assertThrows(NiagaraFailedLoginException.class, () -> login(scheme, negotiate(browser.getSubject()), accepted));
      alice.setAuthenticationSchemeName("KerbSsoScheme");
      LoginException refused = assertThrows(LoginException.class, () -> login(scheme, negotiate(browser.getSubject()), accepted));
      assertTrue(refused.getMessage().contains("FeatureNotLicensedException"), refused.getMessage());
      assertEquals("kerbalice", accepted[0].getUsername());
    }
    finally
    {
      if (users.get("kerbalice") != null) users.remove("kerbalice");
      if (scheme.getParent() != null) authn.getAuthenticationSchemes().remove(scheme);
      if (addedUsers != null) services.remove(addedUsers);
      if (addedAuthn != null) services.remove(addedAuthn);
      kdc.stop();
      keytab.delete();
      new File(keytab.getParentFile(), "krb5.conf").delete();
      for (File f : work.listFiles()) f.delete();
      work.delete();
      for (String p : PROPS)
      {
        if (saved.get(p) == null) System.clearProperty(p);
        else System.setProperty(p, saved.get(p));
      }
    }
  }

  /** The browser's SPNEGO header for the station, made from its user's ticket. */
  private static String negotiate(Subject user) throws Exception
  {
    byte[] token = Subject.doAs(user, (PrivilegedExceptionAction<byte[]>)() ->
    {
      GSSManager manager = GSSManager.getInstance();
      GSSContext context = manager.createContext(manager.createName("HTTP/localhost@" + REALM, null),
        new Oid("1.3.6.1.5.5.2"), null, GSSContext.DEFAULT_LIFETIME);
      return context.initSecContext(new byte[0], 0, 0);
    });
    return "Negotiate " + Base64.getEncoder().encodeToString(token);
  }

  /** The station's login of a request with the header: its web handler under the scheme's login module. */
  private static void login(BKerberosAuthenticationScheme scheme, String header, BIUserCredentials[] accepted) throws Exception
  {
    BWebKerberosCallbackHandler web = new BWebKerberosCallbackHandler();
    assertEquals(0, web.handleRequest(request(header), null));
    CallbackHandler handler = callbacks ->
    {
      web.handle(callbacks);
      accepted[0] = ((KerberosCallback)callbacks[0]).getCredentials();
    };
    new LoginContext("kerberos", null, handler, scheme.getLoginConfiguration()).login();
  }

  /** A request with no form fields and the given Authorization header. */
  private static HttpServletRequest request(String authorization)
  {
    return (HttpServletRequest)Proxy.newProxyInstance(BWebKerberosLoginTest.class.getClassLoader(),
      new Class<?>[] { HttpServletRequest.class },
      (proxy, method, args) -> method.getName().equals("getHeader") && "Authorization".equals(args[0]) ? authorization : null);
  }

  /** The browser's Kerberos login of its user, told to reload the Kerberos configuration first. */
  private static final Configuration BROWSER = new Configuration()
  {
    public AppConfigurationEntry[] getAppConfigurationEntry(String name)
    {
      return new AppConfigurationEntry[] { new AppConfigurationEntry("com.sun.security.auth.module.Krb5LoginModule",
        AppConfigurationEntry.LoginModuleControlFlag.REQUIRED, Map.of("refreshKrb5Config", "true", "principal", "kerbalice")) };
    }
  };

  private static final String REALM = "KERBSSO.LOCAL";
  private static final String[] PROPS = { "java.security.krb5.conf", "java.security.krb5.realm", "java.security.krb5.kdc",
    "javax.security.auth.useSubjectCredsOnly" };
}

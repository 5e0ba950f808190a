/*
 * Logs a directory user in through the LDAP scheme's login configuration, against an in-memory
 * UnboundID directory on loopback. setUp starts the directory with one person, then adds a user
 * service holding the scheme, whose V2 type config points at the directory's port with a manager
 * bind. The login helper answers name and password callbacks and runs a LoginContext on the
 * scheme's configuration; tearDown removes the service and stops the server. Tests check that a
 * good login puts a matching user into the service, and that a wrong password, an unknown user or
 * an unlicensed V3 config fail.
 */
package com.tridium.ldap;

import static org.junit.jupiter.api.Assertions.*;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import java.net.InetAddress;
import javax.baja.security.BPassword;
import javax.baja.security.BPasswordCache;
import javax.baja.sys.BString;
import javax.baja.sys.Sys;
import javax.baja.user.BUser;
import javax.baja.user.BUserService;
import javax.baja.util.BTypeSpec;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Directory login through the LDAP scheme's login configuration against an in-process directory on localhost. */
class BLdapAuthenticationSchemeTest
{
  /**
   * Rebuilt before each test and released in tearDown.
   */
  InMemoryDirectoryServer ds;
  BUserService users;
  BLdapAuthenticationScheme scheme;

  @BeforeEach
  void setUp() throws Exception
  {
    InMemoryDirectoryServerConfig cfg = new InMemoryDirectoryServerConfig("dc=example,dc=com");
    // The manager bind used later as the config's connection user and password.
    cfg.addAdditionalBindCredentials("cn=manager", "managerpw");
    // Port 0 lets the system choose a free port, read back with getListenPort for the connection
    // URL.
    cfg.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getLoopbackAddress(), 0, null));
    // A null schema turns off the directory's schema checks for the entries added below.
    cfg.setSchema(null);
    ds = new InMemoryDirectoryServer(cfg);
    // Parent entries are added before their children: the domain, then the people unit, then the
    // user.
    ds.add("dn: dc=example,dc=com", "objectClass: top", "objectClass: domain", "dc: example");
    ds.add("dn: ou=people,dc=example,dc=com", "objectClass: top", "objectClass: organizationalUnit", "ou: people");
    ds.add("dn: uid=ldapTestAlice,ou=people,dc=example,dc=com", "objectClass: inetOrgPerson", "uid: ldapTestAlice",
      "cn: Alice A", "sn: A", "mail: alice@localhost", "userPassword: secret");
    ds.startListening();

    users = new BUserService();
    Sys.getStation().getServices().add("LdapTestUserService", users);
    scheme = new BLdapAuthenticationScheme();
    users.add("LdapTestScheme", scheme);
    BLdapTypeConfig tc = scheme.getConfig();
    tc.setTypeSpec(BTypeSpec.make("ldap:LdapV2Config"));
    // The URL needs the chosen port, so the listener is set up before the config is filled in.
    tc.add("connectionUrl", BString.make("ldap://localhost:" + ds.getListenPort()));
    tc.add("userBase", BString.make("ou=people,dc=example,dc=com"));
    tc.add("userLoginAttr", BString.make("uid"));
    tc.add("attrEmail", BString.make("mail"));
    tc.add("connectionUser", BString.make("cn=manager"));
    tc.add("connectionPwd", BPassword.make("managerpw"));
  }

  @AfterEach
  void tearDown()
  {
    Sys.getStation().getServices().remove("LdapTestUserService");
    ds.shutDown(true);
  }

  LoginContext login(String user, String pass) throws LoginException
  {
    // Each callback gets only the name or the password it asks for; any other kind is left
    // unanswered.
    CallbackHandler h = callbacks -> {
      for (Callback c : callbacks)
      {
        if (c instanceof NameCallback) ((NameCallback)c).setName(user);
        if (c instanceof PasswordCallback) ((PasswordCallback)c).setPassword(pass.toCharArray());
      }
    };
    // The scheme's own configuration supplies the login modules for the "ldap" entry name.
    LoginContext lc = new LoginContext("ldap", null, h, scheme.getLoginConfiguration());
    lc.login();
    return lc;
  }

  @Test
  void directoryUserLogsInAndIsMadeFromPrototype() throws Exception
  {
    LoginContext lc = login("ldapTestAlice", "secret");
    // The subject's user is the very object the service now holds, so the login added it there.
    // Its email comes from the mail attribute, its scheme name is the scheme's slot name, and its
    // authenticator checks the directory password.
    BUser user = lc.getSubject().getPrincipals(BUser.class).iterator().next();
    assertSame(user, users.getUser("ldapTestAlice"));
    assertEquals("alice@localhost", user.getEmail());
    assertEquals("LdapTestScheme", user.getAuthenticationSchemeName());
    assertTrue(((BPasswordCache)user.getAuthenticator()).validate("secret"));

    assertThrows(LoginException.class, () -> login("ldapTestAlice", "wrong"));
    assertThrows(LoginException.class, () -> login("ldapTestNobody", "secret"));
  }

  @Test
  void v3ConfigIsRefusedWithoutLicence()
  {
    scheme.getConfig().setTypeSpec(BTypeSpec.make("ldap:LdapV3Config"));
    // the login context keeps only the refused feature's message
    LoginException e = assertThrows(LoginException.class, () -> login("ldapTestAlice", "secret"));
    assertTrue(e.getMessage().contains("FeatureNotLicensedException") && e.getMessage().contains("ldapv3"), e.getMessage());
    // A refused login adds no user to the service.
    assertNull(users.getUser("ldapTestAlice"));
  }
}

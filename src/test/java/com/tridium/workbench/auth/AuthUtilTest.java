package com.tridium.workbench.auth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tridium.workbench.nav.BFoxCnxHandler;
import com.tridium.workbench.shell.BNiagaraWbShell;
import com.tridium.workbench.shell.WbMain;

import java.io.File;
import java.nio.file.Files;
import java.util.function.ToIntFunction;

import javax.baja.naming.BIpHost;
import javax.baja.security.AuthenticationRealm;
import javax.baja.security.BICredentials;
import javax.baja.security.BUsernameAndPassword;
import javax.baja.security.BUsernameCredential;
import javax.baja.ui.BDialog;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Opening a station connection, and a login whose user and credentials are saved under the user home. */
class AuthUtilTest
{
  static String oldHome;
  static File home;
  final ToIntFunction<BDialog> oldResponder = BDialog.responder;

  @BeforeAll
  static void tempHome() throws Exception
  {
    home = Files.createTempDirectory("wbauth").toFile();
    oldHome = System.setProperty("user.home", home.getPath());
  }

  @AfterAll
  static void restoreHome() { System.setProperty("user.home", oldHome); }

  @AfterEach
  void restoreResponder() { BDialog.responder = oldResponder; }

  @Test
  void connectHyperlinksTheShellToTheSessionOrdOfTheAddressEntered()
  {
    BNiagaraWbShell shell = new BNiagaraWbShell();
    BFoxCnxHandler fox = new BFoxCnxHandler();
    fox.setHost(new BIpHost("127.0.0.1"));
    fox.setPort(1912);
    AuthUtil.connect(shell, new BCnxHandler[] { fox });
    assertEquals("ip:127.0.0.1|fox:1912", shell.getActiveOrd().toString());
    // the dialog's handlers are cleared once the connection is opened
    assertEquals("ip:", fox.getHostOrd().toString());

    // the default port is left out of the ord; cancelling the dialog opens nothing
    fox.setHost(new BIpHost("127.0.0.1"));
    assertEquals("ip:127.0.0.1|fox:", fox.toAuthenticationRealm());
    BDialog.responder = d -> BDialog.CANCEL;
    AuthUtil.connect(shell, new BCnxHandler[] { fox });
    assertEquals("ip:127.0.0.1|fox:1912", shell.getActiveOrd().toString());
  }

  @Test
  void loginRemembersTheUserAndSavesCredentialsToTheUsersHome() throws Exception
  {
    AuthenticationRealm realm = new Realm("ip:127.0.0.1|fox:");
    BDialog.responder = d ->
    {
      BUsernameInputPane pane = (BUsernameInputPane)((BWbLoginPane)d.getContent()).getCredInputPane();
      pane.username.setText("alice");
      pane.saveUser.setSelected(true);
      return BDialog.OK;
    };
    WbAuthenticationClient client = new WbAuthenticationClient(new BNiagaraWbShell());
    assertEquals("alice", client.requestUsername(realm).getUsername());

    // the remembered user is given without asking again, from the users file
    BDialog.responder = d -> { throw new AssertionError("asked again"); };
    BUsernameCredential saved = (BUsernameCredential)client.requestUsername(realm);
    assertEquals("alice", saved.getUsername());
    CredentialsList users = new CredentialsList(new File(home, ".framework/users.xml"));
    users.load();
    assertEquals("alice", users.lookup("ip:127.0.0.1|fox:").getUsername());

    // saved credentials come back from their file, with the password
    AuthUtil.saveCredentials("ip:127.0.0.1|fox:", new BUsernameAndPassword("bob", "secret"));
    CredentialsList creds = new CredentialsList(new File(home, ".framework/credentials.xml"));
    creds.load();
    BUsernameAndPassword back = (BUsernameAndPassword)creds.lookup("ip:127.0.0.1|fox:");
    assertEquals("bob", back.getUsername());
    assertEquals("secret", back.getPassword().getValue());
    AuthUtil.removeCredentials("ip:127.0.0.1|fox:");
    creds.load();
    assertNull(creds.lookup("ip:127.0.0.1|fox:"));
  }

  @Test
  void aKioskWorkbenchSavesCredentialsWithoutLosingTheStoredOnes() throws Exception
  {
    AuthUtil.saveCredentials("ip:127.0.0.1|fox:4911", new BUsernameAndPassword("carol", "first"));
    WbMain.start(new String[] { "-profile:javax.baja.workbench.kiosk.BKioskProfile", "station:|slot:/" }).close();
    try { AuthUtil.saveCredentials("ip:127.0.0.1|fox:4912", new BUsernameAndPassword("dave", "second")); }
    finally { WbMain.start(new String[] { "station:|slot:/" }).close(); }
    CredentialsList creds = new CredentialsList(CredentialsList.INSTANCE.file);
    creds.load();
    assertEquals("carol", creds.lookup("ip:127.0.0.1|fox:4911").getUsername());
    assertEquals("dave", creds.lookup("ip:127.0.0.1|fox:4912").getUsername());
  }

  @Test
  void cancelledLoginGivesNoUser()
  {
    BDialog.responder = d -> BDialog.CANCEL;
    assertNull(new WbAuthenticationClient(new BNiagaraWbShell()).requestUsername(new Realm("other")));
  }

  static class Realm implements AuthenticationRealm
  {
    Realm(String name) { this.name = name; }
    public BICredentials makeCredentials() { return new BUsernameAndPassword(); }
    public void setCredentials(BICredentials c) { credentials = c; }
    public BICredentials getCredentials() { return credentials; }
    public String getAuthenticationRealmName() { return name; }
    public String getAuthenticationScheme() { return "DigestScheme"; }
    final String name;
    BICredentials credentials;
  }
}

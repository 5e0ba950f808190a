/*
 * Runs a platformssl connection from end to end inside one test. A standin.PlatformDaemon is
 * started with a TLS listener, a BWbCertManager is added to the station's services, and
 * BDialog.responder is replaced by a lambda that records each dialog. The secure connection
 * handler builds an ord whose second query BDaemonSecureScheme resolves, with the Credentials
 * client answering the login. The resulting session sends GetStationListMessage and reports its
 * TLS details through BSslSessionInfo. The finally block puts back the responder, the services,
 * the default hostname verifier and the exemption store, so later tests do not inherit them.
 */
package com.tridium.platcrypto.daemon.wb;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.ToIntFunction;

import javax.baja.naming.BIpHost;
import javax.baja.naming.BOrd;
import javax.baja.naming.OrdQuery;
import javax.baja.naming.OrdTarget;
import javax.baja.security.AuthenticationRealm;
import javax.baja.security.BICredentials;
import javax.baja.security.BIUserCredentials;
import javax.baja.security.BUsernameAndPassword;
import javax.baja.sys.BIObject;
import javax.baja.sys.Sys;
import javax.baja.ui.BDialog;
import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.tridium.authn.AuthenticationClient;
import com.tridium.crypto.core.io.ICoreExemptionStore;
import com.tridium.platcrypto.ui.BExemptionPromptDialog;
import com.tridium.platcrypto.ui.BWbCertManager;
import com.tridium.platcrypto.util.BSslSessionInfo;
import com.tridium.platform.daemon.BDaemonSession;
import com.tridium.platform.daemon.message.GetStationListMessage;

/**
 * A secure (platformssl) platform session, opened as the workbench opens it (connection handler, ord,
 * scheme) to the stand-in daemon's TLS port: the daemon's self-signed certificate is put to the user,
 * who accepts it, the session signs in and runs a daemon message over TLS.
 */
class BDaemonSecureSessionTest
{
  @TempDir Path dir;

  @Test
  void platformSslSessionSignsInOverTlsOnceTheUserAcceptsTheCertificate() throws Exception
  {
    // Port 0 is passed for both listeners, and the TLS port actually used is read back through
    // getTlsPort() wherever it is needed.
    standin.PlatformDaemon daemon = new standin.PlatformDaemon(dir.resolve("daemon").toFile(), 0, Map.of("admin", "secret123")).start().startTls(0);
    // A single station folder under the daemon's home gives the station list response one entry,
    // named securedemo, to check.
    dir.resolve("daemon/niagara_user/stations/securedemo").toFile().mkdirs();
    // the workbench's crypto manager gives the TLS sockets and asks the user about untrusted servers
    HostnameVerifier oldVerifier = HttpsURLConnection.getDefaultHostnameVerifier();
    // The global responder and hostname verifier are saved first because the finally block must
    // restore them even if the test fails.
    ToIntFunction<BDialog> oldResponder = BDialog.responder;
    BWbCertManager wb = new BWbCertManager();
    // The certificate manager is registered before connecting and removed in finally so that other
    // tests do not find it.
    Sys.getStation().getServices().add("SecureSessionWbCertManager", wb);
    List<BDialog> asked = new ArrayList<>();
    // Records every dialog in the order shown and presses OK on any exemption prompt, so the
    // daemon's self-signed certificate is approved; every dialog is answered OK.
    BDialog.responder = d ->
    {
      asked.add(d);
      if (d instanceof BExemptionPromptDialog) ((BExemptionPromptDialog)d).doOkButtonPressed(null);
      return BDialog.OK;
    };
    // Exemptions are keyed by host and port; for a TLS port of 8443 the key is localhost:8443, and
    // the same key is checked and deleted in finally.
    String hostKey = "localhost:" + daemon.getTlsPort();
    ICoreExemptionStore exemptions = wb.getCoreCryptoManager().getExemptionStore();
    BDaemonSession session = null;
    try
    {
      BDaemonSecureCnxHandler cnx = new BDaemonSecureCnxHandler();
      cnx.setHost(new BIpHost("localhost"));
      cnx.setPort(daemon.getTlsPort());
      // ord[0] resolves to the base target that the scheme works from, and ord[1] must be the
      // platformssl query.
      OrdQuery[] ord = cnx.toHyperlink().parse();
      assertEquals("platformssl", ord[1].getScheme());
      // The scheme is called directly with the Credentials client, so the login needs no dialog
      // and only the certificate prompt goes through the responder.
      OrdTarget target = BDaemonSecureScheme.INSTANCE.resolve(new OrdTarget(null, BOrd.make(ord[0]).resolve(null).get()), ord[1], new Credentials());
      session = assertInstanceOf(BDaemonSecureSession.class, target.get());
      assertTrue(session.isConnected());
      // The first recorded dialog must be the exemption prompt, showing that the certificate was
      // put to the user; on failure the message prints the whole list.
      assertTrue(asked.get(0) instanceof BExemptionPromptDialog, asked.toString());
      assertEquals(daemon.getTlsPort(), session.getPort());

      GetStationListMessage list = new GetStationListMessage();
      assertTrue(session.sendMessage(list));
      // The response's first station element must carry the name of the folder created above.
      assertEquals("securedemo", list.getResponse().elem("station").get("name"));

      // the approved certificate is kept for the host, and the session shows its TLS details
      BSslSessionInfo info = assertInstanceOf(BSslSessionInfo.class, session.getSessionInfo());
      // Ties the stored approval to this connection: the certificate kept in the exemption must
      // equal the one the live TLS session presented.
      assertEquals(exemptions.getExemption(hostKey).getCertificate().getCertificate(), info.getCertificate().getCertificate());
      assertEquals("CN=localhost", info.getCertificate().getCertificate().getSubjectX500Principal().getName());
      assertTrue(info.getProtocol().startsWith("TLS"), info.getProtocol());
    }
    finally
    {
      // session stays null if resolution threw, hence the check before disconnecting.
      if (session != null) session.disconnect();
      daemon.stop();
      BDialog.responder = oldResponder;
      Sys.getStation().getServices().remove(wb);
      HttpsURLConnection.setDefaultHostnameVerifier(oldVerifier);
      // The exemption is deleted only if one exists, since a failure before approval leaves none.
      if (exemptions.getExemption(hostKey) != null) exemptions.deleteExemption(hostKey);
    }
  }

  /** The user's answer to the login: the daemon's user and password. */
  private static final class Credentials implements AuthenticationClient
  {
    /**
     * Both the username request and any later scheme step return the same admin user and password,
     * whatever the realm, scheme or step.
     */
    public BIUserCredentials requestUsername(AuthenticationRealm realm) { return new BUsernameAndPassword("admin", "secret123"); }
    public BICredentials requestInformation(AuthenticationRealm realm, String schemeName, int step, BIObject seedInfo) { return new BUsernameAndPassword("admin", "secret123"); }
  }
}

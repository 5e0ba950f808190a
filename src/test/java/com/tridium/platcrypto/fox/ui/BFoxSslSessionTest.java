package com.tridium.platcrypto.fox.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ServerSocket;
import java.security.KeyPair;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.function.ToIntFunction;

import javax.baja.firewall.BServerPort;
import javax.baja.naming.BIpHost;
import javax.baja.sys.BComponent;
import javax.baja.sys.Sys;
import javax.baja.ui.BDialog;
import javax.baja.ui.BLabel;
import javax.baja.ui.BWidget;
import javax.baja.xml.XElem;
import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;

import org.junit.jupiter.api.Test;

import com.tridium.crypto.core.cert.CertUtils;
import com.tridium.crypto.core.cert.KeyPurpose;
import com.tridium.crypto.core.cert.NCertificateParameters;
import com.tridium.crypto.core.io.ICoreCryptoManager;
import com.tridium.fox.sys.BFoxService;
import com.tridium.fox.sys.BFoxSession;
import com.tridium.platcrypto.ui.BExemptionPromptDialog;
import com.tridium.platcrypto.ui.BSslSessionInfoDialog;
import com.tridium.platcrypto.ui.BWbCertManager;
import com.tridium.platcrypto.util.BSslSessionInfo;
import com.tridium.workbench.commands.SessionInfoCommand;

/**
 * A foxs session from the workbench's secure connection handler to the station's fox service over
 * TLS: the station's self-signed certificate is accepted by the user, the session opens, its agent
 * saves and restores it as foxs, and the session info dialog shows the TLS protocol, cipher and the
 * station's certificate.
 */
class BFoxSslSessionTest
{
  @Test
  void foxsSessionOpensOverTlsAndItsInfoShowsTheTlsSession() throws Exception
  {
    // the station: a server certificate in its key store and the fox service's foxs listener on a free port
    BWbCertManager wb = new BWbCertManager();
    ICoreCryptoManager core = wb.getCoreCryptoManager();
    KeyPair pair = CertUtils.generateKeyPair(2048);
    Date from = new Date(System.currentTimeMillis() - 60000), to = new Date(System.currentTimeMillis() + 86400000L);
    X509Certificate cert = CertUtils.generateSelfSignedCert(new NCertificateParameters(ALIAS, "CN=localhost", "CN=localhost", from, to, 2048,
      KeyPurpose.SERVER_CERT, "localhost", null, null), pair);
    core.getKeyStore().setKeyEntry(ALIAS, pair.getPrivate(), null, new X509Certificate[] { cert });
    core.getKeyStore().save();
    int port;
    try (ServerSocket free = new ServerSocket(0)) { port = free.getLocalPort(); }
    BFoxService fox = new BFoxService();
    fox.set(BFoxService.foxPort, new BServerPort(0), null);
    fox.set(BFoxService.foxsPort, new BServerPort(port), null);
    fox.setFoxsCert(ALIAS);
    fox.setBoolean(BFoxService.foxsEnabled, true, null);
    BComponent services = Sys.getStation().getServices();
    services.add("FoxsTestFoxService", fox);

    // the workbench: its crypto manager asks the user about the station's certificate
    HostnameVerifier oldVerifier = HttpsURLConnection.getDefaultHostnameVerifier();
    ToIntFunction<BDialog> oldResponder = BDialog.responder;
    services.add("FoxsTestWbCertManager", wb);
    List<BDialog> shown = new ArrayList<>();
    BDialog.responder = d ->
    {
      shown.add(d);
      if (d instanceof BExemptionPromptDialog) ((BExemptionPromptDialog)d).doOkButtonPressed(null);
      return BDialog.OK;
    };
    String hostKey = "localhost:" + port;
    BFoxSession session = null;
    try
    {
      BFoxSCnxHandler cnx = new BFoxSCnxHandler();
      cnx.setHost(new BIpHost("localhost"));
      cnx.setPort(port);
      session = assertInstanceOf(BFoxSession.class, cnx.toHyperlink().resolve(null).get());
      assertTrue(session.isConnected());
      assertTrue(session.getConnection().isSslHandshakeComplete());
      assertInstanceOf(BExemptionPromptDialog.class, shown.get(0));
      assertEquals(cert, core.getExemptionStore().getExemption(hostKey).getCertificate().getCertificate());

      // the agent saves the session and makes it again as a foxs session to the port
      XElem pickle = new XElem("session");
      BFoxSslSessionAgent.INSTANCE.pickle(session, pickle);
      BFoxSession again = (BFoxSession)BFoxSslSessionAgent.INSTANCE.unpickle(new BIpHost("localhost"), pickle);
      assertEquals(port, again.getPort());
      assertTrue(again.getUseFoxs());

      // the session info command shows the TLS session's details in the SSL session info dialog
      new SessionInfoCommand(null, session).doInvoke();
      BSslSessionInfoDialog dialog = assertInstanceOf(BSslSessionInfoDialog.class, shown.get(shown.size() - 1));
      BSslSessionInfo info = assertInstanceOf(BSslSessionInfo.class, session.getSessionInfo());
      assertEquals(cert, info.getCertificate().getCertificate());
      assertTrue(info.getProtocol().startsWith("TLS"), info.getProtocol());
      String text = text(dialog.getContent());
      assertTrue(text.contains(info.getProtocol()) && text.contains("key exchange"), text);
    }
    finally
    {
      if (session != null) session.disconnect();
      BDialog.responder = oldResponder;
      services.remove(wb);
      services.remove(fox);
      HttpsURLConnection.setDefaultHostnameVerifier(oldVerifier);
      if (core.getExemptionStore().getExemption(hostKey) != null) core.getExemptionStore().deleteExemption(hostKey);
      core.getKeyStore().deleteEntry(ALIAS);
      core.getKeyStore().save();
    }
  }

  /** The texts of the labels under the widget, a line each. */
  private static String text(BWidget w)
  {
    StringBuilder s = new StringBuilder(w instanceof BLabel ? ((BLabel)w).getText() + "\n" : "");
    for (BWidget k : w.getChildWidgets()) s.append(text(k));
    return s.toString();
  }

  private static final String ALIAS = "foxstest";
}

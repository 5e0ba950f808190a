/*
 * Handles a GET by reading the TLS client certificate chain from the request and finding the user
 * configured with that same certificate under the client-certificate scheme. On success it stores
 * the resulting authentication info in the session-keyed handler, sets the username attribute and
 * redirects to /j_security_check. Any failure is logged and redirects to /login?auth=fail, and the
 * failure cause is recorded in the session when one was obtained. User lookup first tries names
 * taken from the certificate, then scans every user.
 */
package com.tridium.clientCertAuth.web;

import com.tridium.authn.LoginFailureCause;
import com.tridium.clientCertAuth.BClientCertAuthScheme;
import com.tridium.clientCertAuth.BClientCertAuthenticator;
import com.tridium.clientCertAuth.ClientCertAuthException;
import com.tridium.clientCertAuth.ClientCertAuthUtils;
import com.tridium.clientCertAuth.ClientCertAuthenticationInfo;
import com.tridium.crypto.core.cert.NX509Certificate;
import com.tridium.web.session.NiagaraWebSession;
import com.tridium.web.session.WebSessionUtil;

import java.io.IOException;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.logging.Level;

import javax.baja.sys.BasicContext;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.user.BUser;
import javax.baja.user.BUserService;
import javax.baja.util.Lexicon;
import javax.baja.web.servlets.UnauthenticatedServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x500.style.IETFUtils;

/**
 * Finds the user matching the TLS client certificate of the request and
 * redirects to the security check to complete the login.
 */

public class ClientCertAuthServlet extends UnauthenticatedServlet
{

  @Override
  protected void doGet(HttpServletRequest request, HttpServletResponse response) throws
    IOException
  {
    // Declared outside the try so both catch blocks can record the failure cause on a session
    // obtained before the error.
    NiagaraWebSession session = null;
      try
      {
        session = WebSessionUtil.getSession(request.getSession());
        //determine localized context
        Locale locale = request.getLocale();
        // The context only localizes messages: it uses the request locale's language tag, falling
        // back to Sys.getLanguage() when there is no locale.
        Context context = new BasicContext(null,
                                           locale != null ? locale.toLanguageTag() : Sys.getLanguage());

        // Without TLS there can be no client certificate attribute, so the request fails early
        // with a localized reason.
        if (!request.isSecure())
        {
          String detailedErrorMessage = Lexicon.make("clientCertAuth",context).get(
                  "clientCertAuth.exception.noTLS");
          throw new ClientCertAuthException(detailedErrorMessage);
        }
        else
        {
          // This is the standard servlet attribute for the certificate chain the client presented;
          // it is null when the client sent none.
          X509Certificate[] certs = (X509Certificate[])request.getAttribute(
            "javax.servlet.request.X509Certificate");
          if (certs == null)
          {
            String detailedErrorMessage = Lexicon.make("clientCertAuth", context)
              .get("clientCertAuth.exception.noCert");
            throw new ClientCertAuthException(detailedErrorMessage);
          }
          else
          {
            // The servlet container places the client's own certificate first, followed by its
            // issuers.
            X509Certificate clientCert = certs[0];

            String username = findUserFromCertificate(clientCert, context);

            // create a session entry to store the authentication info
            ClientCertAuthenticationInfo info = AccessController.doPrivileged((PrivilegedAction<ClientCertAuthenticationInfo>)
                () -> ClientCertAuthenticationInfo.make(username, clientCert));

            // The info is stored before the redirect so later requests on this session can
            // retrieve it through the handler.
            ClientCertAuthInfoHandler.addAuthenticationInfo(session, info);
            session.setAttribute("username", info.getUsername());
            response.sendRedirect("/j_security_check");
          }
        }
    } catch (ClientCertAuthException e) {
      // The exception carries two messages: the detailed one is logged here, and only the
      // user-facing one is put in the session.
      ClientCertAuthUtils.log(Level.WARNING, e.getDetailedErrorMessage(), e);
      if (session != null) {
        session.setAttribute("loginFailureCause", LoginFailureCause.CLIENT_CERT_FAILURE);
        session.setAttribute("loginFailureInfo", e.getUserErrorMessage());
      }
      response.sendRedirect("/login?auth=fail");
    } catch (Exception e) {
      // For all other exceptions, log the error and only put the
      // failure cause in the session.
      ClientCertAuthUtils.log(Level.WARNING,
              e.getMessage(),
              e);
      if (session != null) {
        // Unlike the branch above, only the cause is stored, so no raw exception text reaches the
        // login page.
        request.getSession().setAttribute("loginFailureCause", LoginFailureCause.CLIENT_CERT_FAILURE);
      }
      response.sendRedirect("/login?auth=fail");
    }
  }

  /**
   * Returns the first matching username, or throws ClientCertAuthException, which doGet's first
   * catch handles.
   */
  private static String findUserFromCertificate(X509Certificate clientCertificate, Context context)
          throws ClientCertAuthException {
    // The set collapses duplicates: a CN equal to an email SAN is looked up once. Set iteration
    // order is unspecified, so if several candidates match, which one is returned is not fixed.
    Set<String> usernames = new HashSet<>();
    // Candidate usernames come from the subject CNs and rfc822Name SANs
    RDN[] rdns = NX509Certificate.make(clientCertificate).getSubjectDN().getRDNs(BCStyle.CN);
    for (RDN rdn : rdns) {
      usernames.add(IETFUtils.valueToString(rdn.getFirst().getValue()));
    }
    try {
      Collection<List<?>> sans = clientCertificate.getSubjectAlternativeNames();
      if (sans != null) {
        for (List<?> san : sans) {
          // Each SAN entry is a list holding an Integer name type followed by its value; only type
          // 1 entries, whose values are strings, become candidates.
          int generalNameType = (Integer) san.get(0);

          // 1 = rfc822Name
          if (generalNameType == 1) {
            usernames.add((String) san.get(1));
          }
        }
      }
    } catch (CertificateParsingException e) {
      // A SAN parsing failure is only logged, so the CN candidates are still tried.
      ClientCertAuthUtils.log(Level.WARNING,
        () -> Lexicon.make("clientCertAuth", context).getText("clientCertAuth.exception.parsingSAN"), e);
    }
    BUserService userService = (BUserService) Sys.getService(BUserService.TYPE);
    for (String username : usernames) {
      // The user must exist, use the client-cert scheme, and hold a certificate equal to the
      // presented one.
      BUser user = userService.getUser(username);
      // Test the certificates of the users named in the certificate
      if (user != null
              && user.getAuthenticationScheme() instanceof BClientCertAuthScheme
              && clientCertificate.equals(((BClientCertAuthenticator)user.getAuthenticator()).getCertificate().getX509Certificate()
      )) {
        return username;
      }
    }
    // Test the certificates of all users who have authentication scheme = client cert auth
    for (BUser user : userService.getUsers()) {
      // This fallback matches users whose name does not appear in the certificate. For example,
      // with CN "ops-laptop" and no user of that name, a user "alice" holding that exact
      // certificate is not found by the loop above but is returned here.
      if (user.getAuthenticationScheme() instanceof BClientCertAuthScheme
              && clientCertificate.equals(((BClientCertAuthenticator)user.getAuthenticator()).getCertificate().getX509Certificate()
      )) {
        return user.getUsername();
      }
    }
    Lexicon lex = Lexicon.make("clientCertAuth", context);
    String userMessage = lex.getText("clientCertAuth.exception.invalidCert");
    String detailedMessage = lex.getText("clientCertAuth.servlet.exception.noUserFound");
    // Detail including the full certificate text is logged only at FINE.
    ClientCertAuthUtils.log(Level.FINE,
      () -> lex.getText("clientCertAuth.servlet.noUserFoundForCert",
              new Object[] {clientCertificate.toString()}));
    throw new ClientCertAuthException(detailedMessage, userMessage);
  }

}

package com.tridium.saml.rp.servlet;

import com.tridium.authn.BAuthenticationService;
import com.tridium.authn.LoginFailureCause;
import com.tridium.saml.SAMLConfigurationException;
import com.tridium.saml.SAMLException;
import com.tridium.saml.SAMLMetadataException;
import com.tridium.saml.authnScheme.BISamlXmlDecrypter;
import com.tridium.saml.authnScheme.BSAMLAuthenticationScheme;
import com.tridium.saml.rp.AuthnRequest;
import com.tridium.saml.utils.SAMLUtils;
import com.tridium.web.Template;
import com.tridium.web.session.NiagaraWebSession;
import com.tridium.web.session.WebSessionUtil;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.AccessController;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PrivilegedAction;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;
import java.util.logging.Level;

import javax.baja.authn.BSSOAuthenticationScheme;
import javax.baja.naming.BOrd;
import javax.baja.security.crypto.CertManagerFactory;
import javax.baja.security.crypto.ICryptoManager;
import javax.baja.security.crypto.IKeyStore;
import javax.baja.sys.BValue;
import javax.baja.sys.BasicContext;
import javax.baja.sys.Sys;
import javax.baja.util.Lexicon;
import javax.baja.web.servlets.UnauthenticatedServlet;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The SAMLRPServlet class is responsible for processing a login request when using SAML authentication
 * and request initiated logins. The servlet also provides metadata when ".../metadata" is requested.
 */
public class SAMLRPServlet extends UnauthenticatedServlet
{
  /**
   * Override doGet so that, when the SAMLRPServlet is being dispatched through a get request, we
   * either retrieve metadata information or we process a SAML login.
   *
   * @param request    - client request for the servlet
   * @param response   - server response to the client's request
   * @throws IOException
   * @throws ServletException
   */
  public void doGet(HttpServletRequest request, HttpServletResponse response)
    throws IOException, ServletException
  {
    NiagaraWebSession session = null;
    try {
      session = WebSessionUtil.getSession(request.getSession());
      String servletRequest = request.getRequestURI();
      if (servletRequest.endsWith("metadata")) {
        getMetadata(request, response);
      } else {
        processLoginRequest(request, response);
      }
    } catch (SAMLMetadataException e) {
      response.sendError(404, e.getGenericErrorMessage() + ": " + e.getMessage());
    } catch (SAMLException e) {
      SAMLUtils.log(Level.WARNING, e.getGenericErrorMessage(), e);
      if (session != null) {
        session.setAttribute("loginFailureCause", LoginFailureCause.SSO_FAILURE);
        session.setAttribute("loginFailureInfo", String.format("SAML login failed (%s)", e.getGenericErrorMessage()));
      }
      response.sendRedirect("/login?auth=fail");
    } catch (Throwable t) {
      SAMLUtils.log(Level.WARNING, t.getMessage(), t);
      if (session != null) {
        session.setAttribute("loginFailureCause", LoginFailureCause.SSO_FAILURE);
      }
      response.sendRedirect("/login?auth=fail");
    }
  }

  /**
   * Fetch the metadata associated with the service provider for the given sso
   * authentication name provided in the request.
   *
   * @param request   - client request for the servlet, which contains the name of the sso scheme
   * @param response  - server response with the requested SP metadata
   * @throws SAMLException if metadata cannot be retrieved for the given scheme or
   *                       if a keystore error occurs while processing the encryption metadata
   */
  private void getMetadata(HttpServletRequest request, HttpServletResponse response) throws SAMLException {
    BasicContext cx = new BasicContext(null, request.getLocale().toLanguageTag());
    Lexicon lex = Lexicon.make("saml", cx);

    final String authSchemeName = request.getParameter("scheme");
    if (authSchemeName == null || authSchemeName.isEmpty()) {
      throw new SAMLMetadataException(lex.get("saml.exception.noSchemeInQuery"));
    }

    BAuthenticationService authnService =
      (BAuthenticationService) Sys.getService(BAuthenticationService.TYPE);
    final BValue requestedScheme =
      authnService.getAuthenticationSchemes().get(authSchemeName);

    if (requestedScheme instanceof BSAMLAuthenticationScheme) {
      final BSAMLAuthenticationScheme samlScheme = (BSAMLAuthenticationScheme) requestedScheme;
      Calendar calendar = Calendar.getInstance();
      calendar.add(Calendar.YEAR, 2);
      String baseUrl = samlScheme.getEntityId();

      if (baseUrl.isEmpty()) {
        throw new SAMLConfigurationException(lex.get("saml.exception.noEntityId"));
      }

      // Need a keystore before we can discover the cert values
      IKeyStore keyStore;
      try {
        keyStore = CertManagerFactory.getInstance().getKeyStore();
      } catch (Exception e) {
        throw new SAMLException("Error getting keystore", e);
      }

      String encodedSigningCert;
      try {
        final X509Certificate signingCert =
          keyStore.getCertificate(samlScheme.getSamlServerCert());
        encodedSigningCert =
          Base64.getEncoder().encodeToString(signingCert.getEncoded());
      } catch (Exception e) {
        throw new SAMLConfigurationException(
          String.format("Invalid signing cert {%s}", samlScheme.getSamlServerCert()), e);
      }

      // Encryption is optional
      String encryptionElement = "";
      BISamlXmlDecrypter[] decrypters = (BISamlXmlDecrypter[]) samlScheme.getChildren(BISamlXmlDecrypter.class);

      // Only the first decrypter (if defined) is used for the encryption metadata
      if (decrypters.length != 0) {
        try {
          final X509Certificate encryptionCert = decrypters[0].getEncryptionCertificate();
          if (encryptionCert != null) {
            final String encodedEncryptionCert =
              Base64.getEncoder().encodeToString(encryptionCert.getEncoded());
            Map<String, String> encryptionTemplateMap = new HashMap<>();
            encryptionTemplateMap.put("encryptionCert", encodedEncryptionCert);
            encryptionElement = Template.process(encryptionTemplateMap, metadataEncTemplate);
          }
        } catch (SAMLException e) {
          throw e;
        } catch (Exception e) {
          throw new SAMLException("Could not generate SAML encryption metadata", e);
        }
      }

      try {
        Map<String, String> templateMap = new HashMap<>();
        synchronized (format) { templateMap.put("timestamp", format.format(calendar.getTime())); }
        templateMap.put("baseUrl", baseUrl);
        templateMap.put("signingCert", encodedSigningCert);
        templateMap.put("encryptionElement", encryptionElement);
        templateMap.put("assertionConsumerService", baseUrl + "assertionConsumerService");

        response.setContentType("text/xml");
        response.getWriter().print(Template.process(templateMap, metadataTemplate));
      } catch (IOException e) {
        throw new SAMLException("Could not generate SAML encryption metadata", e);
      }
    } else {
      throw new SAMLMetadataException(lex.getText("saml.exception.samlSchemeNotFound", new Object[]{authSchemeName}));
    }
  }

  /**
   * Serve a login request. The SSO authentication scheme stored in the session is used to create
   * an authentication request and then redirect the client to the SAML authentication server.
   *
   * @param request   - client request for the servlet
   * @param response  - server response: this causes a redirect to the SAML authentication server
   * @throws IOException
   * @throws SAMLException
   */
  private void processLoginRequest(HttpServletRequest request, HttpServletResponse response)
    throws IOException, SAMLException
  {
    // Get the current session and retrieve the sso authentication scheme used
    NiagaraWebSession session = WebSessionUtil.getSession(request.getSession(true));

    // check if we have authenticated already: if we have we just need to redirect back
    final SAMLAuthenticationInfo authenticationInfo = SAMLAuthenticationInfoHandler.getAuthenticationInfo(session);
    if (authenticationInfo != null) {
      response.sendRedirect("/ord");
      return;
    }

    BSSOAuthenticationScheme ssoScheme = (BSSOAuthenticationScheme) session.getAttribute("ssoScheme");
    if (ssoScheme != null && ssoScheme instanceof BSAMLAuthenticationScheme) {
      BSAMLAuthenticationScheme samlScheme = (BSAMLAuthenticationScheme) ssoScheme;
      final String samlURL = String.format("%s:%s%s", samlScheme.getIdpHostURL(), samlScheme.getIdpHostPort(), samlScheme.getIdpLoginPath());
      try {
        new URL(samlURL);
      } catch (MalformedURLException e) {
        throw new SAMLConfigurationException(Lexicon.make("saml").getText("saml.exception.invalidURL", new Object[] { samlURL }), e);
      }
      AuthnRequest authnRequest = AccessController.doPrivileged((PrivilegedAction<AuthnRequest>) () ->
        AuthnRequest.make(SAMLUtils.getAssertionConsumerURL(samlScheme, request), SAMLUtils.getIssuerURL(request), samlURL)
      );
      final String authnRequestXML = authnRequest.getRequest();

      final String encodedAuthnRequest = SAMLUtils.encodeSAMLMessageXML(authnRequestXML, true, true);

      // http get using x-www-form-urlencoded query (key-pair values) generating the encoded authenticationRequest
      String authnRequestQuery = "SAMLRequest" + "=" + encodedAuthnRequest;
      if (shouldSignRequest()) {
        authnRequestQuery += "&" + "SigAlg" + "=" + URLEncoder.encode("http://www.w3.org/2000/09/xmldsig#rsa-sha1", "UTF-8");
        final byte[] authnRequestQuerySignature = signEntity(authnRequestQuery, samlScheme);
        final String encodedSignature = URLEncoder.encode(Base64.getEncoder().encodeToString(authnRequestQuerySignature), "UTF-8");
        authnRequestQuery += "&" + "Signature" + "=" + encodedSignature;
      }
      final String fullURL = String.format("%s?%s", samlURL, authnRequestQuery);
      response.sendRedirect(fullURL);
    } else {
      throw new SAMLException(Lexicon.make("saml").get("saml.exception.noSSOScheme"));
    }
  }

  private byte[] signEntity(String entity, BSAMLAuthenticationScheme samlScheme) throws SAMLException {
    PrivateKey privateKey;
    try {
      ICryptoManager cryptoManager = CertManagerFactory.getInstance();
      privateKey = (PrivateKey) cryptoManager.getKeyStore().getKey(samlScheme.getSamlServerCert(), null);
    } catch (Exception e) {
      Lexicon lex = Lexicon.make("saml");
      throw new SAMLException(lex.get("saml.exception.serverCert"), e);
    }

    try {
      Signature signature = Signature.getInstance("SHA1withRSA");
      signature.initSign(privateKey);
      signature.update(entity.getBytes());
      return signature.sign();
    } catch (NoSuchAlgorithmException | InvalidKeyException | SignatureException e) {
      Lexicon lex = Lexicon.make("saml");
      throw new SAMLException(lex.get("saml.exception.signAuthnRequest"), e);
    }
  }

  private boolean shouldSignRequest() {
    return true;
  }

  // ------------------------------------------------------------
  // Fields
  // ------------------------------------------------------------

  private static final BOrd metadataTemplate = BOrd.make("module://saml/rc/metadata.vm");
  private static final BOrd metadataEncTemplate = BOrd.make("module://saml/rc/metadata_enc.vm");
  private static SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
  static {
    format.setTimeZone(TimeZone.getTimeZone("UTC"));
  }

}

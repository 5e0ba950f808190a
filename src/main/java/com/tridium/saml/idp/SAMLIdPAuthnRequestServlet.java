package com.tridium.saml.idp;

import com.tridium.saml.SAMLAuthnRequestException;
import com.tridium.saml.SAMLException;
import com.tridium.saml.SAMLIdPConfigurationException;
import com.tridium.saml.rp.AuthnRequest;
import com.tridium.saml.utils.SAMLUtils;
import com.tridium.session.SessionManager;
import com.tridium.web.session.NiagaraWebSession;
import com.tridium.web.session.WebSessionUtil;

import java.io.IOException;
import java.security.AccessController;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.X509Certificate;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

import javax.baja.sys.BIService;
import javax.baja.sys.Sys;
import javax.baja.web.PersistentSessionAttribute;
import javax.baja.web.servlets.UnauthenticatedServlet;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Servlet that takes and processes an HTTP redirect AuthnRequest from a service provider, establishes a session with
 * the requesting user, and (eventually) sends a signed form back to the requester.
 *
 */
public class SAMLIdPAuthnRequestServlet
    extends UnauthenticatedServlet
{
  // Valid paths are:
  //    /saml/idp/auth/httpredirect/cot/<circleOfTrustUuid>?SAMLRequest=<deflated+raw+base64>
  private static final String AUTHN_REQUEST_URI_START = "/saml/idp/auth/httpredirect/cot/";
  private static final String PROCESS_LOGIN_URI_START = "/saml/idp/auth/processLogin/cot/";
  private static final String ID_QUERY_PARAM_START = "?id=";
  private static final String SAML_REQUEST_NAME = "SAMLRequest";
  private static final int MAX_SAML_REQUEST_LENGTH = 4096;

  public SAMLIdPAuthnRequestServlet()
  {
    // The constructor fills the shared static map, so every instance puts the same four entries
    // again.
    ALGORITHM_MAPPING.put("http://www.w3.org/2000/09/xmldsig#rsa-sha1", "SHA1withRSA");
    ALGORITHM_MAPPING.put("http://www.w3.org/2001/04/xmldsig-more#rsa-sha256", "SHA256withRSA");
    ALGORITHM_MAPPING.put("http://www.w3.org/2001/04/xmldsig-more#rsa-sha384", "SHA384withRSA");
    ALGORITHM_MAPPING.put("http://www.w3.org/2001/04/xmldsig-more#rsa-sha512", "SHA512withRSA");
  }

  @Override
  protected void doGet(HttpServletRequest request, HttpServletResponse response)
      throws ServletException, IOException
  {
    try
    {
      if (!isIdpServiceOperational())
      {
        throw new SAMLIdPConfigurationException("SAML IdP is not enabled");
      }

      String uri = request.getRequestURI();

      if (uri.startsWith(AUTHN_REQUEST_URI_START))
      {
        handleAuthnRequest(request, response);
      }
      else
      {
        response.sendError(HttpServletResponse.SC_NOT_FOUND);
      }
    }
    catch (SAMLIdPConfigurationException e)
    {
      // IdP was configured incorrectly - log this so admins know what's happening.
      SAMLUtils.log(Level.WARNING, e.getGenericErrorMessage(), e);
      // Configuration problems answer 403 with the generic message only, so details stay in the
      // log.
      response.sendError(HttpServletResponse.SC_FORBIDDEN, e.getGenericErrorMessage());
    }
    catch (SAMLException e)
    {
      // Any SAMLException can and should be logged. It's a helpful things for admins, and if
      // someone is trying to 'attack' the log with bogus requests, we don't want to swallow those.
      SAMLUtils.log(Level.WARNING, e.getGenericErrorMessage(), e);
      response.sendError(HttpServletResponse.SC_BAD_REQUEST, e.getGenericErrorMessage());
    }
  }

  private boolean isIdpServiceOperational()
  {
    Optional<BIService> idpService = Sys.findService(BSAMLIdPService.TYPE);
    return idpService.isPresent() && ((BSAMLIdPService) idpService.get()).isOperational();
  }

  private void handleAuthnRequest(HttpServletRequest request, HttpServletResponse response)
      throws SAMLException
  {
    try
    {
      BCircleOfTrust circleOfTrust = SAMLIdPServletUtil.getCircleOfTrust(request);

      String rawSAMLRequest = getSAMLRequestFromQuery(request);
      // The limit applies to the raw parameter before it is decoded or inflated, e.g. 5000 chars >
      // 4096 is rejected. That keeps oversized input from reaching the XML parser.
      if (rawSAMLRequest.length() > MAX_SAML_REQUEST_LENGTH) {
        throw new SAMLAuthnRequestException(String.format("SAMLRequest exceeds maximum allowed length: %d>%d",
            rawSAMLRequest.length(), MAX_SAML_REQUEST_LENGTH));
      }
      if (SAMLUtils.log.isLoggable(Level.FINEST)) {
        SAMLUtils.log(Level.FINEST, "Received raw SAMLRequest:\n" + rawSAMLRequest);
      }

      String samlRequestXml = SAMLUtils.processRawSAMLMessage(rawSAMLRequest, true, false);
      if (SAMLUtils.log.isLoggable(Level.FINEST)) {
        SAMLUtils.log(Level.FINEST, "Processed SAMLRequest XML:\n" + samlRequestXml);
      }

      final AuthnRequest authnRequest;
      try {
        // Parsing runs inside doPrivileged, so it uses this code's permissions rather than the
        // caller's. The checked exception is unwrapped so the outer catch sees the real cause.
        authnRequest = AccessController.doPrivileged((PrivilegedExceptionAction<AuthnRequest>) () -> AuthnRequest.parseAuthnRequest(samlRequestXml));
      } catch (PrivilegedActionException e) {
        throw e.getException();
      }
      if (SAMLUtils.log.isLoggable(Level.FINEST)) {
        SAMLUtils.log(Level.FINEST, "Parsed AuthnRequest:\n" + authnRequest.toString());
      }

      // Validation must finish before the request is stored in the session. Nothing unverified
      // reaches the process-login step.
      validateRequest(request, authnRequest, circleOfTrust);

      NiagaraWebSession session = WebSessionUtil.getSession(request.getSession());
      // Only one pending request is kept per session, and a newer one replaces it. The
      // process-login servlet reads and removes this attribute.
      session.setAttribute("SAMLAuthnRequest", new PersistentSessionAttribute(authnRequest));

      // Example: "/saml/idp/auth/processLogin/cot/<cotUuid>?id=<requestId>". The id lets the next
      // step match the stored request.
      String redirectUrl = PROCESS_LOGIN_URI_START + circleOfTrust.getUniqueId().toString()
          + ID_QUERY_PARAM_START + authnRequest.getId().toString();
      // An already authenticated session skips the login page and goes straight to processing.
      if (SessionManager.isAuthenticated(session.getSuperId()))
      {
        response.sendRedirect(redirectUrl);
      }
      else
      {
        // Redirect to login page, with post-processRequest callback redirect setup in session
        session.setAttribute("originURI", redirectUrl);
        response.sendRedirect("/login");
      }
    }
    catch (Exception e)
    {
      // Every failure here, including configuration exceptions from validation, is rewrapped as
      // SAMLAuthnRequestException, so doGet answers 400 for them.
      throw new SAMLAuthnRequestException(e.getMessage(), e);
    }
  }

  /**
   * Validate the given authentication request
   *
   * @param httpRequest  the HTTP Request containing the signature
   * @param authnRequest the parsed AuthnRequest
   * @param circleOfTrust the request's circle of trust
   * @throws Exception if fails to validate
   */
  private void validateRequest(HttpServletRequest httpRequest, AuthnRequest authnRequest,
      BCircleOfTrust circleOfTrust)
      throws Exception
  {
    // Parse URL to determine service provider
    BStationServiceProvider serviceProvider = SAMLIdPServletUtil.getStationServiceProvider(circleOfTrust, authnRequest.getIssuerURL());

    // Validate request signature
    validateSignature(httpRequest, serviceProvider);

    // Validate <samlp:AuthnRequest AssertionConsumerServiceURL>
    validateAssertionConsumerServiceUrl(serviceProvider, authnRequest);

    // Validate Destination
    validateDestination(circleOfTrust, authnRequest);

    // Validate ProtocolBinding
    validateProtocolBinding(authnRequest);

    // Validate Time Constraints
    validateTimeConstraints(authnRequest);

    // The ID check-and-record and the purge run under one lock, so two concurrent requests with
    // the same ID cannot both pass. A non-null result from put means the ID was already recorded,
    // so the request is a replay.
    synchronized (SUCCESSFUL_LOGIN_MAP)
    {
      // Each entry expires at issue instant plus skew, the same bound validateTimeConstraints uses
      // as notAfter. Once an entry is purged, a replay of that request fails the time check
      // instead.
      if (SUCCESSFUL_LOGIN_MAP.put(
          authnRequest.getId(), getExpirationTime(authnRequest.getIssueInstant())) != null)
      {
        // An exception of this type will be found in the normal error logs.
        throw new SAMLAuthnRequestException("This request has already been used.");
      }
      // Remove all previous requests that have expired
      SUCCESSFUL_LOGIN_MAP.values().removeIf(value -> ZonedDateTime.now().isAfter(value));
    }
  }

  /**
   * Validate the signature in the authn request.
   *
   * @throws SAMLException if fails to find a valid signature or if unknown signing alg is being used.
   */
  private void validateSignature(HttpServletRequest httpRequest,
      BStationServiceProvider serviceProvider)
      throws Exception
  {
    String sigalg = httpRequest.getParameter("SigAlg");
    String signature = httpRequest.getParameter("Signature");

    // Both SigAlg and Signature must be present. Requests without them are rejected before any
    // certificate lookup.
    if (((sigalg == null) || (signature == null)))
    {
      throw new SAMLAuthnRequestException("The signature is missing.");
    }
    // Signature is standard Base64. Malformed input throws IllegalArgumentException, which the
    // caller wraps as a bad request.
    byte[] sigBytes = Base64.getDecoder().decode(signature);
    // The signed data is taken as "SAMLRequest=<raw>[&RelayState=<raw>]&SigAlg=<raw>" in this
    // fixed order, using the values exactly as they appear in the query string. Verification only
    // succeeds if this matches the bytes the sender signed.
    String query = httpRequest.getQueryString();
    String rawRelayState = getRawQueryParam(query, "RelayState");
    String signedData =
        SAML_REQUEST_NAME + "=" + getRawQueryParam(query, SAML_REQUEST_NAME)
            + (rawRelayState == null ? "" : "&" + "RelayState" + "=" + rawRelayState)
            + "&" + "SigAlg" + "=" + getRawQueryParam(query, "SigAlg");

    // Use the certificate configured for the service provider
    if (serviceProvider.getCertificate().isNull())
    {
      throw new SAMLIdPConfigurationException(
          "The certificate in the Service Provider (" +
              serviceProvider.getName() + ") is not correctly configured");
    }
    X509Certificate signingCertificate = serviceProvider.getCertificate().getX509Certificate();
    PublicKey publicKey = signingCertificate.getPublicKey();
    try
    {
      // SigAlg is looked up by its exact URI. Only the four RSA URIs added in the constructor map
      // to a JCA algorithm name.
      Signature signatureObject = Signature.getInstance(ALGORITHM_MAPPING.get(sigalg));
      signatureObject.initVerify(publicKey);
      signatureObject.update(signedData.getBytes());

      if (!signatureObject.verify(sigBytes))
      {
        throw new SAMLAuthnRequestException("Signature was invalid.");
      }
    }
    catch (NoSuchAlgorithmException e)
    {
      throw new SAMLAuthnRequestException("Signature was invalid.", e);
    }
    catch (InvalidKeyException e)
    {
      throw new SAMLAuthnRequestException("Signature was invalid.", e);
    }
    catch (SignatureException e)
    {
      throw new SAMLAuthnRequestException("Signature was invalid.", e);
    }
  }

  private void validateAssertionConsumerServiceUrl(BStationServiceProvider serviceProvider,
      AuthnRequest authnRequest)
      throws SAMLAuthnRequestException
  {
    // Exact string match with the configured ACS URL. A null URL in the request never matches.
    if (!serviceProvider.getAcsUrl().equals(authnRequest.getAssertionConsumerServiceURL()))
    {
      throw new SAMLAuthnRequestException("Expected <" +
          serviceProvider.getAcsUrl() + "> but found <" + authnRequest.getAssertionConsumerServiceURL() +
          ">");
    }
  }

  private void validateDestination(BCircleOfTrust circleOfTrust, AuthnRequest authnRequest)
      throws SAMLAuthnRequestException
  {
    String destination = authnRequest.getDestination();
    // Destination must equal this circle of trust's redirect endpoint exactly.
    if (!destination.equals(circleOfTrust.getHttpRedirectEndpoint()))
    {
      throw new SAMLAuthnRequestException("The given destination <" +
          destination + "> does not match <" + circleOfTrust.getHttpRedirectEndpoint() + ">.");
    }
  }

  private void validateProtocolBinding(AuthnRequest authnRequest)
      throws SAMLAuthnRequestException
  {
    // Only the HTTP-POST binding is accepted, because the response is delivered as an
    // auto-submitting form.
    if (!"urn:oasis:names:tc:SAML:2.0:bindings:HTTP-POST".equals(
        authnRequest.getProtocolBinding()))
    {
      throw new SAMLAuthnRequestException("Expected <urn:oasis:names:tc:SAML:2.0:bindings:HTTP-POST" +
          "> but found <" + authnRequest.getProtocolBinding() +
          ">.");
    }
  }

  private void validateTimeConstraints(AuthnRequest authnRequest)
      throws SAMLAuthnRequestException
  {
    String issueInstant = authnRequest.getIssueInstant();

    // Convert to UTC
    ZonedDateTime myIssuerInstant = ZonedDateTime.parse(issueInstant)
        .withZoneSameInstant(ZoneOffset.UTC);

    BSAMLIdPService idPService = (BSAMLIdPService) Sys.getService(BSAMLIdPService.TYPE);
    // The window is symmetric around the issue instant. With a 5-minute skew and issue time 12:00,
    // requests are accepted from 11:55 to 12:05.
    ZonedDateTime notBefore = myIssuerInstant
        .minus(idPService.getTimeSkew().getMillis(), ChronoUnit.MILLIS);

    // If current time is less that issue instant - skew time?
    ZonedDateTime now = ZonedDateTime.now().withZoneSameInstant(ZoneOffset.UTC);
    if (notBefore.isAfter(now))
    {
      throw new SAMLAuthnRequestException("AuthnRequest is not valid yet.");
    }

    // If current time is more than issue instant plus skew time?
    ZonedDateTime notAfter = myIssuerInstant
        .plus(idPService.getTimeSkew().getMillis(), ChronoUnit.MILLIS);
    if (notAfter.isBefore(now))
    {
      throw new SAMLAuthnRequestException("AuthnRequest has expired.");
    }
  }

  private ZonedDateTime getExpirationTime(String issueInstant)
  {
    ZonedDateTime myIssuerInstant = ZonedDateTime.parse(issueInstant)
        .withZoneSameInstant(ZoneOffset.UTC);
    BSAMLIdPService idPService = (BSAMLIdPService) Sys.getService(BSAMLIdPService.TYPE);
    return myIssuerInstant.plus(idPService.getTimeSkew().getMillis(), ChronoUnit.MILLIS);
  }

  /**
   * Reads the SAMLRequest parameter out of the request.
   *
   * @param httpRequest the {@link HttpServletRequest} originally received by the server
   * @return the raw value of the SAMLRequest parameter
   */
  private String getSAMLRequestFromQuery(HttpServletRequest httpRequest)
      throws SAMLException
  {
    // getParameter returns the URL-decoded value. An absent parameter is an error rather than
    // null.
    String samlRequest = httpRequest.getParameter(SAML_REQUEST_NAME);
    if (samlRequest != null)
    {
      return samlRequest;
    }
    throw new SAMLAuthnRequestException("SAMLRequest expected in query string");
  }

  /**
   * Returns the still URL-encoded value of the named parameter from the raw query string, or null.
   */
  private static String getRawQueryParam(String query, String name)
  {
    if (query != null)
    {
      for (String pair : query.split("&"))
      {
        if (pair.startsWith(name + "="))
        {
          return pair.substring(name.length() + 1);
        }
      }
    }
    return null;
  }

  // Map that maintains a cache of requests that have been used to authenticate. The maps
  // key is the request ID of the AuthnRequest.
  private static final Map<UUID, ZonedDateTime> SUCCESSFUL_LOGIN_MAP = new ConcurrentHashMap<>();

  private static final long serialVersionUID = -12742408196162545L;
  private static final Map<String, String> ALGORITHM_MAPPING = new HashMap<>();
}

package com.tridium.saml.idp;

import com.tridium.saml.SAMLException;
import com.tridium.saml.SAMLIdPConfigurationException;
import com.tridium.saml.SAMLLoginException;
import com.tridium.saml.rp.AuthnRequest;
import com.tridium.saml.utils.SAMLUtils;
import com.tridium.web.Template;
import com.tridium.web.session.NiagaraWebSession;
import com.tridium.web.session.WebSessionUtil;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.logging.Level;

import javax.baja.naming.BOrd;
import javax.baja.sys.BAbstractService;
import javax.baja.sys.BIService;
import javax.baja.sys.Sys;
import javax.baja.user.BUser;
import javax.baja.web.PersistentSessionAttribute;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Servlet that processes a SAML request and renders a form to send back to the requesting service
 * provider.
 * <p>
 *   This servlet exposes a single endpoint {@code /saml/idp/auth/processLogin/cot/<circleOfTrustUuid>?id=<requestId>}
 *   where {@code <requestId>} corresponds to request that was previously stored in the session attribute
 *   {@code SAMLAuthnRequest}.
 * <p>
 *   The servlet processes an authentication request and returns a form that automatically submits
 *   itself to the Service Provider.
 *
 */
public class SAMLIdPProcessLoginServlet
    extends HttpServlet
{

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

      // This prefix is shorter than the one used when redirecting, so it also covers the
      // /cot/<uuid> form.
      if (uri.startsWith(PROCESS_LOGIN_URI))
      {
        handleProcessLogin(request, response);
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

  private static boolean isIdpServiceOperational()
  {
    Optional<BIService> idpService = Sys.findService(BSAMLIdPService.TYPE);
    // The service must be present and operational. An absent service yields false.
    return idpService.filter(biService -> ((BAbstractService) biService).isOperational()).isPresent();
  }

  private static void handleProcessLogin(HttpServletRequest request, HttpServletResponse response)
      throws SAMLException
  {
    try
    {
      NiagaraWebSession session = WebSessionUtil.getSession(request.getSession());

      // Find the authentication request in the User's session with the request's "id".
      AuthnRequest authnRequest = null;
      String id = request.getParameter("id");
      PersistentSessionAttribute attribute =
          (PersistentSessionAttribute) session.getAttribute("SAMLAuthnRequest");
      if (attribute != null)
      {
        authnRequest = (AuthnRequest) attribute.getAttribute();
      }
      // The attribute is removed before the id is compared. A stored request is usable for at most
      // one attempt, even when the id does not match.
      session.removeAttribute("SAMLAuthnRequest");
      // A missing stored request, or one with a different id, rejects the call. The id alone
      // cannot select a request from another session.
      if (authnRequest == null || !authnRequest.getId().toString().equals(id))
      {
        throw new SAMLException(
            "Provided id does not correspond to an existing or valid AuthnRequest");
      }

      // The login redirect should have authenticated the user. Reaching here without one is
      // treated as an invalid state.
      BUser user = BUser.getCurrentAuthenticatedUser();
      if (user == null)
      {
        throw new SAMLException("Invalid state. No authenticated user found.");
      }

      BCircleOfTrust circleOfTrust = SAMLIdPServletUtil.getCircleOfTrust(request);

      // Check if the current authenticated user is a valid member of the request's circle of trust
      boolean success = circleOfTrust.isUserMember(user);
      // Users outside the circle of trust are rejected even when authenticated.
      if (!success)
      {
        throw new SAMLLoginException("Rejected SAML login request. User <" + user.getName() +
            "> is not part of requested Circle of Trust <" + circleOfTrust.getName() + ">.");
      }

      // The service provider can now be trusted for this request
      BStationServiceProvider serviceProvider = SAMLIdPServletUtil.getStationServiceProvider(circleOfTrust,
          authnRequest.getIssuerURL());

      // Send back SAML response
      BSAMLIdPService idpService = (BSAMLIdPService) Sys.findService(BSAMLIdPService.TYPE)
          .orElseThrow(() -> new SAMLIdPConfigurationException("No SAML IdP Service configured"));
      // The service provider certificate is required whether or not encryption is used, because it
      // is handed to IdPResponse.
      if (serviceProvider.getCertificate().isNull())
      {
        throw new SAMLIdPConfigurationException(
            "The certificate in the Service Provider (" +
                serviceProvider.getName() + ") is not correctly configured");
      }
      IdPResponse idpResponse = new IdPResponse(authnRequest, user,
          encryptionConfigured(idpService, serviceProvider),
          serviceProvider.getCertificate().getX509Certificate(), circleOfTrust);

      // scope for variable
      {
        Map<String, String> map = new HashMap<>();
        map.put(
            "assertionConsumerServiceURL",
            authnRequest.getAssertionConsumerServiceURL());
        map.put(
            "response",
            SAMLUtils.encodeSAMLMessageXML(idpResponse.getXMLResponse(), false, false));
        // The page is a form that submits itself to the ACS URL, carrying the encoded SAML
        // response.
        response.setStatus(HttpServletResponse.SC_OK);
        response.setContentType("text/html; charset=utf-8");
        response.getWriter().print(Template.process(map, FORM_TEMPLATE));
      }
    }
    catch (SAMLException e)
    {
      // SAMLException passes through unchanged so its kind decides the status in doGet. Anything
      // else becomes a generic SAMLException.
      throw e;
    }
    catch (Exception e)
    {
      throw new SAMLException("Error writing response", e);
    }
  }

  private static boolean encryptionConfigured(BSAMLIdPService idPService,
      BStationServiceProvider serviceProvider)
      throws SAMLException
  {
    // Return whether or not encryption will be used in the response to the service provider.
    if (serviceProvider.getUseEncryption())
    {
      if (serviceProvider.getCertificate().isNull())
      {
        throw new SAMLIdPConfigurationException("The certificate in the Service Provider ("
            + serviceProvider.getName() + ") is not correctly configured");
      }

      // Encryption needs an encrypter child on the IdP service. Without one, the configuration is
      // refused rather than sending an unencrypted response.
      if (idPService.getEncrypter() == null)
      {
        // Either a config error, or programmer error. Ask for help.
        throw new SAMLIdPConfigurationException(
            "an instance of BISamlXmlEncrypter needs to be present as a child of the IdP Service");
      }
      return true;
    }
    return false;
  }

  private static final BOrd FORM_TEMPLATE = BOrd.make("module://saml/rc/processLoginForm.vm");
  private static final String PROCESS_LOGIN_URI = "/saml/idp/auth/processLogin";

  private static final long serialVersionUID = -3509669009863538101L;
}

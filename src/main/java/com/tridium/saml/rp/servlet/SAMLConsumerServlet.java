package com.tridium.saml.rp.servlet;

import com.tridium.authn.LoginFailureCause;
import com.tridium.saml.SAMLConfigurationException;
import com.tridium.saml.SAMLException;
import com.tridium.saml.SAMLResponseException;
import com.tridium.saml.attributes.BSAMLAttributeMapping;
import com.tridium.saml.attributes.BSAMLUserProperty;
import com.tridium.saml.attributes.BSAMLUserPropertyType;
import com.tridium.saml.authnScheme.BSAMLAuthenticationScheme;
import com.tridium.saml.rp.Response;
import com.tridium.saml.utils.SAMLUtils;
import com.tridium.util.EscUtil;
import com.tridium.web.session.NiagaraWebSession;
import com.tridium.web.session.WebSessionUtil;

import java.io.IOException;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.stream.Collectors;

import javax.baja.authn.BSSOAuthenticationScheme;
import javax.baja.naming.SlotPath;
import javax.baja.sys.BString;
import javax.baja.sys.BValue;
import javax.baja.sys.Sys;
import javax.baja.user.BUser;
import javax.baja.user.BUserPrototype;
import javax.baja.user.BUserPrototypes;
import javax.baja.user.BUserService;
import javax.baja.util.Lexicon;
import javax.baja.web.servlets.UnauthenticatedServlet;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The SAMLConsumerServlet class is responsible for listening for a SAML Response.
 * Depending on the configuration of the SSO scheme, the request
 * may be received via either a GET or a POST method request.
 */
public class SAMLConsumerServlet extends UnauthenticatedServlet
{
  /**
   * Override doPost so that, when the SAMLConsumerServlet is dispatched with a post request,
   * we process a SAML message.
   *
   * @param request    - client request for the servlet
   * @param response   - server response to the client's request
   * @throws IOException
   * @throws ServletException
   */
  public void doPost(HttpServletRequest request, HttpServletResponse response)
    throws IOException, ServletException
  {
    NiagaraWebSession session = null;
    try {
      session = WebSessionUtil.getSession(request.getSession());
      final String rawSAMLResponse = getSAMLResponseFromParameter(request);
      if (SAMLUtils.isLoggable(Level.FINEST)) {
        SAMLUtils.log(Level.FINEST, "rawSAMLResponse:\n" + rawSAMLResponse);
      }
      final String samlXMLResponse = SAMLUtils.processRawSAMLMessage(rawSAMLResponse, false, false);
      if (SAMLUtils.isLoggable(Level.FINEST)) {
        SAMLUtils.log(Level.FINEST, "samlXMLResponse:\n" + samlXMLResponse);
      }
      processSAMLResponse(request, samlXMLResponse);

      // continue the login at the security check
      response.sendRedirect("/j_security_check");
    } catch (SAMLException e) {
      SAMLUtils.log(Level.WARNING, e.getMessage(), e);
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
   * Override doGet so that, when the SAMLConsumerServlet is being dispatched through a get request,
   * we process a SAML message.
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
      final String rawSAMLResponse = getSAMLResponseFromQuery(request);
      final String samlXMLResponse = SAMLUtils.processRawSAMLMessage(rawSAMLResponse, true, true);
      processSAMLResponse(request, samlXMLResponse);

      // continue the login at the security check
      response.sendRedirect("/j_security_check");
    } catch (SAMLException e) {
      SAMLUtils.log(Level.WARNING, e.getMessage(), e);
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
   * Retrieve the SAML Response from the request's parameter map.
   *
   * @param request   - client request for the servlet and which contains a map of parameters which can include the SAML Response
   * @return the SAML Response
   * @throws SAMLException if the SAMLResponse parameter does not exist
   */
  private String getSAMLResponseFromParameter(final HttpServletRequest request) throws SAMLException {
    String parameter = request.getParameter(SAML_RESPONSE_NAME);
    if (parameter == null) {
      throw new SAMLResponseException(Lexicon.make("saml").get("saml.exception.noResponseInParam"));
    }
    return parameter;
  }

  /**
   * Retrieve the SAML Response from the request's query.
   *
   * @param request   - client request for the servlet whose query string can include the SAML Response
   * @return the SAML Response
   * @throws SAMLException if the SAMLResponse parameter does not exist
   */
  private String getSAMLResponseFromQuery(final HttpServletRequest request) throws SAMLException {
    final String query = request.getQueryString();
    if (query == null) {
      throw new SAMLResponseException(Lexicon.make("saml").get("saml.exception.noResponseInQuery"));
    }

    // the query is using x-www-form-urlencoded so we need to split query into key-value pairs
    final String[] queries = query.split("&");
    for (String queryItem: queries) {
      final String[] queryPieces = queryItem.split("=");
      if (SAML_RESPONSE_NAME.equals(queryPieces[0])) {
        return queryPieces[1];
      }
    }
    throw new SAMLResponseException(Lexicon.make("saml").get("saml.exception.noResponseInQuery"));
  }

  private void processSAMLResponse(HttpServletRequest request, String samlXMLResponse)
    throws SAMLException, IllegalStateException
  {
    // Get the current session and retrieve the sso authentication scheme used
    NiagaraWebSession session = WebSessionUtil.getSession(request.getSession());
    BSSOAuthenticationScheme ssoScheme = (BSSOAuthenticationScheme) session.getAttribute("ssoScheme");
    if (ssoScheme != null && ssoScheme instanceof BSAMLAuthenticationScheme) {
      BSAMLAuthenticationScheme samlScheme = (BSAMLAuthenticationScheme) ssoScheme;
      final Response samlResponse = new Response(samlScheme, samlXMLResponse, request.getRequestURL().toString());
      samlResponse.checkValidity(null);
      final String username = prepareUser(samlScheme, samlResponse);
      final SAMLAuthenticationInfo authenticationInfo = new SAMLAuthenticationInfo(username);

      // mapping sessions to auth info is done in a privileged context
      AccessController.doPrivileged((PrivilegedAction<Object>) () -> {
        SAMLAuthenticationInfoHandler.addAuthenticationInfo(session, authenticationInfo);
        return null;
      });
    } else {
      throw new SAMLException(Lexicon.make("saml").get("saml.exception.noSSOScheme"));
    }
  }

  private String prepareUser(BSAMLAuthenticationScheme samlScheme, Response samlResponse) throws SAMLException {
    Map<String, List<String>> rawUserAttributes = samlResponse.getUserAttributes();
    Map<String, BValue> userAttributes = prepareAttributes(rawUserAttributes, samlScheme);
    // prepare the user (using the attributes)
    String username = userAttributes.getOrDefault("username", BString.make(samlResponse.getNameId())).toString();
    BUserService userService = (BUserService) Sys.getService(BUserService.TYPE);
    BUser user = userService.getUser(username);
    boolean addUser = false;
    if (user == null) {
      user = new BUser();
      addUser = true;
    }
    user.setAuthenticator(samlScheme.getDefaultAuthenticator());
    // look up the prototype named in the attributes
    BUserPrototypes userPrototypes = userService.getUserPrototypes();
    BString prototypeName = (BString) userAttributes.get("prototypeName");
    BValue proto =  userPrototypes.get(SlotPath.escape(prototypeName.getString()));
    if (proto instanceof BUserPrototype) {
      BUserPrototype prototype = (BUserPrototype) proto;
      if (addUser) {
        userService.add(EscUtil.slot.escape(username), user);
      }
      prototype.updateUserFromPrototype(user, userAttributes, !prototypeName.getString().equals(user.getPrototypeName()));
      // set flag bit 1 on both properties
      user.setFlags(BUser.authenticationSchemeName, user.getFlags(BUser.authenticationSchemeName) | 1);
      user.setFlags(BUser.prototypeName, user.getFlags(BUser.prototypeName) | 1);
    } else {
      throw new SAMLConfigurationException(Lexicon.make("saml").get("saml.exception.badPrototype"));
    }

    return username;
  }

  private Map<String, BValue> prepareAttributes(Map<String, List<String>> rawUserAttributes, BSAMLAuthenticationScheme samlScheme)
  {
    Map<String, BValue> userAttributes = new HashMap<>();
    Set<Integer> propertyTypes = new HashSet<>(types);  // set of property types we have not found a value for yet

    // go through mappings in scheme before generating values using default SAMLUserProperty tags
    Set<BSAMLAttributeMapping> mappings = samlScheme.getAttributeMappings();
    for (BSAMLAttributeMapping mapping : mappings) {
      BSAMLUserProperty userProperty = mapping.getUserProperty();
      BSAMLUserPropertyType mappingType = userProperty.getUserPropertyType();
      int mappingTypeOrdinal = mappingType.getOrdinal();

      // We are ignoring duplicate mappings to the same user property
      if (!propertyTypes.contains(mappingTypeOrdinal)) {
        SAMLUtils.log.log(Level.FINE, Lexicon.make("saml").getText("saml.exception.duplicateAttribute", new Object[] { mappingType.getTag(), mapping.getSAMLAttributeName() }));
      }
      else {
        List<String> attributeValues = rawUserAttributes.get(mapping.getSAMLAttributeName());
        if (attributeValues != null) {
          try {
            userAttributes.put(mappingType.getTag(), userProperty.makeBValueFromAttribute(attributeValues));
            SAMLUtils.log(Level.FINER, () -> String.format("Processed Niagara attribute <%s> with value <%s>", mappingType.getTag(), userAttributes.get(mappingType.getTag())));
            propertyTypes.remove(mappingTypeOrdinal);  // we have found a value, so don't try the default property
          } catch (SAMLException e) {
            SAMLUtils.log(Level.FINE, Lexicon.make("saml").getText("saml.exception.cannotParseAttribute", new Object[] { mapping.getSAMLAttributeName() }), e);
          }
        }
      }
    }

    // use default property tag values for whatever we have not found a corresponding mapping for
    for (int typeOrdinal : propertyTypes) {
      BSAMLUserPropertyType propertyType = BSAMLUserPropertyType.make(typeOrdinal);
        List<String> attributeValues = rawUserAttributes.get(propertyType.getTag());
        if (attributeValues != null) {
          try {
            BSAMLUserProperty property = BSAMLUserPropertyType.generateSAMLUserProperty(propertyType);
            userAttributes.put(propertyType.getTag(), property.makeBValueFromAttribute(attributeValues));
            SAMLUtils.log(Level.FINER, () -> String.format("Processed Niagara attribute <%s> with value <%s>", propertyType.getTag(), userAttributes.get(propertyType.getTag())));

          } catch (SAMLException e) {
            SAMLUtils.log(Level.FINE, Lexicon.make("saml").getText("saml.exception.cannotParseAttribute", new Object[] { propertyType.getTag() }), e);
          }
        }
    }

    // if the user does not have a prototype, then default to the system default prototype
    if (userAttributes.get("prototypeName") == null) {
      userAttributes.put("prototypeName", BString.make(BUserService.getService().getUserPrototypes().getAlternateDefaultPrototype()));
    }

    // make the current authentication scheme the user's authentication scheme
    userAttributes.put("authenticationSchemeName", BString.make(samlScheme.getName()));

    return userAttributes;
  }

  private static final String SAML_RESPONSE_NAME = "SAMLResponse";
  private static final Set<Integer> types = Collections.unmodifiableSet(
    Arrays.stream(BSAMLUserPropertyType.DEFAULT.getRange().getOrdinals())
      .boxed()
      .collect(Collectors.toSet())
  );
}

/*
 * Resolves parts of an incoming IdP request against the SAML IdP service's configuration: the
 * circle of trust named by the request URI's last path segment, and the service provider in that
 * circle whose address matches the request's issuer URL. Both methods throw instead of returning
 * null, so callers use the result directly.
 */
package com.tridium.saml.idp;

import com.tridium.saml.SAMLAuthnRequestException;
import com.tridium.saml.SAMLException;
import com.tridium.saml.SAMLIdPConfigurationException;
import com.tridium.saml.SAMLLoginException;

import javax.baja.sys.Sys;
import javax.baja.util.BUuid;
import javax.servlet.http.HttpServletRequest;

public class SAMLIdPServletUtil
{

  /*
   * Get the circle of trust UUID from the URL and resolve it to an active circle of trust.
   * There must be a match for this request to continue.
   */
  static BCircleOfTrust getCircleOfTrust(HttpServletRequest httpRequest)
      throws SAMLException
  {
    BSAMLIdPService idpService = (BSAMLIdPService) Sys.findService(BSAMLIdPService.TYPE)
        .orElseThrow(() -> new SAMLIdPConfigurationException("No SAML IdP Service configured. Cannot validate Circle of Trust"));

    // a valid URL will have a uuid tagged to it
    String[] urlParts = httpRequest.getRequestURI().split("/");
    // The UUID is the text after the final slash, so "/saml/idp/auth/httpredirect/cot/abc" yields
    // "abc"; getRequestURI excludes the query string.
    String requestedUuid = urlParts[urlParts.length - 1];

    try
    {
      BCircleOfTrust circleOfTrust = idpService.getCircleOfTrust(BUuid.make(requestedUuid));
      if (circleOfTrust == null)
      {
        throw new SAMLAuthnRequestException(
            "Could not find requested circle of trust <" + requestedUuid + ">");
      }
      if (!circleOfTrust.getEnabled())
      {
        throw new SAMLAuthnRequestException(
            "Requested circle of trust <" + requestedUuid + "> is disabled");
      }
      return circleOfTrust;
    }
    catch (Exception e)
    {
      // Every failure, including the not-found and disabled exceptions thrown above and any
      // failure of BUuid.make, is wrapped here with the original exception as cause.
      throw new SAMLException("Could not parse requested circle of trust <" +
          requestedUuid + ">", e);
    }
  }

  static BStationServiceProvider getStationServiceProvider(BCircleOfTrust circleOfTrust,
      String issuerUrl)
      throws SAMLLoginException
  {
    BStationServiceProviderFolder serviceProviderFolder = circleOfTrust.getServiceProviders();
    BStationServiceProvider provider =
        serviceProviderFolder.getStationServiceProviderByAddress(issuerUrl);
    // A null provider means no service provider in this circle has a matching address.
    if (provider == null)
    {
      throw new SAMLLoginException("The given issuer URL <" + issuerUrl + "> is not part of the requested circle of trust <" +
          circleOfTrust.getName() + ">");
    }
    return provider;
  }
}

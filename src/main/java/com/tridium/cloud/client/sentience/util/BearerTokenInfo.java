/*
 * Decodes the header and claims segments of a JWT-style bearer token into read-only fields:
 * algorithm, system id and type, issuer, audience, and not-before and expiry times. No signature
 * is checked. The constructor and fromString fill every field. An empty string resets them through
 * clear. Malformed input also resets them and then sets the algorithm to INVALID_JWT_FORMAT, a
 * marker callers can test.
 */
package com.tridium.cloud.client.sentience.util;

import com.tridium.json.JSONObject;
import com.tridium.json.JSONTokener;

import java.io.StringReader;
import java.util.Base64;

import javax.baja.sys.BAbsTime;
import javax.baja.timezone.BTimeZone;

public class BearerTokenInfo
{
  // Header
  private static final String JWT_ALGORITHM        = "alg";
  
  // Claims
  private static final String JWT_ISSUER           = "iss";
  private static final String JWT_AUDIENCE         = "aud";
  private static final String JWT_EXPIRATION       = "exp";
  private static final String JWT_NOT_BEFORE       = "nbf";
  
  public static final String INVALID_JWT_FORMAT    = "Invalid JWT format";

  private String        algorithm;
  private String        systemId;
  private String        systemType;
  
  private String        issuer;
  private String        audience;
  private javax.baja.sys.BAbsTime notBefore;
  private javax.baja.sys.BAbsTime expirationTime;
  
  public String getAlgorithm()        { return algorithm      ; }
  public String getSystemId()         { return systemId       ; }
  public String getSystemType()       { return systemType     ; }
  
  public String getIssuer()           { return issuer         ; }
  public String getAudience()         { return audience       ; }
  
  public javax.baja.sys.BAbsTime getNotBefore()      { return notBefore      ; }
  public javax.baja.sys.BAbsTime getExpirationTime() { return expirationTime ; }
  
  /**
   * A null token throws NullPointerException at the isEmpty check instead of being treated as
   * empty.
   */
  public BearerTokenInfo(String idjwt)
  {
    fromString(idjwt);
  }
  
  public void fromString(String idjwt)
  {
    if (!idjwt.isEmpty())
    {
      // Only the first two parts are read, so a token of just header and claims, such as "h.c", is
      // accepted as well as the usual three-part form.
      String[] jwtParts = idjwt.split("\\.");
      if (jwtParts != null && jwtParts.length >= 2) 
      {
        try {
          // URL-safe characters are mapped to the basic alphabet before decoding, so both
          // alphabets are accepted.
          String joseHdr = new String (java.util.Base64.getDecoder().decode(jwtParts[0].replace('-', '+').replace('_', '/')));
          
          JSONTokener    tokener = new JSONTokener(new StringReader(joseHdr));
          JSONObject     obj     = new JSONObject(tokener);
          algorithm              = obj.getString(JWT_ALGORITHM);
          
          // Characters outside the Base64 alphabet throw here, and the catch below turns that into
          // the invalid state.
          String jwtClaims = new String (java.util.Base64.getDecoder().decode(jwtParts[1].replace('-', '+').replace('_', '/')));
          tokener                = new JSONTokener(new StringReader(jwtClaims));
          obj                    = new JSONObject(tokener);
          // getString and getInt throw when a claim is missing or of the wrong type, so one absent
          // claim discards every field already set.
          systemId               = obj.getString("SystemId");
          systemType             = obj.getString("SystemType");
          issuer                 = obj.getString(JWT_ISSUER);
          audience               = obj.getString(JWT_AUDIENCE);
          
          // claim times are seconds since the epoch (UTC), shown in local time
          notBefore = javax.baja.sys.BAbsTime.make(javax.baja.sys.BAbsTime.make(obj.getInt(JWT_NOT_BEFORE) * 1000L, javax.baja.timezone.BTimeZone.UTC), 
                                                   javax.baja.timezone.BTimeZone.getLocal());
          // Multiplying by 1000L widens to long before the product, so a seconds value of
          // 1700000000 becomes 1700000000000 ms without int overflow.
          expirationTime = javax.baja.sys.BAbsTime.make(javax.baja.sys.BAbsTime.make(obj.getInt(JWT_EXPIRATION) * 1000L, javax.baja.timezone.BTimeZone.UTC), 
                                                        javax.baja.timezone.BTimeZone.getLocal());
        }
        catch (Exception err)
        {
          invalid();
        }
      }
      else
      {
        invalid();
      }
    }
    else
    {
      clear();
    }
  }
  
  private void invalid()
  {
    clear();
    // clear runs first so no partly parsed value survives beside the marker.
    algorithm = INVALID_JWT_FORMAT;
  }
  
  public void clear()
  {
    algorithm = "";
    systemId    = "";
    // Cleared and invalid instances still report this system type, not an empty string.
    systemType    = "n4-station";
    
    issuer = "";
    audience = "";
    
    notBefore = javax.baja.sys.BAbsTime.DEFAULT;
    expirationTime = javax.baja.sys.BAbsTime.DEFAULT;
  }
}

package com.tridium.nc.security;

import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BComponent;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

import org.jose4j.keys.resolvers.VerificationKeyResolver;

/**
 * The cloud applications whose tokens the cloud authentication scheme trusts: one trust mapping
 * per application id.
 */
@NiagaraType
public class BCloudTrustManager
  extends BComponent
{
  /**
   * The key resolver of the application's mapping, or null when the application is not trusted.
   */
  public VerificationKeyResolver getKeyResolver(String appId)
  {
    BAbstractTrustMapping mapping = getMapping(appId);
    return mapping == null ? null : mapping.getKeyResolver();
  }

  /**
   * The audience the application's tokens must name, or null when it is not trusted.
   */
  public String getExpectedAudience(String appId)
  {
    BAbstractTrustMapping mapping = getMapping(appId);
    return mapping == null ? null : mapping.getAudience();
  }

  /**
   * The issuer the application's tokens must name, or null when it is not trusted.
   */
  public String getExpectedIssuer(String appId)
  {
    BAbstractTrustMapping mapping = getMapping(appId);
    return mapping == null ? null : mapping.getIssuer();
  }

  private BAbstractTrustMapping getMapping(String appId)
  {
    if (appId == null)
    {
      return null;
    }
    for (BAbstractTrustMapping mapping : getChildren(BAbstractTrustMapping.class))
    {
      if (appId.equals(mapping.getAppId()))
      {
        return mapping;
      }
    }
    return null;
  }

  @Override
  public boolean isChildLegal(BComponent child)
  {
    return child instanceof BAbstractTrustMapping;
  }

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BCloudTrustManager.class);
}

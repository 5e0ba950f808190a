package com.tridium.nc.security;

import javax.baja.nre.annotations.NiagaraProperties;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BComponent;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

import org.jose4j.keys.resolvers.VerificationKeyResolver;

/**
 * An entry of the cloud trust manager: the cloud application (its id) whose tokens the station
 * trusts, the audience and issuer its tokens must name, and the keys that verify them.
 */
@NiagaraType
@NiagaraProperties({
  @NiagaraProperty(name = "appId", type = "String", defaultValue = ""),
  @NiagaraProperty(name = "audience", type = "String", defaultValue = ""),
  @NiagaraProperty(name = "issuer", type = "String", defaultValue = "")
})
public abstract class BAbstractTrustMapping
  extends BComponent
{
  public static final Property appId = newProperty(0, "", null);
  public String getAppId() { return getString(appId); }
  public void setAppId(String v) { setString(appId, v, null); }

  public static final Property audience = newProperty(0, "", null);
  public String getAudience() { return getString(audience); }
  public void setAudience(String v) { setString(audience, v, null); }

  public static final Property issuer = newProperty(0, "", null);
  public String getIssuer() { return getString(issuer); }
  public void setIssuer(String v) { setString(issuer, v, null); }

  /**
   * The resolver of the keys that verify the application's tokens, or null when there are none.
   */
  public abstract VerificationKeyResolver getKeyResolver();

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BAbstractTrustMapping.class);
}

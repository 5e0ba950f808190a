package com.tridium.saml.idp;

import javax.baja.nre.annotations.NiagaraProperties;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.security.BX509Certificate;
import javax.baja.sys.BComponent;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * <p>Representation of the SAML Service Provider for Niagara station authentication.</p>
 *
 * <p>The service provider is identified by its issuer URL and carries an X.509 certificate.</p>
 *
 */
@NiagaraType
@NiagaraProperties({
  // The default issuer URL starts with "https", so a new provider lands in the dashboard's OK
  // group until edited. useEncryption only affects the dashboard grouping when the URL lacks that
  // prefix.
  @NiagaraProperty(
    name = "certificate",
    type = "BX509Certificate",
    defaultValue = "BX509Certificate.DEFAULT"
  ),
  @NiagaraProperty(
    name = "issuerUrl",
    type = "String",
    defaultValue = "https://jace.domain.com:443/saml/"
  ),
  @NiagaraProperty(
    name = "useEncryption",
    type = "boolean",
    defaultValue = "true"
  ),
  @NiagaraProperty(
    name = "fromNiagaraNetwork",
    type = "boolean",
    defaultValue = "true"
  )
})
public class BStationServiceProvider
  extends BComponent
{
/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

  //region Property "certificate"

  /**
   * Slot for the {@code certificate} property.
   * @see #getCertificate
   * @see #setCertificate
   */
  public static final Property certificate = newProperty(0, BX509Certificate.DEFAULT, null);

  /**
   * Get the {@code certificate} property.
   * @see #certificate
   */
  public BX509Certificate getCertificate() { return (BX509Certificate)get(certificate); }

  /**
   * Set the {@code certificate} property.
   * @see #certificate
   */
  public void setCertificate(BX509Certificate v) { set(certificate, v, null); }

  //endregion Property "certificate"

  //region Property "issuerUrl"

  /**
   * Slot for the {@code issuerUrl} property.
   * @see #getIssuerUrl
   * @see #setIssuerUrl
   */
  public static final Property issuerUrl = newProperty(0, "https://jace.domain.com:443/saml/", null);

  /**
   * Get the {@code issuerUrl} property.
   * @see #issuerUrl
   */
  public String getIssuerUrl() { return getString(issuerUrl); }

  /**
   * Set the {@code issuerUrl} property.
   * @see #issuerUrl
   */
  public void setIssuerUrl(String v) { setString(issuerUrl, v, null); }

  //endregion Property "issuerUrl"

  //region Property "useEncryption"

  /**
   * Slot for the {@code useEncryption} property.
   * @see #getUseEncryption
   * @see #setUseEncryption
   */
  public static final Property useEncryption = newProperty(0, true, null);

  /**
   * Get the {@code useEncryption} property.
   * @see #useEncryption
   */
  public boolean getUseEncryption() { return getBoolean(useEncryption); }

  /**
   * Set the {@code useEncryption} property.
   * @see #useEncryption
   */
  public void setUseEncryption(boolean v) { setBoolean(useEncryption, v, null); }

  //endregion Property "useEncryption"

  //region Property "fromNiagaraNetwork"

  /**
   * Slot for the {@code fromNiagaraNetwork} property.
   * @see #getFromNiagaraNetwork
   * @see #setFromNiagaraNetwork
   */
  public static final Property fromNiagaraNetwork = newProperty(0, true, null);

  /**
   * Get the {@code fromNiagaraNetwork} property.
   * @see #fromNiagaraNetwork
   */
  public boolean getFromNiagaraNetwork() { return getBoolean(fromNiagaraNetwork); }

  /**
   * Set the {@code fromNiagaraNetwork} property.
   * @see #fromNiagaraNetwork
   */
  public void setFromNiagaraNetwork(boolean v) { setBoolean(fromNiagaraNetwork, v, null); }

  //endregion Property "fromNiagaraNetwork"

  //region Type

  @Override
  public Type getType() { return TYPE; }
  // The folder's isChildLegal compares against this TYPE by identity, so subclasses of this
  // component cannot be added there.
  public static final Type TYPE = Sys.loadType(BStationServiceProvider.class);

  //endregion Type

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

  @Override
  public boolean isParentLegal(BComponent parent) {
    // must be in a station service provider folder
    return parent.getType().is(BStationServiceProviderFolder.TYPE);
  }

  /**
   * <p>Constructs and returns the assertion consumer service endpoint URL from the issuer URL.</p>
   * @return The issuer URL with "assertionConsumerService" appended.
   */
  public String getAcsUrl() {
    return getIssuerUrl() + "assertionConsumerService";
  }
}

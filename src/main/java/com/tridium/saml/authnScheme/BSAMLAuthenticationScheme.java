package com.tridium.saml.authnScheme;

import com.tridium.authn.NiagaraLoginConfiguration;
import com.tridium.saml.attributes.BSAMLAttributeMapper;
import com.tridium.saml.attributes.BSAMLAttributeMapping;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import javax.baja.authn.BSSOAuthenticationScheme;
import javax.baja.nre.annotations.Facet;
import javax.baja.nre.annotations.NiagaraProperties;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.security.BAbstractAuthenticator;
import javax.baja.security.BBlankAuthenticator;
import javax.baja.sys.BFacets;
import javax.baja.sys.BString;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.Configuration;

/**
 * BSAMLAuthenticationScheme is an AuthenticationScheme for the SAML 2.0 protocol.
 */
@NiagaraType
@NiagaraProperties({
  // Defaults for the identity provider host, port and login path are placeholders and must be
  // replaced before the scheme can reach a real identity provider.
  @NiagaraProperty(
    name = "entityId",
    type = "String",
    defaultValue = ""
  ),
  @NiagaraProperty(
    name = "idpHostURL",
    type = "String",
    defaultValue = "https://idp.domain.com",
    facets = @Facet(name = "BFacets.FIELD_EDITOR", value = "BString.make(\"workbench:HTTPHostnameFE\")")
  ),
  @NiagaraProperty(
    name = "idpHostPort",
    type = "int",
    defaultValue = "443",
    facets = {
      @Facet(name = "BFacets.MIN", value = "1"),
      @Facet(name = "BFacets.MAX", value = "65535"),
      @Facet(name = "BFacets.RADIX", value = "10")
    }
  ),
  @NiagaraProperty(
    name = "idpLoginPath",
    type = "String",
    defaultValue = "/path/to/login"
  ),
  @NiagaraProperty(
    name = "idpCert",
    type = "String",
    defaultValue = "",
    facets = {
      @Facet(name = "BFacets.FIELD_EDITOR", value = "BString.make(\"workbench:UserTrustCertificateAliasFE\")"),
      @Facet(name = "BFacets.UX_FIELD_EDITOR", value = "BString.make(\"webEditors:CertificateAliasEditor\")"),
      @Facet(name = "\"storeId\"", value = "BString.make(\"USER_TRUST_STORE\")"),
      @Facet(name = "\"purposeId\"", value = "BString.make(\"\")")
    }
  ),
  @NiagaraProperty(
    name = "samlServerCert",
    type = "String",
    defaultValue = "",
    facets = {
      @Facet(name = "BFacets.FIELD_EDITOR", value = "BString.make(\"workbench:CertificateAliasFE\")"),
      @Facet(name = "BFacets.UX_FIELD_EDITOR", value = "BString.make(\"webEditors:CertificateAliasEditor\")")
    }
  )
})
public final class BSAMLAuthenticationScheme extends BSSOAuthenticationScheme
{
//region Property "entityId"

  /**
   * Slot for the {@code entityId} property.
   * @see #getEntityId
   * @see #setEntityId
   */
  public static final Property entityId = newProperty(0, "",
  null);

  /**
   * Get the {@code entityId} property.
   * @see #entityId
   */
  public String getEntityId() {  return getString(entityId); }

  /**
   * Set the {@code entityId} property.
   * @see #entityId
   */
  public void setEntityId(String v) {  setString(entityId, v, null); }

//endregion Property "entityId"

//region Property "idpHostURL"

  /**
   * Slot for the {@code idpHostURL} property.
   * @see #getIdpHostURL
   * @see #setIdpHostURL
   */
  public static final Property idpHostURL = newProperty(0, "https://idp.domain.com", BFacets.make(BFacets.FIELD_EDITOR, BString.make("workbench:HTTPHostnameFE")));

  /**
   * Get the {@code idpHostURL} property.
   * @see #idpHostURL
   */
  public String getIdpHostURL() {   return getString(idpHostURL); }

  /**
   * Set the {@code idpHostURL} property.
   * @see #idpHostURL
   */
  public void setIdpHostURL(String v) {
    // The null context means this change is reported as an ordinary property change.
    setString(idpHostURL, v, null); }

//endregion Property "idpHostURL"

//region Property "idpHostPort"

  /**
   * Slot for the {@code idpHostPort} property.
   * @see #getIdpHostPort
   * @see #setIdpHostPort
   */
  public static final Property idpHostPort = newProperty(0, 443, BFacets.make(BFacets.make(BFacets.make(BFacets.MIN,1),BFacets.make(BFacets.MAX,65535)),BFacets.make(BFacets.RADIX,10)));

  /**
   * Get the {@code idpHostPort} property.
   * @see #idpHostPort
   */
  public int getIdpHostPort() { return getInt(idpHostPort); }

  /**
   * Set the {@code idpHostPort} property.
   * @see #idpHostPort
   */
  public void setIdpHostPort(int v) {  setInt(idpHostPort, v, null); }

//endregion Property "idpHostPort"

//region Property "idpLoginPath"

  /**
   * Slot for the {@code idpLoginPath} property.
   * @see #getIdpLoginPath
   * @see #setIdpLoginPath
   */
  public static final Property idpLoginPath = newProperty(0, "/path/to/login",
  null);

  /**
   * Get the {@code idpLoginPath} property.
   * @see #idpLoginPath
   */
  public String getIdpLoginPath() {   return getString(idpLoginPath); }

  /**
   * Set the {@code idpLoginPath} property.
   * @see #idpLoginPath
   */
  public void setIdpLoginPath(String v) {    setString(idpLoginPath, v, null); }

//endregion Property "idpLoginPath"

//region Property "idpCert"

  /**
   * Slot for the {@code idpCert} property.
   * @see #getIdpCert
   * @see #setIdpCert
   */
  public static final Property idpCert = newProperty(0, "", BFacets.make(BFacets.make(BFacets.make(BFacets.make("fieldEditor",BString.make("workbench:UserTrustCertificateAliasFE")),BFacets.make("uxFieldEditor",BString.make("webEditors:CertificateAliasEditor"))),BFacets.make("storeId",BString.make("USER_TRUST_STORE"))),BFacets.make("purposeId",BString.make(""))));

  /**
   * Get the {@code idpCert} property.
   * @see #idpCert
   */
  public String getIdpCert() {  return getString(idpCert); }

  /**
   * Set the {@code idpCert} property.
   * @see #idpCert
   */
  public void setIdpCert(String v) { 
    // The stored value is a certificate alias in the user trust store, as the storeId facet shows,
    // not the certificate itself.
    setString(idpCert, v, null);
  }

//endregion Property "idpCert"

//region Property "samlServerCert"

  /**
   * Slot for the {@code samlServerCert} property.
   * @see #getSamlServerCert
   * @see #setSamlServerCert
   */
  public static final Property samlServerCert = newProperty(0, "", BFacets.make(BFacets.make(BFacets.FIELD_EDITOR,BString.make("workbench:CertificateAliasFE")),BFacets.make(BFacets.UX_FIELD_EDITOR,BString.make("webEditors:CertificateAliasEditor"))));

  /**
   * Get the {@code samlServerCert} property.
   * @see #samlServerCert
   */
  public String getSamlServerCert() { return getString(samlServerCert); }

  /**
   * Set the {@code samlServerCert} property.
   * @see #samlServerCert
   */
  public void setSamlServerCert(String v) {  setString(samlServerCert, v, null); }

//endregion Property "samlServerCert"

//region Type

  @Override
  public Type getType() { return TYPE; }
  // Type handle used by BWebSAMLCallbackHandler's agent registration under the name
  // saml:SAMLAuthenticationScheme.
  public static final Type TYPE = Sys.loadType(BSAMLAuthenticationScheme.class);

//endregion Type

  public static final String SCHEME_NAME = "n4saml";
  
  /**
   * Method to get a human readable scheme name
   * @return String scheme name
   */
  public String getSchemeName()
  {
   // Constant name, so renaming the scheme component leaves the scheme name unchanged.
   return SCHEME_NAME;
  }
  
  /**
   * Method to get this user's login configuration
   * @return Configuration
   */
  public Configuration getLoginConfiguration()
  {
    // Built lazily on first use and then reused; two threads racing here may each build a
    // configuration, and the last write wins.
    if (configuration == null) {
      // A single REQUIRED SAMLLoginModule with empty options, so login succeeds only when that
      // module accepts the SAML authentication info.
      configuration = new NiagaraLoginConfiguration(
        SAMLLoginModule.class.getName(),
        AppConfigurationEntry.LoginModuleControlFlag.REQUIRED,
        new HashMap<String, Object>());
    }
    return configuration;
  }
  
  /**
   * Method to get the default authenticator, a blank authenticator
   * @return BAbstractAuthenticator
   */
  public BAbstractAuthenticator getDefaultAuthenticator()
  {
    // A fresh blank authenticator on each call, since SAML users carry no local password.
    return new BBlankAuthenticator();
  }
  
  
  /**
   * Scheme does support remote users.
   */
  @Override
  public boolean supportsRemoteUsers() {
    // Returns true so that users authenticated by a remote identity provider may use this scheme.
    return true;
  }
  
  public String getLoginRedirectURL() {
    // Relative path of the SAML relying party endpoint that browsers are sent to for login.
    return "/saml/samlrp";
  }

  public Set<BSAMLAttributeMapping> getAttributeMappings() {
    // Only direct BSAMLAttributeMapper children are searched, and within each one only its direct
    // BSAMLAttributeMapping children.
    BSAMLAttributeMapper[] attributeMappers = getChildren(BSAMLAttributeMapper.class);
    // A set, so a mapping listed more than once appears only once. The result is empty when there
    // are no mappers, and it is a new copy on each call.
    Set<BSAMLAttributeMapping> attributeMappings = new HashSet<BSAMLAttributeMapping>();
    for (BSAMLAttributeMapper mapper : attributeMappers) {
      Collections.addAll(attributeMappings, mapper.getChildren(BSAMLAttributeMapping.class));
    }
    return attributeMappings;
  }
  
  // Cached by getLoginConfiguration and never reset, so the login configuration is fixed for the
  // life of this instance.
  private Configuration configuration = null;
}

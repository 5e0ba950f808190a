package com.tridium.provisioningNiagara.saml;

import com.tridium.authn.BAuthenticationService;
import com.tridium.crypto.core.cert.CertUtils;
import com.tridium.crypto.core.cert.KeyPurpose;
import com.tridium.crypto.core.cert.NCertificateParameters;
import com.tridium.crypto.core.io.CoreCryptoManager;
import com.tridium.crypto.core.io.ICoreCryptoManager;
import com.tridium.crypto.core.io.ICoreKeyStore;
import com.tridium.crypto.core.io.ICoreTrustStore;
import com.tridium.fox.sys.BFoxSession;
import com.tridium.nd.BNiagaraStation;
import com.tridium.platcrypto.core.BCertManagerService;
import com.tridium.platcrypto.fox.ChannelCryptoManager;
import com.tridium.provisioningNiagara.ProvisioningConnectionUtil;

import java.net.MalformedURLException;
import java.net.URL;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.baja.batchJob.BBatchJobService;
import javax.baja.batchJob.driver.BDeviceJobStep;
import javax.baja.batchJob.driver.BDeviceStepDetails;
import javax.baja.batchJob.driver.DeviceNetworkJobOp;
import javax.baja.driver.BDevice;
import javax.baja.firewall.BServerPort;
import javax.baja.job.BJobState;
import javax.baja.naming.BOrd;
import javax.baja.nre.annotations.NiagaraProperties;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.security.BX509Certificate;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.BInteger;
import javax.baja.sys.BString;
import javax.baja.sys.BValue;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BFormat;
import javax.baja.util.BTypeSpec;
import javax.baja.util.Lexicon;

/**
 * Agent implementation for configuring an IdP & SAML authentication Scheme on a peer.
 *
 */
@NiagaraType
@NiagaraProperties( {
  @NiagaraProperty( name = "loginButtonTextFormat", type = "baja:Format", defaultValue = "BFormat.make(\"Log in with %displayName%\")"),
  @NiagaraProperty( name = "samlSigningCertAlias", type = "String", defaultValue = "BString.DEFAULT"),
  @NiagaraProperty( name = "idpCertificateAlias", type = "String", defaultValue = "BString.DEFAULT"),

  // SAML signing certificate generation parameters
  @NiagaraProperty( name = "generateSAMLSigningCertificate", type = "boolean", defaultValue = "false"),
  @NiagaraProperty( name = "commonName", type = "String", defaultValue = "BString.DEFAULT"),
  @NiagaraProperty( name = "organizationalUnit", type = "String", defaultValue = "BString.DEFAULT"),
  @NiagaraProperty( name = "organization", type = "String", defaultValue = "BString.DEFAULT"),
  @NiagaraProperty( name = "locality", type = "String", defaultValue = "BString.DEFAULT"),
  @NiagaraProperty( name = "stateProvince", type = "String", defaultValue = "BString.DEFAULT"),
  @NiagaraProperty( name = "countryCode", type = "String", defaultValue = "BString.DEFAULT"),
  @NiagaraProperty( name = "notBefore", type = "baja:AbsTime", defaultValue = "BAbsTime.DEFAULT"),
  @NiagaraProperty( name = "notAfter", type = "baja:AbsTime", defaultValue = "BAbsTime.DEFAULT"),
  @NiagaraProperty( name = "keySize", type = "int", defaultValue = "2048"),
  @NiagaraProperty( name = "alternateServerName", type = "String", defaultValue = "BString.DEFAULT"),
  @NiagaraProperty( name = "emailAddress", type = "String", defaultValue = "BString.DEFAULT"),
})
public class BConfigureNiagaraIdPAndSAMLSchemeJobStep
  extends BDeviceJobStep
{

  ////////////////////////////////////////////////////////////////
  // Properties
  ////////////////////////////////////////////////////////////////

  /**
   * Slot for the loginButton.
   * Where %displayName% is a placeholder for the remote IdP station display name.
   *
   */
  public static final Property loginButtonTextFormat = newProperty(0, BFormat.make("Log in with %displayName%"), null );

  /**
   * Get the loginButtonTextFormat property.
   * Where %displayName% is a placeholder for the remote IdP station display name.
   *
   */
  public BFormat getLoginButtonTextFormat() { return (BFormat)get( loginButtonTextFormat ); }

  /**
   * Set the loginButtonTextFormat property.
   * Where %displayName% is a placeholder for the remote IdP station display name.
   *
   */
  public void setLoginButtonTextFormat(BFormat v ) { set( loginButtonTextFormat, v, null ); }
  /**
   * Slot for the samlSigningCertAlias.
   *
   */
  public static final Property samlSigningCertAlias = newProperty(0, BString.DEFAULT, null );

  /**
   * Get the samlSigningCertAlias property.
   *
   */
  public String getSamlSigningCertAlias() { return getString(samlSigningCertAlias ); }

  /**
   * Set the samlSigningCertAlias property.
   *
   */
  public void setSamlSigningCertAlias(String v ) { setString( samlSigningCertAlias, v, null ); }

  /**
   * Slot for the idpCertificateAlias.
   *
   */
  public static final Property idpCertificateAlias = newProperty(0, BString.DEFAULT, null );

  /**
   * Get the idpCertificateAlias property.
   *
   */
  public String getIdpCertificateAlias() { return getString( idpCertificateAlias ); }

  /**
   * Set the idpCertificateAlias property.
   *
   */
  public void setIdpCertificateAlias(String v ) { setString( idpCertificateAlias, v, null ); }

  /**
   * Slot for the GenerateSAMLSigningCertificate.
   *
   */
  public static final Property generateSAMLSigningCertificate =
    newProperty(0, false, null );

  /**
   * Get the generateSAMLSigningCertificate property.
   *
   */
  public boolean getGenerateSAMLSigningCertificate()
  {
    return getBoolean( generateSAMLSigningCertificate );
  }

  /**
   * Set the generateSAMLSigningCertificate property.
   *
   */
  public void setGenerateSAMLSigningCertificate(boolean v)
  {
    setBoolean( generateSAMLSigningCertificate, v, null );
  }

  /**
   * Slot for the CommonName (CN) of the SAML IdP generated signing certificate.
   *
   */
  public static final Property commonName =
    newProperty(0, BString.DEFAULT, null );

  /**
   * Get the CommonName (CN) of the SAML IdP generated signing certificate.
   *
   */
  public String getCommonName()
  {
    return getString( commonName );
  }

  /**
   * Set the CommonName (CN) of the SAML IdP generated signing certificate.
   *
   */
  public void setCommonName( String v )
  {
    setString( commonName, v, null );
  }

  /**
   * Slot for the OrganizationalUnit (OU) of the SAML IdP generated signing cert.
   *
   */
  public static final Property organizationalUnit =
    newProperty(0, BString.DEFAULT, null );

  /**
   * Get the OrganizationalUnit (OU) of the SAML IdP generated signing cert.
   *
   */
  public String getOrganizationalUnit()
  {
    return getString( organizationalUnit );
  }

  /**
   * Set the OrganizationalUnit (OU) of the SAML IdP generated signing cert.
   *
   */
  public void setOrganizationalUnit( String v )
  {
    setString( organizationalUnit, v, null );
  }

  /**
   * Slot for the Organization (O) of the SAML IdP generated signing cert.
   *
   */
  public static final Property organization =
    newProperty(0, BString.DEFAULT, null );

  /**
   * Get the Organization (O) of the SAML IdP generated signing cert.
   *
   */
  public String getOrganization()
  {
    return getString( organization );
  }

  /**
   * Set the Organization (O) of the SAML IdP generated signing cert.
   *
   */
  public void setOrganization( String v )
  {
    setString( organization, v, null );
  }

  /**
   * Slot for the Locality (L) of the SAML IdP generated signing cert.
   *
   */
  public static final Property locality =
    newProperty(0, BString.DEFAULT, null );

  /**
   * Get the Locality (L) of the SAML IdP generated signing cert.
   *
   */
  public String getLocality()
  {
    return getString( locality );
  }

  /**
   * Set the Locality (L) of the SAML IdP generated signing cert.
   *
   */
  public void setLocality( String v )
  {
    setString( locality, v, null );
  }

  /**
   * Slot for the State or province (ST) of the SAML IdP generated signing cert.
   *
   */
  public static final Property stateProvince =
    newProperty(0, BString.DEFAULT, null );

  /**
   * Get the State or province (ST) of the SAML IdP generated signing cert.
   *
   */
  public String getStateProvince()
  {
    return getString( stateProvince );
  }

  /**
   * Set the State or province (ST) of the SAML IdP generated signing cert.
   *
   */
  public void setStateProvince( String v )
  {
    setString( stateProvince, v, null );
  }

  /**
   * Slot for the CountryCode (C) of the SAML IdP generated signing certificate.
   *
   */
  public static final Property countryCode =
    newProperty(0, BString.DEFAULT, null );

  /**
   * Get the CountryCode (C) of the SAML IdP generated signing certificate.
   *
   */
  public String getCountryCode()
  {
    return getString( countryCode );
  }

  /**
   * Set the CountryCode (C) of the SAML IdP generated signing certificate.
   *
   */
  public void setCountryCode( String v )
  {
    setString( countryCode, v, null );
  }

  /**
   * Slot for the Start time of the SAML IdP generated signing certificate.
   *
   */
  public static final Property notBefore =
    newProperty(0, BAbsTime.DEFAULT, null );

  /**
   * Get the Start time of the SAML IdP generated signing certificate.
   *
   */
  public BAbsTime getNotBefore()
  {
    return (BAbsTime)get( notBefore );
  }

  /**
   * Set the Start time of the SAML IdP generated signing certificate.
   *
   */
  public void setNotBefore(BAbsTime v )
  {
    set( notBefore, v, null );
  }

  /**
   * Slot for the End time of the SAML IdP generated signing certificate.
   *
   */
  public static final Property notAfter =
    newProperty(0, BAbsTime.DEFAULT, null );

  /**
   * Get the End time of the SAML IdP generated signing certificate.
   *
   */
    public BAbsTime getNotAfter()
    {
        return (BAbsTime) get( notAfter );
    }

  /**
   * Set the End time of the SAML IdP generated signing certificate.
   *
   */
    public void setNotAfter( BAbsTime v )
    {
        set( notAfter, v, null );
    }

  /**
   * Slot for the Key size of the SAML IdP generated signing certificate.
   *
   */
    public static final Property keySize =
        newProperty( 0, 2048, null );

  /**
   * Get the Key size of the SAML IdP generated signing certificate.
   *
   */
    public int getKeySize()
    {
        return getInt( keySize );
    }

  /**
   * Set the Key size of the SAML IdP generated signing certificate.
   *
   */
    public void setKeySize( int v )
    {
        setInt( keySize, v, null );
    }

  /**
   * Slot for the alternate server name of the cert.
   *
   */
    public static final Property alternateServerName =
      newProperty(0, BString.DEFAULT, null );

  /**
   * Get the alternate server name of the cert.
   *
   */
    public String getAlternateServerName()
    {
        return getString( alternateServerName );
    }

  /**
   * Set the alternate server name of the cert.
   *
   */
    public void setAlternateServerName( String v )
    {
        setString( alternateServerName, v, null );
    }

  /**
   * Slot for the emailAddress of the SAML IdP generated signing certificate.
   *
   */
    public static final Property emailAddress =
      newProperty(0, BString.DEFAULT, null );

  /**
   * Get the emailAddress of the SAML IdP generated signing certificate.
   *
   */
    public String getEmailAddress()
    {
        return getString( emailAddress );
    }

  /**
   * Set the emailAddress of the SAML IdP generated signing certificate.
   *
   */
    public void setEmailAddress( String v )
    {
        setString( emailAddress, v, null );
    }

  ////////////////////////////////////////////////////////////////
  // Type
  ////////////////////////////////////////////////////////////////

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType( BConfigureNiagaraIdPAndSAMLSchemeJobStep.class );

  ////////////////////////////////////////////////////////////////
  // Constructor
  ////////////////////////////////////////////////////////////////

  public BConfigureNiagaraIdPAndSAMLSchemeJobStep(){}

  ////////////////////////////////////////////////////////////////
  // BDeviceJobStep
  ////////////////////////////////////////////////////////////////

  @Override
  protected void doRun(BBatchJobService svc, BDeviceStepDetails details, BDevice device, DeviceNetworkJobOp op)
    throws Exception
  {
    BComponent idpService = Sys.getService(Sys.getType(TYPE_SAML_IDP_SERVICE));
    String stationName = device.getName();

    // Should only run one of these at a time. All add to the same list.
    synchronized (encrypterLock) {
      // Only add SamlXmlEncrypter if it doesn't already exist
      Class<?> encrypterClass = Sys.loadClass("samlEncryption", CLASS_SAML_ENCRYPTER);
      if (idpService.getChildren(encrypterClass).length == 0) {
        BTypeSpec encrypterTypeSpec = BTypeSpec.make("samlEncryption:SamlXmlEncrypter");
        // The "?" suffix asks for a unique slot name, so an add never fails on a name clash.
        // Duplicates are prevented only by the getChildren check together with the lock.
        idpService.add("xmlEncrypter?", (BValue)encrypterTypeSpec.getInstance());
      }
    }

    // Get the IdP certificate
    details.message("provisioningNiagara", "ConfigureNiagaraIdPAndSAMLSchemeJobStep.message.acquiringIdPCert");
    X509Certificate idpCertificate = getIdpCertFromService(idpService);

    // Get the circles of trust
    Set<BComponent> activeCirclesOfTrust = getActiveCirclesOfTrust(idpService, stationName);

    try (ProvisioningConnectionUtil util = new ProvisioningConnectionUtil(device, details)) {
      BFoxSession foxSession = util.getEngagedFoxSession();

      // Register the Niagara IdP certificate on the peer target
      details.message("provisioningNiagara", "ConfigureNiagaraIdPAndSAMLSchemeJobStep.message.importIdPCert");
      importIdPCertificate(foxSession, idpCertificate);

      if (getGenerateSAMLSigningCertificate()) {
        details.message("provisioningNiagara", "ConfigureNiagaraIdPAndSAMLSchemeJobStep.message.genServerCert");
        generateSAMLSigningCertificate(foxSession);
        details.message("provisioningNiagara", "ConfigureNiagaraIdPAndSAMLSchemeJobStep.message.genServerCert.success");
      }

      // Get the SAML signing certificate
      details.message("provisioningNiagara", "ConfigureNiagaraIdPAndSAMLSchemeJobStep.message.getServerCert");
      X509Certificate samlSigningCert = getSamlSigningCert(foxSession);

      // The authentication service is a proxy on the peer. Leasing it to depth 2 loads its schemes
      // and their properties, which findExistingMatchingScheme reads next.
      BAuthenticationService authnService = (BAuthenticationService) BOrd.make("service:baja:AuthenticationService").get(foxSession);
      authnService.lease(2);

      for (BComponent circleOfTrust : activeCirclesOfTrust) {
        String remoteEntityId = getRemoteEntityId(foxSession, device);

        // Check if this IdP is already configured on peer authentication service
        BComponent existingMatchingScheme = findExistingMatchingScheme(circleOfTrust, authnService);
        // A scheme that already exists is not an error. It is passed on and reconfigured in place
        // instead of adding a second scheme for the same circle of trust.
        if(existingMatchingScheme != null) {
          // Configuration found, log event
          details.vaMessage("ConfigureNiagaraIdPAndSAMLSchemeJobStep.message.foundRemoteScheme",
              new String[] {circleOfTrust.getName(), existingMatchingScheme.getName()});
        }

        details.vaMessage("ConfigureNiagaraIdPAndSAMLSchemeJobStep.message.confRemoteScheme",
            new String[]{circleOfTrust.getName()});
        configureRemoteAuthenticationScheme(authnService, existingMatchingScheme, circleOfTrust, remoteEntityId);

        // Update the corresponding IdP Service Provider
        BComplex circleOfTrustFolder = (BComplex)circleOfTrust.get(PROP_SERVICE_PROVIDERS_FOLDER);
        // This slot exists because getActiveCirclesOfTrust kept only circles whose service
        // provider folder has a child named after this device.
        BComplex stationServiceProvider = (BComplex)circleOfTrustFolder.get(stationName);

        // The peer's entity id and signing certificate are written back to the local service
        // provider entry under the job's user. This lets the IdP recognise the peer and encrypt
        // assertions for it.
        stationServiceProvider.set(PROP_ISSUER_URL, BString.make(remoteEntityId), op.getUser());
        stationServiceProvider.set(PROP_CERTIFICATE, BX509Certificate.make(samlSigningCert), op.getUser());
        stationServiceProvider.set(PROP_USE_ENCRYPTION, BBoolean.TRUE, op.getUser());
      }
    } catch (SAMLIdPConfigurationJobStepArgsException e) {
      details.vaFailed(e.getLexiconKey(), e.getArgs());
      details.complete(BJobState.failed);
      SAML_PROV_LOG.log(Level.FINE, LEX.get("ConfigureNiagaraIdPAndSAMLSchemeJobStep.failed", null), e);
    } catch (SAMLIdPConfigurationJobStepException e) {
      details.failed(e.getLexiconModule(), e.getLexiconKey());
      details.complete(BJobState.failed);
      SAML_PROV_LOG.log(Level.FINE, LEX.get("ConfigureNiagaraIdPAndSAMLSchemeJobStep.failed", null), e);
    } catch (Exception e) {
      details.failed("provisioningNiagara", "ConfigureNiagaraIdPAndSAMLSchemeJobStep.failed", e);
      details.complete(BJobState.failed);
    }
  }
  @Override
  public Set<BDevice> getParallelExecutionConflicts(BBatchJobService svc, BDevice device, Set<BDevice> allDevices, DeviceNetworkJobOp op)
  {
    // Only conflicts with the device itself
    return Collections.singleton(device);
  }

  // Carries a lexicon key in the provisioningNiagara module, so doRun can report a translated
  // failure message.
  private class SAMLIdPConfigurationJobStepException extends Exception
  {
    private SAMLIdPConfigurationJobStepException(String lexiconKey, Exception e)
    {
      super(e);
      this.lexiconKey = lexiconKey;
    }

    private SAMLIdPConfigurationJobStepException(String lexiconKey)
    {
      this.lexiconKey = lexiconKey;
    }

    String getLexiconModule()
    {
      return "provisioningNiagara";
    }
    String getLexiconKey()
    {
      return lexiconKey;
    }

    private String lexiconKey;
  }

  // Adds format arguments, such as an alias or circle name, for lexicon messages that contain
  // placeholders.
  private class SAMLIdPConfigurationJobStepArgsException extends SAMLIdPConfigurationJobStepException
  {
    private SAMLIdPConfigurationJobStepArgsException(String lexiconKey, Exception e, String... args)
    {
      super(lexiconKey, e);
      this.args = args;
    }

    private SAMLIdPConfigurationJobStepArgsException(String lexiconKey, String... args)
    {
      super(lexiconKey);
      this.args = args;
    }

    String[] getArgs()
    {
      return args;
    }

    String[] args;
  }
  private X509Certificate getIdpCertFromService(BComponent idpService) throws SAMLIdPConfigurationJobStepException
  {
    // The local IdP service stores its signing key by alias. An empty alias means no signing
    // certificate has been chosen yet, and the step fails before opening any connection to the
    // peer.
    String idpCertificateAlias = idpService.get(PROP_IDP_SIGNING_CERT).toString(null);
    if (idpCertificateAlias == null || idpCertificateAlias.isEmpty()) {
      throw new SAMLIdPConfigurationJobStepException("ConfigureNiagaraIdPAndSAMLSchemeJobStep.failed.noIdPCertConfigured");
    }
    try {
      X509Certificate idpCertificate = CoreCryptoManager.get().getKeyStore().getCertificate(idpCertificateAlias);
      if (idpCertificate == null) {
        throw new SAMLIdPConfigurationJobStepArgsException("ConfigureNiagaraIdPAndSAMLSchemeJobStep.failed.couldNotRetrieveIdP", idpCertificateAlias);
      }
      return idpCertificate;
    } catch (Exception e) {
      throw new SAMLIdPConfigurationJobStepArgsException("ConfigureNiagaraIdPAndSAMLSchemeJobStep.failed.couldNotRetrieveIdP", e, idpCertificateAlias);
    }
  }

  // Returns only the circles of trust in which this station is registered as a service provider.
  // The result is empty when there are none, and then doRun configures no schemes. The lookup is
  // done by slot name, so it relies on the device name matching the service provider slot name.
  private Set<BComponent> getActiveCirclesOfTrust(BComponent idpService, String stationName)
  {
    Set<BComponent> activeCirclesOfTrust = new HashSet<>();
    BComponent circleOfTrustFolder = (BComponent) idpService.get(PROP_CIRCLE_OF_TRUST_FOLDER);
    BComponent[] circlesOfTrust = circleOfTrustFolder.getChildComponents();
    for (BComponent circleOfTrust : circlesOfTrust) {

      BComponent stationServiceProviderFolder = (BComponent) circleOfTrust.get(PROP_SERVICE_PROVIDERS_FOLDER);

      if (stationServiceProviderFolder.get(stationName) != null) {
        activeCirclesOfTrust.add(circleOfTrust);
      }
    }
    return activeCirclesOfTrust;
  }

  // The local IdP certificate is stored in the peer's user trust store under the configured alias,
  // which is the same alias written to the scheme's idpCert. This lets the peer verify responses
  // signed by the IdP. Writing to an existing alias replaces that entry.
  private void importIdPCertificate(BFoxSession foxSession, X509Certificate idpCertificate)
    throws SAMLIdPConfigurationJobStepException
  {
    try {
      BCertManagerService remoteCertService =
        (BCertManagerService) BOrd.make("service:platCrypto:CertManagerService").get(foxSession);

      ICoreCryptoManager coreCryptoManager = new ChannelCryptoManager(remoteCertService);
      ICoreTrustStore userTrustStore = coreCryptoManager.getUserTrustStore();
      userTrustStore.setCertificateEntry(getIdpCertificateAlias(), idpCertificate);
      userTrustStore.save();
    } catch (Exception e) {
      throw new SAMLIdPConfigurationJobStepException("ConfigureNiagaraIdPAndSAMLSchemeJobStep.failed.importIdP", e);
    }
  }

  private void generateSAMLSigningCertificate(BFoxSession foxSession)
    throws SAMLIdPConfigurationJobStepException
  {
    try {

      // Optional name parts that are empty are passed as null so they are left out of the DN. The
      // common name is always passed.
      String dn = CertUtils.assembleDN(
        getCommonName(),
        getOrganizationalUnit().length() > 0 ? getOrganizationalUnit() : null,
        getOrganization().length() > 0 ? getOrganization() : null,
        getLocality().length() > 0 ? getLocality() : null,
        getStateProvince().length() > 0 ? getStateProvince() : null,
        getCountryCode().length() > 0 ? getCountryCode() : null);

      // Subject and issuer are the same DN, which makes the certificate self-signed. The notBefore
      // and notAfter times are converted to java.util.Date through their epoch milliseconds.
      NCertificateParameters certParams
        = new NCertificateParameters(
        getSamlSigningCertAlias(),
        dn,
        dn,
        new Date(getNotBefore().getMillis()),
        new Date(getNotAfter().getMillis()),
        getKeySize(),
        KeyPurpose.SERVER_CERT,
        getAlternateServerName().length() > 0 ? getAlternateServerName() : null,
        getEmailAddress().length() > 0 ? getEmailAddress() : null,
        null);

      BCertManagerService remoteCertService =
        (BCertManagerService) BOrd.make("service:platCrypto:CertManagerService").get(foxSession);

      ICoreCryptoManager coreCryptoManager = new ChannelCryptoManager(remoteCertService);
      int requestId = coreCryptoManager.generateSelfSignedCert(certParams);

      // Poll generation status: -1 means failed, 2 means complete
      int status;
      // Polls until the remote generation reports a result, so this step blocks for as long as the
      // peer takes to generate the key pair. Status -1 ends it with a failure and 2 ends it with
      // success; any other value leads to another check one second later.
      while(true) {
        status = coreCryptoManager.getCertGenerationStatus(requestId);
        if(status == -1){
          throw new SAMLIdPConfigurationJobStepException("ConfigureNiagaraIdPAndSAMLSchemeJobStep.failed.serverCertGen");
        } else if(status == 2){
          break;
        }
        try {
          // A one second pause between status checks keeps the peer from being queried in a tight
          // loop over the fox session. An interrupted sleep ends the generation with a failure.
          Thread.sleep(1000);
        } catch (InterruptedException e) {
          Thread.currentThread().interrupt();
          throw new SAMLIdPConfigurationJobStepException("ConfigureNiagaraIdPAndSAMLSchemeJobStep.failed.serverCertGen", e);
        }
      }
    } catch (Exception e) {
      // This also catches the failure thrown inside the loop and wraps it again under the same
      // lexicon key, so the caller sees one key for every generation error.
      throw new SAMLIdPConfigurationJobStepException("ConfigureNiagaraIdPAndSAMLSchemeJobStep.failed.serverCertGen", e);
    }
  }

  // Reads the certificate from the peer's key store under samlSigningCertAlias, whether it was
  // just generated or already existed.
  private X509Certificate getSamlSigningCert(BFoxSession foxSession)
    throws SAMLIdPConfigurationJobStepArgsException
  {
    try {
      BCertManagerService remoteCertService =
        (BCertManagerService) BOrd.make("service:platCrypto:CertManagerService").get(foxSession);

      ICoreCryptoManager coreCryptoManager = new ChannelCryptoManager(remoteCertService);
      ICoreKeyStore remoteKeyStore = coreCryptoManager.getKeyStore();

      X509Certificate samlSigningCert = remoteKeyStore.getCertificate(getSamlSigningCertAlias());
      if (samlSigningCert == null) {
        throw new SAMLIdPConfigurationJobStepArgsException("ConfigureNiagaraIdPAndSAMLSchemeJobStep.failed.serverCertGet", getSamlSigningCertAlias());
      }
      return samlSigningCert;
    }
    catch (Exception e) {
      throw new SAMLIdPConfigurationJobStepArgsException("ConfigureNiagaraIdPAndSAMLSchemeJobStep.failed.serverCertGet", e, getSamlSigningCertAlias());
    }
  }
  private String getRemoteEntityId(BFoxSession foxSession, BDevice device)
  {
    BComponent webService = (BComponent)BOrd.make("service:web:WebService").get(foxSession);
    webService.lease(1);

    // Find active web protocol
    boolean useTls = ((BBoolean)webService.get("httpsEnabled")).getBoolean();
    // HTTPS is preferred whenever it is enabled. When neither protocol is enabled, HTTPS is
    // assumed.
    if (!useTls && !((BBoolean)webService.get("httpEnabled")).getBoolean()) {
      // Neither is enabled, default to https
      useTls = true;
    }

    String protocol = (useTls) ? "https" : "http";
    // The result is "httpsPort" or "httpPort", which must match the web service's port slot names.
    String portPropertyName = String.format("%sPort", protocol);

    int port = ((BServerPort)webService.get(portPropertyName)).getPublicServerPort();
    String stationName = ((BNiagaraStation)device).getRemoteHost().getHostname();

    String remoteStationEntityId = String.format("%s://%s:%s/saml/", protocol, stationName, port);
    SAML_PROV_LOG.fine("Built remote station station id: " + remoteStationEntityId);
    return remoteStationEntityId;
  }

  // A scheme matches when its idpLoginPath equals the redirect path for the circle of trust's
  // unique id. Only the first match is returned, and null means none was found.
  private BComponent findExistingMatchingScheme(BComponent circleOfTrust, BAuthenticationService remoteAuthnService)
  {
    // Search for SAML authnSchemes with an endpoint with matching cot uid
    String circleOfTrustEndpointPath = SAML_IDP_URL_START + circleOfTrust.get(PROP_CIRCLE_OF_TRUST_UID).toString();
    BComponent[] remoteAuthnSchemes = remoteAuthnService.getAuthenticationSchemes().getChildComponents();
    for (BComponent authnScheme : remoteAuthnSchemes) {
      if (authnScheme.getType().is(Sys.getType(TYPE_SAML_SCHEME))) {
        // SAML scheme - grab path
        if (circleOfTrustEndpointPath.equals(authnScheme.get(PROP_IDP_LOGIN_PATH).toString(null))) {
          // Login endpoint matches the one derived from the COT - update this scheme
          return authnScheme;
        }
      }
    }
    // No match
    return null;
  }

  // The same properties are written whether the scheme is new or reused, so running the step again
  // brings the peer back in line with the current settings.
  private void configureRemoteAuthenticationScheme(BAuthenticationService remoteAuthnService, BComponent existingAuthnScheme, BComponent circleOfTrust, String remoteStationEntityId)
    throws SAMLIdPConfigurationJobStepException
  {
    try {
      // Reuse existing scheme if it exists
      BComponent authnScheme = existingAuthnScheme;
      if (existingAuthnScheme == null) {
        BTypeSpec typeSpec = BTypeSpec.make(TYPE_SAML_SCHEME);
        authnScheme = (BComponent)typeSpec.getInstance();
      }
      String circleOfTrustEndpoint = circleOfTrust.get(PROP_CIRCLE_OF_TRUST_ENDPOINT).toString();
      // A malformed endpoint is reported with the circle's name through the catch below.
      URL endpointUrl = new URL(circleOfTrustEndpoint);

      authnScheme.set(PROP_SSO_BUTTON, BString.make(getLoginButtonTextFormat().format(circleOfTrust)));
      authnScheme.set(PROP_ENTITY_ID, BString.make(remoteStationEntityId));
      authnScheme.set(PROP_IDP_HOST_URL, BString.make(String.format("%s://%s", endpointUrl.getProtocol(), endpointUrl.getHost())));
      authnScheme.set(PROP_IDP_HOST_PORT, BInteger.make(endpointUrl.getPort()));
      authnScheme.set(PROP_IDP_LOGIN_PATH, BString.make(endpointUrl.getPath()));
      authnScheme.set(PROP_IDP_CERT, BString.make(getIdpCertificateAlias()));
      authnScheme.set(PROP_SAML_SIGNING_CERT, BString.make(getSamlSigningCertAlias()));

      // Handle creation of SamlXmlDecrypter - only add if none exists yet, e.g. another coT may already have added it
      BTypeSpec decrypterTypeSpec = BTypeSpec.make(TYPE_SAML_DECRYPTER);
      Class<?> decrypterClass = Sys.loadClass("samlEncryption", CLASS_SAML_DECRYPTER);
      BComponent[] decrypters = (BComponent[])authnScheme.getChildren(decrypterClass);
      // When a scheme already has decrypters, only the first one is updated to use the signing
      // alias.
      if (decrypters.length != 0) {
        // Modify existing decrypter
        decrypters[0].set(PROP_SAML_DECRYPTER, BString.make(getSamlSigningCertAlias()));

      } else {
        // First COT being added - just add a new decrypter
        BComplex decrypter = (BComplex)decrypterTypeSpec.getInstance();
        decrypter.set(PROP_SAML_DECRYPTER, BString.make(getSamlSigningCertAlias()));
        authnScheme.add("samlDecrypter", decrypter);
      }

      // A new scheme is attached to the peer only after it is fully configured. The "?" suffix
      // keeps the name unique when a scheme with the same name already exists.
      if (existingAuthnScheme == null) {
        // No existing scheme found - add new one
        String remoteSchemeName = String.format("NiagaraIdP_%s?", circleOfTrust.getName());
        remoteAuthnService.getAuthenticationSchemes().add(remoteSchemeName, authnScheme);
      }
    }
    catch (MalformedURLException e) {
      throw new SAMLIdPConfigurationJobStepArgsException("ConfigureNiagaraIdPAndSAMLSchemeJobStep.failed.endpointURL", e, circleOfTrust.getName());
    } catch (ClassNotFoundException e) {
      throw new SAMLIdPConfigurationJobStepArgsException("ConfigureNiagaraIdPAndSAMLSchemeJobStep.failed.decrypter", e );
    }
  }

  // These instance fields are shared by the failure reporting in doRun.
  private Lexicon LEX = Lexicon.make("provisioningNiagara");
  private Logger SAML_PROV_LOG = Logger.getLogger("provisioningNiagara.saml");

  // The prefix that, followed by a circle's unique id, forms the IdP login path used to match
  // existing schemes.
  private static final String SAML_IDP_URL_START = "/saml/idp/auth/httpredirect/cot/";

  private static final String CLASS_SAML_ENCRYPTER = "com.tridium.samlEncryption.BSamlXmlEncrypter";
  private static final String CLASS_SAML_DECRYPTER = "com.tridium.samlEncryption.BSamlXmlDecrypter";
  private static final String TYPE_SAML_IDP_SERVICE = "saml:SAMLIdPService";
  private static final String TYPE_SAML_SCHEME = "saml:SAMLAuthenticationScheme";
  private static final String TYPE_SAML_DECRYPTER = "samlEncryption:SamlXmlDecrypter";
  private static final String TYPE_SAML_ENCRYPTER = "samlEncryption:SamlXmlEncrypter";

  private static final String PROP_IDP_SIGNING_CERT = "idpSigningCert";
  private static final String PROP_CIRCLE_OF_TRUST_FOLDER = "circleOfTrustFolder";
  private static final String PROP_CIRCLE_OF_TRUST_UID = "uniqueId";
  private static final String PROP_CIRCLE_OF_TRUST_ENDPOINT = "httpRedirectEndpoint";
  private static final String PROP_SERVICE_PROVIDERS_FOLDER = "serviceProviders";
  private static final String PROP_CERTIFICATE = "certificate";
  private static final String PROP_ISSUER_URL = "issuerUrl";
  private static final String PROP_USE_ENCRYPTION = "useEncryption";

  private static final String PROP_SSO_BUTTON = "loginButtonText";
  private static final String PROP_ENTITY_ID = "entityId";
  private static final String PROP_IDP_HOST_URL = "idpHostURL";
  private static final String PROP_IDP_HOST_PORT = "idpHostPort";
  private static final String PROP_IDP_LOGIN_PATH = "idpLoginPath";
  private static final String PROP_IDP_CERT = "idpCert";
  private static final String PROP_SAML_SIGNING_CERT = "samlServerCert";
  private static final String PROP_SAML_DECRYPTER = "samlServerEncryptionCert";

  private static final Object encrypterLock = new Object();
}

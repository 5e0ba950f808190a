/*
 * A trust mapping that turns a certificate from the station's user trust store, chosen by the
 * certificateAlias property, into a JWT verification key resolver. getKeyResolver looks up the
 * certificate manager service, fetches the aliased certificate, checks its validity period and
 * wraps it in an X509VerificationKeyResolver. A missing certificate or any exception is logged as
 * a warning and yields null. isParentLegal limits placement to a BCloudTrustManager.
 */
package com.tridium.nc.security;

import com.tridium.platcrypto.core.BCertManagerService;

import java.security.cert.X509Certificate;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.baja.nre.annotations.Facet;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BString;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

import org.jose4j.keys.resolvers.VerificationKeyResolver;
import org.jose4j.keys.resolvers.X509VerificationKeyResolver;

/**
 * A Trust Mapping uses an imported certificate for verification.
 */
@NiagaraType
/*
 An entry in the CloudTrustManager
 */
@NiagaraProperty(
  name = "certificateAlias",
  type = "String",
  defaultValue = "",
  facets = {
    // Use custom certificate alias field editor
    @Facet(name = "BFacets.FIELD_EDITOR", value = "BString.make(\"workbench:UserTrustCertificateAliasFE\")")
  })
public class BCertTrustMapping
  extends BAbstractTrustMapping
{
  // Returns null rather than throwing, so a caller has to treat null as "this mapping cannot
  // verify tokens".
  @Override
  public VerificationKeyResolver getKeyResolver()
  {
    try
    {
      // The cast assumes the registered service of that type is a BCertManagerService; a lookup
      // failure lands in the catch below.
      BCertManagerService certMgr = (BCertManagerService) Sys.getService(BCertManagerService.TYPE);
      X509Certificate mappingCert = certMgr
        .getUserTrustStore()
        .getCertificate(getCertificateAlias());
      // A null certificate means the alias is not in the user trust store, for example an empty or
      // misspelled alias.
      if (mappingCert != null)
      {
        // Throws if the current time is outside the certificate's notBefore/notAfter window, so an
        // expired certificate yields null through the catch block.
        mappingCert.checkValidity(); //Check the certificate's validity period

        X509VerificationKeyResolver x509resolver = new X509VerificationKeyResolver(mappingCert);
        // With this flag, a token whose header carries no certificate thumbprint is still checked
        // against the certificate held here instead of being rejected for lack of a match.
        x509resolver.setTryAllOnNoThumbHeader(true);
        return x509resolver;
      }

      log.warning("Trust store mapping certificate " + getCertificateAlias() + " not found.");

    }
    catch (Exception e)
    {
      // Includes the exception so a failed validity check or a service lookup problem can be told
      // apart in the log.
      log.log(Level.WARNING, "Trust store mapping certificate verification failed for " + getCertificateAlias(), e);
    }

    return null;
  }

  ////////////////////////////////////////////////////////////////
// Property "certificateAlias"
////////////////////////////////////////////////////////////////

  /*
  Slot for the {@code certificateAlias} property.
  @see #getCertificateAlias
  @see #setCertificateAlias
   */
  public static final Property certificateAlias = newProperty(0, "", BFacets.make("fieldEditor", BString.make("workbench:UserTrustCertificateAliasFE")));

  /*
  Get the {@code certificateAlias} property.
  @see #certificateAlias
   */
  public String getCertificateAlias() { return getString(certificateAlias); }

  /*
  Set the {@code certificateAlias} property.
  @see #certificateAlias
   */
  public void setCertificateAlias(String v) { setString(certificateAlias, v, null); }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////
  @Override
  public Type getType() { return TYPE; }

  public static final Type TYPE = Sys.loadType(BCertTrustMapping.class);

  // Returns true only under a BCloudTrustManager, so a mapping cannot be added to any other
  // container.
  @Override
  public boolean isParentLegal(BComponent parent)
  {
    // Only allow mappings in trust managers
    return parent instanceof BCloudTrustManager;
  }

  ////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  protected static final Logger log = Logger.getLogger("ncloud.security");
}

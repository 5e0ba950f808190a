/*
 * Holds a user's single X.509 certificate and checks a presented certificate against it by exact
 * equality. Start, stop, station start and certificate edits each ask the owning scheme to report
 * updated trust anchors, so the crypto manager sees the current set of user certificates. A notice
 * is only sent when the parent is a user whose scheme is a BClientCertAuthScheme, so detached
 * authenticators and those of other users send none.
 */
package com.tridium.clientCertAuth;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Optional;

import javax.baja.authn.BAuthenticationScheme;
import javax.baja.nre.annotations.Facet;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.security.BAbstractAuthenticator;
import javax.baja.security.BX509Certificate;
import javax.baja.sys.BComplex;
import javax.baja.sys.BFacets;
import javax.baja.sys.BString;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.user.BUser;

/**
 * The certificate property carries a warningText facet whose value refers to a lexicon key.
 */
@NiagaraType
@NiagaraProperty(
  name = "certificate",
  type = "BX509Certificate",
  defaultValue = "BX509Certificate.DEFAULT",
  facets = @Facet(
    name = "\"warningText\"",
    value = "BString.make(\"%lexicon(clientCertAuth:CertificateEditor.warningText)%\")"
  )
)
public class BClientCertAuthenticator
  extends BAbstractAuthenticator
{

//  region Property "certificate"

  /**
   * Slot for the <code>certificate</code> property.
   */
  public static final Property certificate = newProperty(0, BX509Certificate.DEFAULT,
            BFacets.make( "warningText", BString.make("%lexicon(clientCertAuth:CertificateEditor.warningText)%") ));
  
  /**
   * Get the <code>certificate</code> property.
   */
  public BX509Certificate getCertificate() { return (BX509Certificate)get(certificate); }
  
  /**
   * Set the <code>certificate</code> property.
   */
  public void setCertificate(BX509Certificate v) { set(certificate, v, null); }
  
//  endregion Property "certificate"
  
//  region Type
  
  @Override 
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BClientCertAuthenticator.class);
  
//  endregion Type
  
//  region Lifecycle
  
  /**
   * Check that the provided certificates match. 
   */
  public void validate(X509Certificate certificate)
    throws CertificateException
  {
    // A missing stored certificate makes every validation fail.
    X509Certificate userCert = getCertificate().getX509Certificate();
    // The match must be exact: if the user holds certificate A and the client presents a different
    // certificate B, equals fails and CertificateException is thrown. This is the only check made
    // here, with no path validation.
    if (userCert == null || !userCert.equals(certificate))
    {
      throw new CertificateException("certificates don't match");
    }
  }

  @Override 
  public void started()
    throws Exception
  {
    super.started();
    
    // While the station is still starting, this notice is skipped, and stationStarted() sends it
    // once the station is up.
    if (Sys.isStationStarted()) {
      getAuthenticationScheme().ifPresent(BClientCertAuthScheme::trustAnchorsUpdated);
    }
  }

  @Override 
  public void stopped()
    throws Exception
  {
    // Notifies before super.stopped(), and does so whatever the station state.
    getAuthenticationScheme().ifPresent(BClientCertAuthScheme::trustAnchorsUpdated);
    super.stopped();
  }
  
//  endregion Lifecycle
  
//  region Event Handlers
  
  @Override 
  public void changed(Property property, Context context)
  {
    super.changed(property, context);
    // Only edits to the certificate slot count, and only on a running authenticator after station
    // start, so edits to other properties or on a stopped authenticator trigger nothing.
    if (Sys.isStationStarted()        && 
        isRunning()                   &&
        property == certificate)
    {
      getAuthenticationScheme().ifPresent(BClientCertAuthScheme::trustAnchorsUpdated);
    }
  }

  @Override
  public void stationStarted()
    throws Exception
  {
    super.stationStarted();
    // Each authenticator sends one notice when the station finishes starting, which covers the
    // notices skipped in started().
    getAuthenticationScheme().ifPresent(BClientCertAuthScheme::trustAnchorsUpdated);
  }
  
//  endregion Event Handlers
  
//  region Private Methods
  
  private Optional<BClientCertAuthScheme> getAuthenticationScheme()
  {
    BComplex parent = getParent();
    // A null parent or a parent that is not a user gives empty, so no scheme is notified.
    if (parent == null || !parent.getType().is(BUser.TYPE)) { 
      return Optional.empty();
    }
    BAuthenticationScheme authScheme = ((BUser)parent).getAuthenticationScheme();
    // If the user's scheme is not a client-certificate scheme, the result is empty.
    if (authScheme instanceof BClientCertAuthScheme) { return Optional.of((BClientCertAuthScheme)authScheme); }
     
    return Optional.empty();
  }
  
//  endregion Private Methods
}

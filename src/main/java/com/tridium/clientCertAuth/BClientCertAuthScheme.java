/*
 * Makes the client-certificate scheme a trust-anchor provider for the crypto manager. started()
 * registers the scheme and keeps the returned id, trustAnchorsUpdated() reports changes under that
 * id, and stopped() unregisters it. The anchors are rebuilt on each call from the certificates of
 * the users whose scheme is this instance. Logins run through a login configuration that is built
 * once and names ClientCertLoginModule as its single required module.
 */
package com.tridium.clientCertAuth;

import com.tridium.authn.BAuthenticationSchemeFolder;
import com.tridium.authn.NiagaraLoginConfiguration;
import com.tridium.crypto.core.io.CoreCryptoManager;
import com.tridium.crypto.core.io.TrustAnchorProvider;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Optional;
import java.util.Set;

import javax.baja.authn.BSSOAuthenticationScheme;
import javax.baja.nre.annotations.AgentOn;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.security.BAbstractAuthenticator;
import javax.baja.sys.BComponent;
import javax.baja.sys.BIService;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.user.BUser;
import javax.baja.user.BUserService;
import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.Configuration;

/**
 * Client Certificate Authentication Scheme. 
 *
 */
@NiagaraType(
   agent = @AgentOn(types = { "baja:AuthenticationScheme" })
)
public final class BClientCertAuthScheme  
   extends BSSOAuthenticationScheme
   implements TrustAnchorProvider
{
  @Override
  public Type getType () { return TYPE; }
  public static final Type TYPE = Sys.loadType (BClientCertAuthScheme.class);

  public String getSchemeName () { return SCHEME_NAME; }
  public static final String SCHEME_NAME = "clientcert";
  // Request code that the Fox client handler passes when it asks its authentication client for a
  // certificate alias credential.
  public static final int GET_CLIENT_CERTIFICATE = 0;
  
  /**
   * Gets the login configuration used to authenticate with this scheme.
   */
  public synchronized Configuration getLoginConfiguration ()
  {
    // The method is synchronized, so concurrent first callers still create only one configuration,
    // and every later call reuses it.
    if (configuration == null)
    {
      // REQUIRED makes the whole login fail whenever ClientCertLoginModule fails; the options map
      // is empty.
      configuration = new NiagaraLoginConfiguration(
                             ClientCertLoginModule.class.getName (),
                             AppConfigurationEntry.LoginModuleControlFlag.REQUIRED,
                             new HashMap<>());
    }
    return configuration;
  }

  /** 
   * Get the component for defaults on any users created with this scheme.
   */
  public BAbstractAuthenticator getDefaultAuthenticator ()
  {
    // Returns a fresh authenticator each call, so new users start with the default certificate
    // value.
    return new BClientCertAuthenticator ();
  }
  
  /** 
   * Get the relative URL for login redirection.
   */
  public String getLoginRedirectURL ()
  {
    return "/clientCertAuth/clientCertAuth";
  }
  
  public boolean supportsRemoteUsers ()
  {
    return false;
  }

  public Set<java.security.cert.TrustAnchor> getTrustAnchors()
  {
    Set<TrustAnchor> trustAnchors = new HashSet<>();
    // If no user service is found, the empty set is returned.
    Optional<BIService> service = Sys.findService(BUserService.TYPE);
    service.ifPresent(userService -> {
      for (BUser user : ((BUserService) userService).getUsers())
      {
        // Only users bound to this exact scheme instance count, so users of other schemes add no
        // anchors. The cast below relies on such users carrying a BClientCertAuthenticator.
        if (user.getAuthenticationScheme().equals(BClientCertAuthScheme.this))
        {
          X509Certificate certificate = ((BClientCertAuthenticator) user.getAuthenticator()).getCertificate().getX509Certificate();
          // Users whose stored certificate yields null contribute nothing. Each anchor is built
          // with no name constraints.
          if (certificate != null) { trustAnchors.add(new TrustAnchor(certificate, null)); }
        }
      }
    });
    return trustAnchors;
  }
  
  protected void trustAnchorsUpdated()
  {
    AccessController.doPrivileged((PrivilegedAction<Void>) () -> {
      // Uses the id stored by started(), so it must not run before registration.
      CoreCryptoManager.get().trustAnchorsUpdated(trustAnchorProviderId);
      return null;
    });
  }

  public boolean isParentLegal (BComponent parent)
  {
    // The scheme may only be placed inside an authentication scheme folder.
    return (parent.getType().is(BAuthenticationSchemeFolder.TYPE));
  }
  
  @Override
  public void started()
    throws Exception
  {
    super.started();
    // Registration follows super.started(), and its id is kept for later update and unregister
    // calls.
    AccessController.doPrivileged(
      (PrivilegedAction<Void>) () -> {
        trustAnchorProviderId = CoreCryptoManager.get().registerTrustAnchorProvider(BClientCertAuthScheme.this);
        return null;
    });
  }
  
  @Override
  public void stopped()
    throws Exception
  {
    // Unregisters before super.stopped(), which reverses the order used in started().
    AccessController.doPrivileged(
      (PrivilegedAction<Void>) () -> {
        CoreCryptoManager.get().unregisterTrustAnchorProvider(trustAnchorProviderId);
        return null;
    });
    super.stopped();
  }
  
  private Configuration configuration = null;
  // Stays null until started() registers the scheme.
  private String trustAnchorProviderId = null;
}

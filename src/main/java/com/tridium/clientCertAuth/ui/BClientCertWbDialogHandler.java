/*
 * Supplies the Workbench credential input pane for the client-certificate authentication scheme.
 * On step 0 it chooses which certificate-alias credential to prefill: stored credentials for the
 * realm win when there is no seed or the usernames match, a differing seed wins otherwise, and an
 * empty credential is the fallback. Any other step gets no pane.
 */
package com.tridium.clientCertAuth.ui;

import com.tridium.workbench.auth.AuthUtil;

import javax.baja.nre.annotations.AgentOn;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.security.AuthenticationRealm;
import javax.baja.security.BCertificateAliasCredential;
import javax.baja.security.BICredentials;
import javax.baja.sys.BIObject;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.workbench.authn.BCredInputPane;
import javax.baja.workbench.authn.BWbDialogHandler;

/**
 * Workbench dialog for the ClientCertAuthScheme.
 */
@NiagaraType(agent = @AgentOn(types = "clientCertAuth:ClientCertAuthScheme"))

public class BClientCertWbDialogHandler
  extends BWbDialogHandler
{

  /*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

//@formatter:off
  @Override
  public Type getType() {
    return TYPE;
  }

  public static final Type TYPE = Sys.loadType(BClientCertWbDialogHandler.class);
//@formatter:on
  /**+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

  public BCredInputPane getPaneForStep(AuthenticationRealm realm,
                                       String realmPrefix,
                                       int step,
                                       BIObject seedInfo)
  {
    // Only step 0 builds a pane; every other step falls through and returns null.
    if (step == 0)
    {
      // Empty default, kept only when neither stored nor seed credentials apply.
      BCertificateAliasCredential credentials = new BCertificateAliasCredential();

      if (realmPrefix == null)
      {
        // Without this, concatenation would put the text "null" in front of the realm name in the
        // lookup key.
        realmPrefix = "";

      }

      // With an empty prefix the key is just the realm name.
      BICredentials realmCredentials = AuthUtil.getCredentials(realmPrefix + realm.getAuthenticationRealmName());
      // A null seed casts to null; a seed of another type throws ClassCastException.
      BCertificateAliasCredential seedCredentials = (BCertificateAliasCredential) seedInfo;

      // First look at realm credentials
      if (realmCredentials != null && realmCredentials instanceof BCertificateAliasCredential)
      {

        BCertificateAliasCredential realmUserCreds = (BCertificateAliasCredential) realmCredentials;
        // With no seed, the stored credentials are used.
        if (seedCredentials == null || realmUserCreds.getUsername().equals(seedCredentials.getUsername()))
        {
          // Stored credentials win when there is no seed or the seed names the same user.
          credentials = realmUserCreds;
        }
        else
        {
          if (seedCredentials != null)
          {
            // A seed for a different user overrides the stored credentials.
            credentials = seedCredentials;
          }

        }

      }
      else
      {
        if (seedCredentials != null)
        {
          // No stored certificate-alias credentials, so any seed is used; otherwise the empty
          // default stays.
          credentials = seedCredentials;
        }
      }

      // The pane receives the prefix after null has been replaced with empty.
      return new BClientCertCredInputPane(credentials, realm, realmPrefix);
    }
    return null;
  }


}

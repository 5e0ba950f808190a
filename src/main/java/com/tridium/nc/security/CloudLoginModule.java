/*
 * JAAS login module for the cloud authentication scheme. initialize must run first: it stores the
 * Subject, the callback handler and the BCloudAuthenticationScheme passed under the "scheme"
 * option. login reads app id, JWT, device id and message id from one CloudCallback. With a JWT it
 * verifies the token against the trust manager's settings for that app id and builds or reuses a
 * cached BUser keyed by subject and mapped roles; without one it takes a real user from the user
 * mappings. commit adds the chosen user to the Subject, while abort and logout undo that through
 * the shared succeeded, commitSucceeded and user fields.
 */
package com.tridium.nc.security;

import com.tridium.nc.LruLinkedHashMap;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;

import javax.baja.authn.AuthenticationUtil;
import javax.baja.naming.SlotPath;
import javax.baja.sys.BComponent;
import javax.baja.user.BUser;
import javax.baja.user.BUserService;
import javax.baja.util.Lexicon;
import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.security.auth.login.FailedLoginException;
import javax.security.auth.login.LoginException;
import javax.security.auth.spi.LoginModule;

import org.jose4j.jwa.AlgorithmConstraints;
import org.jose4j.jws.AlgorithmIdentifiers;
import org.jose4j.jwt.JwtClaims;
import org.jose4j.jwt.MalformedClaimException;
import org.jose4j.jwt.consumer.InvalidJwtException;
import org.jose4j.jwt.consumer.JwtConsumer;
import org.jose4j.jwt.consumer.JwtConsumerBuilder;
import org.jose4j.keys.resolvers.VerificationKeyResolver;

/**
 * Jaas Login Module for Niagara Cloud scheme.
 */

public class CloudLoginModule
  implements LoginModule
{
  public CloudLoginModule()
  {
  }

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  //region Attributes
  private BCloudAuthenticationScheme scheme;
  private Subject subject;
  private CallbackHandler callbackHandler;

  /**
   * Set only at the end of a successful login; commit and abort use it to decide whether there is
   * anything to add or undo.
   */
  private boolean succeeded = false;
  private boolean commitSucceeded = false;

  /**
   * Chosen by login, added to the Subject by commit and cleared by logout.
   */
  private BUser user = null;
  //endregion Attributes

  @Override
  public void initialize(Subject subject,
                         CallbackHandler callbackHandler,
                         Map<String, ?> sharedState,
                         Map<String, ?> options)
  {
    this.subject = subject;
    this.callbackHandler = callbackHandler;
    // Without this option, scheme stays null and login fails with a NullPointerException once it
    // reaches the scheme lookups.
    this.scheme = (BCloudAuthenticationScheme) options.get("scheme");
  }

  /**
   * Attempt to authenticate the subject.
   * <p>
   * The callback handler supplies the app id, an optional JWT, the device id and a message id.
   * With a JWT the token is verified and a cached user with the mapped roles is used;
   * without one the user is looked up in the user mappings by app id.
   *
   * @throws FailedLoginException if the authentication fails
   */
  @Override
  public boolean login()
    throws LoginException
  {
    if (callbackHandler == null)
    {
      throw new FailedLoginException("CallbackHandler cannot be null");
    }

    String appId;
    String auth;
    String deviceId;
    String messageId;

    // One CloudCallback is passed; the handler fills in its fields and they are read back below.
    Callback[] cb = { new CloudCallback() };
    try
    {
      callbackHandler.handle(cb);

      appId = ((CloudCallback)cb[0]).getAppId();
      auth = ((CloudCallback)cb[0]).getJwt();
      deviceId = ((CloudCallback)cb[0]).getDeviceId();
      messageId = ((CloudCallback)cb[0]).getMessageId();

    }
    catch (UnsupportedCallbackException e)
    {
      // Caught before the general Exception handler because it is the more specific type; both
      // paths rethrow as FailedLoginException, so handler problems surface only as LoginException.
      String err = "Provided callback handler could not handle: " + e.getCallback().toString();
      AuthenticationUtil.debug(Level.SEVERE, err, e);

      throw new FailedLoginException(err);
    }
    catch (Exception e)
    {
      String err = "Error handling callbacks:" + e.toString();
      AuthenticationUtil.debug(Level.SEVERE, err, e);

      throw new FailedLoginException(err);
    }

    // Verify JWT
    if (auth != null)
    {
      // A non-null JWT selects token authentication; otherwise the app id alone is checked against
      // the user mappings in the else branch.
      AuthenticationUtil.debug(Level.FINE, "Attempting ncloud authentication with JWT " + messageId, null);

      // The key resolver, expected audience and expected issuer are all looked up by the same app
      // id, so an app id without a trust mapping fails here before any token parsing.
      VerificationKeyResolver cloudAppKeyResolver = scheme.getTrustManager().getKeyResolver(appId);
      if (cloudAppKeyResolver == null)
      {
        AuthenticationUtil.debug(Level.WARNING,
                                 String.format("No key resolver found for appId: %s %s", appId, messageId), null);
        throw new FailedLoginException("Cloud user authentication failed");
      }

      // The consumer requires an exp claim, checks aud and iss, and accepts only RS256 or ES256
      // signatures. With 30 seconds of skew, a token whose exp was 20 seconds ago still passes
      // while one 40 seconds past fails.
      JwtConsumer jwtConsumer = new JwtConsumerBuilder()
        .setRequireExpirationTime()
        .setAllowedClockSkewInSeconds(30) //Leeway interval on JWT validity
        .setExpectedAudience(scheme.getTrustManager().getExpectedAudience(appId))
        .setExpectedIssuer(scheme.getTrustManager().getExpectedIssuer(appId))
        .setVerificationKeyResolver(cloudAppKeyResolver)
        .setJwsAlgorithmConstraints(new AlgorithmConstraints(AlgorithmConstraints
                                                               .ConstraintType
                                                               .WHITELIST,
                                                             AlgorithmIdentifiers.RSA_USING_SHA256,
                                                             AlgorithmIdentifiers.ECDSA_USING_P256_CURVE_AND_SHA256))
        .build();

      try
      {
        // Signature and claim failures throw InvalidJwtException, caught at the bottom; the
        // FailedLoginExceptions thrown inside this try are not caught there and propagate
        // unchanged.
        JwtClaims jwtClaims = jwtConsumer.processToClaims(auth);

        String jwtDeviceId = jwtClaims.getClaimValue("deviceid", String.class);
        // A token without a deviceid claim skips this check; only a present claim that differs
        // from the callback's device id fails.
        if (jwtDeviceId != null && !jwtDeviceId.equals(deviceId))
        {
          AuthenticationUtil.debug(Level.WARNING,
                                   String.format("Requested DeviceId %s does not match %s %s",
                                                 jwtDeviceId, deviceId, messageId), null);
          throw new FailedLoginException("DeviceId does not match");
        }

        String roles = jwtClaims.getClaimValue("cloudroles", String.class);
        if (roles == null || roles.isEmpty())
        {
          // Fall back to the roles in a nested "custom_attributes" object
          Map<String, String> customClaims = jwtClaims.getClaimValue("custom_attributes", Map.class);
          // Roles are taken from a top-level cloudroles claim first, then from cloudroles inside a
          // custom_attributes object; both missing or empty fails the login.
          roles = customClaims != null ? customClaims.get("cloudroles") : null;

          if (roles == null || roles.isEmpty())
          {
            AuthenticationUtil.debug(Level.WARNING, "JWT missing or empty roles claim " + messageId, null);
            throw new FailedLoginException(lexicon.getText("niagaraCloudService.noRoleClaimsError"));
          }
        }

        String subject = jwtClaims.getSubject();
        if (subject == null)
        {
          AuthenticationUtil.debug(Level.WARNING, "JWT missing subject claim " + messageId, null);
          throw new FailedLoginException("JWT missing subject claim");
        }

        BCloudRoleMappings roleMappings = scheme.getRoleMappings();

        // Checked separately so that "nothing configured" gives a different message from "nothing
        // matched" below.
        if (roleMappings.getChildren(BRoleMapping.class).length == 0)
        {
          AuthenticationUtil.debug(Level.WARNING, "No role mappings found " + messageId, null);
          throw new FailedLoginException(lexicon.getText("niagaraCloudService.noRoleMappingsError"));
        }

        // The result is used directly as the user's roles string, so null or empty means none of
        // the token's cloud roles is mapped.
        String rolesCsv = roleMappings.mapCloudRoles(roles);
        if (rolesCsv == null || rolesCsv.isEmpty())
        {
          AuthenticationUtil.debug(Level.WARNING, "JWT roles claim does not match any mapped roles " + messageId, null);
          throw new FailedLoginException(lexicon.getText("niagaraCloudService.noRoleMatchError"));
        }

        String fullName = jwtClaims.getClaimValue("username", String.class);
        AuthenticationUtil.debug(Level.FINE, "JWT verification succeeded " + messageId, null);

        // The cache key combines subject and mapped roles, escaped to a valid slot name. The same
        // subject arriving with different mapped roles, such as admin versus operator, gets a
        // separate cached user.
        String userName = SlotPath.escape("ncloud:" + subject + ":" + rolesCsv);
        BComponent userBucket = users.get(userName);

        BUser u;
        if (userBucket == null)
        {
          AuthenticationUtil.debug(Level.FINE,
                                   String.format("Cached user not found, creating new user %s %s",
                                                 userName, messageId), null);

          u = new BUser();
          u.setRoles(rolesCsv);
          // The user is added as a named child of a fresh component, giving it a slot name; the
          // else branch reads it back by that same name.
          userBucket = new BComponent();
          userBucket.add(userName, u);
          users.put(userName, userBucket);
        }
        else
        {
          u = (BUser) userBucket.get(userName);
          AuthenticationUtil.debug(Level.FINE, String.format("Authenticating as cached user %s %s", userName, messageId), null);
        }

        // The display name is refreshed on every login, including for a cached user, and becomes
        // empty when the token has no username claim.
        fullName = fullName != null ? fullName : "";
        u.setFullName(fullName);
        // Permissions are recomputed from the user's roles on each login rather than kept from the
        // cached copy.
        u.setPermissions(u.getRoleBasedPermissions());

        this.user = u;
      }
      catch (InvalidJwtException | MalformedClaimException e)
      {
        // Also covers a claim of the wrong type, such as a non-string deviceid, which raises
        // MalformedClaimException.
        AuthenticationUtil.debug(Level.WARNING, "JWT verification failed " + messageId, e);
        throw new FailedLoginException("Cloud user authentication failed: JWT verification failed");
      }
    }
    else
    {
      // No JWT, attempting to validate user from mappings
      AuthenticationUtil.debug(Level.FINE, "Attempting cloud authentication with AppId " + messageId, null);

      // The app-id-only path is refused entirely while user mappings are disabled, whatever
      // mappings exist.
      if (!scheme.getUserMappings().getEnabled())
      {
        AuthenticationUtil.debug(Level.WARNING, "Cloud User mappings are disabled " + messageId, null);
        throw new FailedLoginException("Cloud user mappings disabled");
      }

      BUser u = scheme.getUserMappings().getUser(appId);
      if (u == null)
      {
        AuthenticationUtil.debug(Level.WARNING,
                                 String.format("No user mapping found for appId: %s %s", appId, messageId), null);
        throw new FailedLoginException("Cloud user authentication failed");
      }
      AuthenticationUtil.debug(Level.FINE,
                               String.format("Found user mapping to user %s %s", u.getName(), messageId), null);

      // The mapped user must be set to authenticate with this scheme component's name; a user
      // mapped here but configured for another scheme is rejected.
      boolean valid = u.getAuthenticationSchemeName().equals(scheme.getName());
      if (!valid)
      {
        AuthenticationUtil.debug(Level.WARNING,
                                 String.format("Wrong authentication for user %s. Expected %s but found %s %s",
                                               u.getName(), scheme.getName(), u.getAuthenticationSchemeName(), messageId), null);
        throw new FailedLoginException("Cloud user authentication failed");
      }

      // Verify the account is allowed to log in
      BUserService userService = (BUserService)BUserService.getService();
      // Rejects accounts the user service will not let log in; the log text names disabled, locked
      // out or expired accounts.
      boolean canLogin = userService.canLogin(u);
      if (!canLogin)
      {
        AuthenticationUtil.debug(Level.WARNING,
                                 String.format("User cannot login: %s. User is disabled, locked out, or expired %s",
                                               u.getName(), messageId), null);
        throw new FailedLoginException("Cloud user authentication failed");
      }
      this.user = u;
    }

    // Reached only when no check above threw, so both paths have set user by now.
    succeeded = true;
    return true;
  }

  /**
   * This method is called if the login() method passed (as defined in the JAAS spec). At this point we should add the
   * authenticated user to the Subject
   */
  public boolean commit()
    throws LoginException
  {
    // Returning false tells JAAS to ignore this module when login did not succeed.
    if (!succeeded)
    {
      return false;
    }
    else
    {
      // The Subject's principal set is changed inside doPrivileged, since under a security manager
      // that change needs a permission this module's code may hold when its caller does not.
      return AccessController.doPrivileged((PrivilegedAction<Boolean>)() -> {
        if (!subject.getPrincipals().contains(user))
        {
          ((Set) subject.getPrincipals()).add(user);
        }

        commitSucceeded = true;
        return true;
      });
    }
  }

  /**
   * Any exception thrown during {@link #login()} or {@link #commit()} will produce a call to this method
   */
  public boolean abort()
    throws LoginException
  {
    // Three cases: login failed, so there is nothing to undo; login passed but commit did not, so
    // only the flag is reset; or commit passed, so logout removes the principal too.
    if (!succeeded)
    {
      return false;
    }
    else if (!commitSucceeded)
    {
      // login succeeded but overall authentication failed
      succeeded = false;
    }
    else
    {
      logout();
    }

    return true;
  }

  /**
   * Remove the authenticated user from the Subject
   */
  public boolean logout()
    throws LoginException
  {
    // Resets every flag and the user, so after logout commit has nothing to add until login
    // succeeds again.
    return AccessController.doPrivileged((PrivilegedAction<Boolean>)() -> {
      if (user != null)
      {
        subject.getPrincipals().remove(user);
      }

      succeeded = false;
      commitSucceeded = false;
      user = null;
      return true;
    });
  }

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  private static final LruLinkedHashMap<String, BComponent> users = new LruLinkedHashMap<>(100);

  /**
   * Supplies the user-facing text for the role-claim and role-mapping failures in login.
   */
  private final Lexicon lexicon = Lexicon.make("nCloudDriver");
}

/*
 * Changes one user's password on a remote Niagara station, reached through the device's Fox
 * connection and a provisioning session. When the step names no user, or names the user the
 * connection logs in as, it checks the current password against the connection's stored
 * credentials. It then installs the new password on the session's user channel, the client
 * connection and the session together, so they all agree. For any other name it looks the user up
 * through the station's UserService, checks the current password against that user's password
 * authenticator, applies the password scheme's rules, and stores the new value. Each failure
 * records a message key on the step details and completes the step as failed.
 */
package com.tridium.provisioningNiagara.credentials;

import com.tridium.authn.BAuthenticationService;
import com.tridium.batchJob.driver.BIPrivilegedDeviceJobStep;
import com.tridium.fox.sys.BFoxClientConnection;
import com.tridium.fox.sys.BFoxSession;
import com.tridium.fox.sys.user.BUserChannel;
import com.tridium.nd.BNiagaraStation;
import com.tridium.provisioningNiagara.ProvisioningConnectionUtil;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Collections;
import java.util.Set;

import javax.baja.authn.BAuthenticationScheme;
import javax.baja.authn.BPasswordAuthenticationScheme;
import javax.baja.batchJob.BBatchJobService;
import javax.baja.batchJob.driver.BDeviceJobStep;
import javax.baja.batchJob.driver.BDeviceStepDetails;
import javax.baja.batchJob.driver.DeviceNetworkJobOp;
import javax.baja.driver.BDevice;
import javax.baja.job.BJobState;
import javax.baja.naming.BOrd;
import javax.baja.nre.annotations.NiagaraProperties;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.security.BAbstractAuthenticator;
import javax.baja.security.BIUserCredentials;
import javax.baja.security.BPassword;
import javax.baja.security.BPasswordAuthenticator;
import javax.baja.security.BPasswordCache;
import javax.baja.security.BUsernameAndPassword;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.user.BUser;
import javax.baja.user.BUserService;

@NiagaraType
@NiagaraProperties(
  {
    // The empty default selects the user the station connection itself logs in as, not a user
    // literally named "".
    @NiagaraProperty(
      name = "username",
      type = "String",
      defaultValue = ""
    ),
    @NiagaraProperty(
      name = "currentPassword",
      type = "BPassword",
      defaultValue = "BPassword.DEFAULT"
    ),
    @NiagaraProperty(
      name = "newPassword",
      type = "BPassword",
      defaultValue = "BPassword.DEFAULT"
    )
  }
)
public class BSetStationUserPasswordJobStep
  extends BDeviceJobStep
  implements BIPrivilegedDeviceJobStep
{
/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/
//@formatter:off

////////////////////////////////////////////////////////////////
// Property "username"
////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the {@code username} property.
   * @see #getUsername
   * @see #setUsername
   */
  public static final Property username = newProperty(0, "", null);
  
  /**
   * Get the {@code username} property.
   * @see #username
   */
  public String getUsername() { return getString(username); }
  
  /**
   * Set the {@code username} property.
   * @see #username
   */
  public void setUsername(String v) { setString(username, v, null); }

////////////////////////////////////////////////////////////////
// Property "currentPassword"
////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the {@code currentPassword} property.
   * @see #getCurrentPassword
   * @see #setCurrentPassword
   */
  public static final Property currentPassword = newProperty(0, BPassword.DEFAULT, null);
  
  /**
   * Get the {@code currentPassword} property.
   * @see #currentPassword
   */
  public BPassword getCurrentPassword() { return (BPassword)get(currentPassword); }
  
  /**
   * Set the {@code currentPassword} property.
   * @see #currentPassword
   */
  public void setCurrentPassword(BPassword v) { set(currentPassword, v, null); }

////////////////////////////////////////////////////////////////
// Property "newPassword"
////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the {@code newPassword} property.
   * @see #getNewPassword
   * @see #setNewPassword
   */
  public static final Property newPassword = newProperty(0, BPassword.DEFAULT, null);
  
  /**
   * Get the {@code newPassword} property.
   * @see #newPassword
   */
  public BPassword getNewPassword() { return (BPassword)get(newPassword); }
  
  /**
   * Set the {@code newPassword} property.
   * @see #newPassword
   */
  public void setNewPassword(BPassword v) { set(newPassword, v, null); }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////
  
  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BSetStationUserPasswordJobStep.class);
  
/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/
//@formatter:on


  @Override
  protected void doRun(BBatchJobService svc, BDeviceStepDetails details, BDevice device,
                       DeviceNetworkJobOp op)
    throws Exception
  {
    BFoxClientConnection clientConnection = ((BNiagaraStation) device).getClientConnection();
    // These credentials are read before the provisioning session is opened, and they are used both
    // for the current-password check and for the username comparison.
    BIUserCredentials credentials = clientConnection.getCredentials();
    String username = getUsername();
    String connectionUsername = credentials.getUsername();

    try (ProvisioningConnectionUtil util = new ProvisioningConnectionUtil(device, details))
    {
      BFoxSession foxSession = util.getEngagedFoxSession();
      // The plain value is read inside doPrivileged so the read runs with this code's own
      // permissions rather than those of whatever called the job step.
      BPassword newPassword = BPassword.make(
        AccessController.doPrivileged((PrivilegedAction<String>)
                                        getNewPassword()::getValue));

      // The comparison is exact and case-sensitive. For example, with a connection user of
      // "admin", a username of "" or "admin" takes this branch, while "Admin" or "operator" goes
      // to the UserService branch.
      if (username.isEmpty() || username.equals(connectionUsername)) // Station User
      {
        // The current password is checked only when the connection holds username-and-password
        // credentials; any other credential type skips the check.
        if (credentials instanceof BUsernameAndPassword
            && !((BUsernameAndPassword) credentials).getPassword().validate(getCurrentPassword()))
        {
          details.failed("provisioningNiagara", "SetStationUserPasswordJobStep.failed.incorrectCurrent");
          details.complete(BJobState.failed);
          return;
        }

        BUserChannel userChannel = foxSession.getConnection().getChannels().getUserChannel();
        userChannel.fetchPrefs();
        userChannel.setAuthenticator(new BPasswordCache(newPassword), true);
        // The connection and the session both get fresh credentials built from the same new
        // password, so they do not disagree afterwards.
        clientConnection.setCredentials(new BUsernameAndPassword(clientConnection.getUsername(), newPassword));
        foxSession.setCredentials(new BUsernameAndPassword(clientConnection.getUsername(), newPassword));

        details.success();
      }
      else // Non-Station User
      {
        // The service is resolved through the engaged session and then leased so that its users
        // are available before getUser is called.
        BUserService service = (BUserService) BOrd.make("service:baja:UserService").get(foxSession);
        service.lease();
        BUser user = service.getUser(getUsername());

        // A name that matches no user on the station fails the step, and the name is passed as the
        // message argument.
        if (user == null)
        {
          details.failed("provisioningNiagara", "SetStationUserPasswordJobStep.failed.userNotFound", new String[]{username});
          details.complete(BJobState.failed);
          return;
        }

        user.lease();
        BAbstractAuthenticator authenticator = user.getAuthenticator();

        // Only password authenticators can be changed here; users with any other authenticator go
        // to the failure at the end of this branch.
        if (authenticator instanceof BPasswordAuthenticator)
        {
          authenticator.lease(1);

          // A wrong current password stops the step before any scheme check or change is made.
          if (!((BPasswordAuthenticator) authenticator).getPassword().validate(getCurrentPassword()))
          {
            details.failed("provisioningNiagara", "SetStationUserPasswordJobStep.failed.incorrectCurrent");
            details.complete(BJobState.failed);
            return;
          }

          String authName = user.getAuthenticationSchemeName();
          BAuthenticationService authService = (BAuthenticationService) BOrd.make("service:baja:AuthenticationService").get(foxSession);
          authService.lease(1);

          // The scheme is looked up by the name stored on the user, so each user is checked
          // against the rules of its own scheme.
          BAuthenticationScheme scheme = authService.getAuthenticationScheme(authName);

          // If the scheme is not a password scheme, the strength and reuse checks are skipped and
          // the password is set directly.
          if (scheme instanceof BPasswordAuthenticationScheme)
          {
            BPasswordAuthenticationScheme passScheme = (BPasswordAuthenticationScheme) scheme;
            passScheme.lease(1);
            // Any exception thrown here is caught by the handler below, and it fails the step
            // without changing the password.
            passScheme.checkPassword(newPassword);

            // Reuse is reported with a message key from the baja module rather than from
            // provisioningNiagara.
            if (passScheme.isDuplicatePassword(newPassword, user))
            {
              details.failed("baja", "user.strongPassword.alreadyUsed", new String[]{username});
              details.complete(BJobState.failed);
              return;
            }
          }

          ((BPasswordAuthenticator) authenticator).setPassword(newPassword);
          // Success is recorded only after setPassword returns; an exception from setPassword goes
          // to the catch instead.
          details.success();
        }
        else
        {
          details.failed("provisioningNiagara", "SetStationUserPasswordJobStep.failed.noPasswordAuthenticator", new String[]{username});
          details.complete(BJobState.failed);
        }
      }

    }
    catch (Exception e)
    {
      // This catches failures from opening the session, resolving services and checking passwords.
      // By the time it runs, the util resource has already been closed by try-with-resources.
      details.failed("provisioningNiagara", "SetStationUserPasswordJobStep.failed", e);
      details.complete(BJobState.failed);
    }
  }

  @Override
  public Set<BDevice> getParallelExecutionConflicts(BBatchJobService svc, BDevice device, Set<BDevice> allDevices,
                                                    DeviceNetworkJobOp op) {
    // The returned set always has exactly one element, the device being changed; allDevices and op
    // are not consulted.
    return Collections.singleton(device);
  }


}

/*
 * Runs as a batch job step on one station. It engages a fox session, looks up the station's
 * UserService and adds a password-authenticated user with the configured name. If the name already
 * exists, the step ends failed instead. The isAdmin flag decides whether the user gets the admin
 * role, and toString shows the username.
 */
package com.tridium.provisioningNiagara.credentials;

import com.tridium.fox.sys.BFoxSession;
import com.tridium.nd.BNiagaraStation;
import com.tridium.provisioningNiagara.ProvisioningConnectionUtil;

import javax.baja.batchJob.BBatchJobService;
import javax.baja.batchJob.driver.BDeviceJobStep;
import javax.baja.batchJob.driver.BDeviceStepDetails;
import javax.baja.batchJob.driver.DeviceNetworkJobOp;
import javax.baja.driver.BDevice;
import javax.baja.naming.BOrd;
import javax.baja.naming.SlotPath;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.security.BPassword;
import javax.baja.security.BPasswordAuthenticator;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.user.BUser;
import javax.baja.user.BUserService;

/**
 * BAddStationUserStep adds a user with a password to each station's user
 * service; an admin user gets the admin role.
 */
@NiagaraType
@NiagaraProperty(name = "username", type = "String", defaultValue = "")
@NiagaraProperty(name = "password", type = "BPassword", defaultValue = "BPassword.DEFAULT")
@NiagaraProperty(name = "isAdmin", type = "boolean", defaultValue = "false")
public class BAddStationUserStep
  extends BDeviceJobStep
{
  /**
   * Looked up in the user service as written; the new user's slot name is the escaped form of it.
   */
  public static final Property username = newProperty(0, "", null);
  public String getUsername() { return getString(username); }
  public void setUsername(String v) { setString(username, v, null); }

  public static final Property password = newProperty(0, BPassword.DEFAULT, null);
  public BPassword getPassword() { return (BPassword)get(password); }
  public void setPassword(BPassword v) { set(password, v, null); }

  public static final Property isAdmin = newProperty(0, false, null);
  public boolean getIsAdmin() { return getBoolean(isAdmin); }
  public void setIsAdmin(boolean v) { setBoolean(isAdmin, v, null); }

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BAddStationUserStep.class);

  public BAddStationUserStep() {}

  public BAddStationUserStep(String username, BPassword password, boolean isAdmin)
  {
    setUsername(username);
    setPassword(password);
    setIsAdmin(isAdmin);
  }

  @Override
  protected void doRun(BBatchJobService svc, BDeviceStepDetails details, BDevice device, DeviceNetworkJobOp op)
    throws Exception
  {
    // The device must be a BNiagaraStation; other devices fail the cast.
    BNiagaraStation station = (BNiagaraStation)device;
    // The fox session engaged here is always released in the finally block, also after the early
    // return for an existing user or an exception.
    ProvisioningConnectionUtil util = new ProvisioningConnectionUtil(device, details);
    try
    {
      BFoxSession foxSession = util.getEngagedFoxSession();
      BUserService service = (BUserService)BOrd.make("service:baja:UserService").get(foxSession);
      // The service is leased before getUser reads its users.
      service.lease();
      // An existing user with this name ends the step failed, naming the user and the station, and
      // nothing is added.
      if (service.getUser(getUsername()) != null)
      {
        details.endFailed("provisioningNiagara", "AddStationUserStep.failed.userExists",
                          new String[] { getUsername(), station.getDisplayName(null) });
        return;
      }
      BUser user = new BUser();
      // The authenticator is attached first, then read back through the user to set the password.
      user.setAuthenticator(new BPasswordAuthenticator());
      ((BPasswordAuthenticator)user.getAuthenticator()).setPassword(getPassword());
      // Only admins get a role here; other users are added with no role set.
      if (getIsAdmin())
        user.setRoles("admin");
      // Characters not allowed in slot names are escaped, so the slot name may differ from the
      // username.
      service.add(SlotPath.escape(getUsername()), user);
      details.message("provisioningNiagara", "AddStationUserStep.added", getUsername(), station.getDisplayName(null));
    }
    finally
    {
      util.disengageFoxSession();
    }
  }

  @Override
  public String toString(Context cx)
  {
    // The lexicon pattern is filled with the username.
    return getLexicon().getText("AddStationUserStep.display", new Object[] { getUsername() });
  }
}

/*
 * Runs as a batch job step on one station. It engages a fox session, looks up the station's
 * UserService and removes the user with the configured name. If the user does not exist, the step
 * ends failed instead. toString shows the username.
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
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.user.BUser;
import javax.baja.user.BUserService;

/**
 * BRemoveStationUserStep removes a user from each station's user service.
 */
@NiagaraType
@NiagaraProperty(name = "username", type = "String", defaultValue = "")
public class BRemoveStationUserStep
  extends BDeviceJobStep
{
  public static final Property username = newProperty(0, "", null);
  public String getUsername() { return getString(username); }
  public void setUsername(String v) { setString(username, v, null); }

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BRemoveStationUserStep.class);

  public BRemoveStationUserStep() {}

  public BRemoveStationUserStep(String username)
  {
    setUsername(username);
  }

  @Override
  protected void doRun(BBatchJobService svc, BDeviceStepDetails details, BDevice device, DeviceNetworkJobOp op)
    throws Exception
  {
    // The device must be a BNiagaraStation; other devices fail the cast.
    BNiagaraStation station = (BNiagaraStation)device;
    // The fox session engaged here is released in the finally block on every path, including the
    // early return.
    ProvisioningConnectionUtil util = new ProvisioningConnectionUtil(device, details);
    try
    {
      BFoxSession foxSession = util.getEngagedFoxSession();
      BUserService service = (BUserService)BOrd.make("service:baja:UserService").get(foxSession);
      service.lease();
      // Null when no user has this name.
      BUser user = service.getUser(getUsername());
      if (user == null)
      {
        // A missing user ends the step failed, with the username as the only argument, and nothing
        // is removed.
        details.endFailed("provisioningNiagara", "SetStationUserPasswordJobStep.failed.userNotFound", new String[] { getUsername() });
        return;
      }
      // Removes the BUser object just found, not a name.
      service.remove(user);
      details.message("provisioningNiagara", "RemoveStationUserStep.removed", getUsername(), station.getDisplayName(null));
    }
    finally
    {
      // Runs even when lookup or removal throws.
      util.disengageFoxSession();
    }
  }

  @Override
  public String toString(Context cx)
  {
    return getLexicon().getText("RemoveStationUserStep.display", new Object[] { getUsername() });
  }
}

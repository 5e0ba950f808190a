/*
 * Runs as a batch job step that replaces the platform account on a station's host. It uses the
 * daemon session of the station's BPlatformConnection mix-in and signs in with that connection's
 * current credentials. Once the account is replaced, the connection is given the new username and
 * password. Without a daemon session the step ends failed. toString shows the new username.
 */
package com.tridium.provisioningNiagara.credentials;

import com.tridium.batchJob.driver.BIPrivilegedDeviceJobStep;
import com.tridium.nd.BNiagaraStation;
import com.tridium.platform.daemon.BDaemonSession;
import com.tridium.platform.daemon.PlatformSecurityManager;
import com.tridium.provisioningNiagara.BPlatformConnection;

import javax.baja.batchJob.BBatchJobService;
import javax.baja.batchJob.driver.BDeviceJobStep;
import javax.baja.batchJob.driver.BDeviceStepDetails;
import javax.baja.batchJob.driver.DeviceNetworkJobOp;
import javax.baja.driver.BDevice;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.platform.security.BPlatformAccountChangeRequest;
import javax.baja.security.BPassword;
import javax.baja.security.BUsernameAndPassword;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BFormat;

/**
 * BSetPlatformCredentialsJobStep replaces the platform account of each
 * station's host (signing in with the platform connection's credentials) and
 * then connects to the platform with the new account.
 */
@NiagaraType
@NiagaraProperty(name = "newUsername", type = "String", defaultValue = "")
@NiagaraProperty(name = "newPassword", type = "BPassword", defaultValue = "BPassword.DEFAULT")
@NiagaraProperty(name = "isFips", type = "boolean", defaultValue = "false")
public class BSetPlatformCredentialsJobStep
  extends BDeviceJobStep
  implements BIPrivilegedDeviceJobStep
{
  public static final Property newUsername = newProperty(0, "", null);
  public String getNewUsername() { return getString(newUsername); }
  public void setNewUsername(String v) { setString(newUsername, v, null); }

  public static final Property newPassword = newProperty(0, BPassword.DEFAULT, null);
  public BPassword getNewPassword() { return (BPassword)get(newPassword); }
  public void setNewPassword(BPassword v) { set(newPassword, v, null); }

  public static final Property isFips = newProperty(0, false, null);
  public boolean getIsFips() { return getBoolean(isFips); }
  public void setIsFips(boolean v) { setBoolean(isFips, v, null); }

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BSetPlatformCredentialsJobStep.class);

  public BSetPlatformCredentialsJobStep() {}

  public BSetPlatformCredentialsJobStep(String newUsername, BPassword newPassword, boolean isFips)
  {
    setNewUsername(newUsername);
    setNewPassword(newPassword);
    setIsFips(isFips);
  }

  @Override
  protected void doRun(BBatchJobService svc, BDeviceStepDetails details, BDevice device, DeviceNetworkJobOp op)
    throws Exception
  {
    BNiagaraStation station = (BNiagaraStation)device;
    // The platform connection is the station's mix-in of type BPlatformConnection.
    BPlatformConnection conn = (BPlatformConnection)station.getMixIn(BPlatformConnection.TYPE);
    BDaemonSession session = conn.getDaemonSession();
    // Without a daemon session the step cannot reach the host. It ends failed, naming the station
    // and the connection's encoded status.
    if (session == null)
    {
      details.endFailed("provisioningNiagara", "AbstractSoftwareStep.platformConnUnoperational",
                        new String[] { station.getDisplayName(null), BFormat.getEncodedPattern(conn.getStatus()) });
      return;
    }

    // The request signs in with the credentials the connection currently holds.
    BUsernameAndPassword current = conn.getCredentials();
    BPlatformAccountChangeRequest request = new BPlatformAccountChangeRequest();
    request.setAuthenticationUsername(current.getUsername());
    request.setAuthenticationPassphrase(current.getPassword());
    request.setNewUsername(getNewUsername());
    request.setNewUserPassword(getNewPassword());
    // If the replacement throws, the step stops here and the connection keeps its old credentials,
    // which still match the host.
    PlatformSecurityManager.make(session).replacePlatformAccount(request);

    // Stored only after the host accepted the change, so later platform connections use the new
    // account.
    conn.setCredentials(new BUsernameAndPassword(getNewUsername(), getNewPassword()));
    details.message("provisioningNiagara", "SetPlatformCredentialsJobStep.set", getNewUsername(), station.getDisplayName(null));
  }

  @Override
  public String toString(Context cx)
  {
    // The lexicon pattern is filled with the new username.
    return getLexicon().getText("SetPlatformCredentialsJobStep.display", new Object[] { getNewUsername() });
  }
}

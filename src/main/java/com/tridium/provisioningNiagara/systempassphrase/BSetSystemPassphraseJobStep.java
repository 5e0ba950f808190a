/*
 * Job step that changes a host's system passphrase. For each station it runs on, it takes the
 * daemon session and credentials from the station's BPlatformConnection mix-in. It builds a
 * BSystemPassphraseChangeRequest from those credentials plus the step's old and new passphrase
 * properties, and hands the request to a PlatformSecurityManager made on that session. A station
 * whose connection has no session ends its step as failed before any request is built.
 */
package com.tridium.provisioningNiagara.systempassphrase;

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
import javax.baja.platform.security.BSystemPassphraseChangeRequest;
import javax.baja.security.BPassword;
import javax.baja.security.BUsernameAndPassword;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BFormat;

/**
 * BSetSystemPassphraseJobStep changes the system passphrase of each station's
 * host, signing in with the platform connection's credentials.
 */
@NiagaraType
@NiagaraProperty(name = "oldPassphrase", type = "BPassword", defaultValue = "BPassword.DEFAULT")
@NiagaraProperty(name = "newPassphrase", type = "BPassword", defaultValue = "BPassword.DEFAULT")
@NiagaraProperty(name = "isFips", type = "boolean", defaultValue = "false")
public class BSetSystemPassphraseJobStep
  extends BDeviceJobStep
  implements BIPrivilegedDeviceJobStep
{
  /**
   * Sent in the request as the current system passphrase.
   */
  public static final Property oldPassphrase = newProperty(0, BPassword.DEFAULT, null);
  public BPassword getOldPassphrase() { return (BPassword)get(oldPassphrase); }
  public void setOldPassphrase(BPassword v) { set(oldPassphrase, v, null); }

  /**
   * Sent in the request as the passphrase to set.
   */
  public static final Property newPassphrase = newProperty(0, BPassword.DEFAULT, null);
  public BPassword getNewPassphrase() { return (BPassword)get(newPassphrase); }
  public void setNewPassphrase(BPassword v) { set(newPassphrase, v, null); }

  public static final Property isFips = newProperty(0, false, null);
  public boolean getIsFips() { return getBoolean(isFips); }
  public void setIsFips(boolean v) { setBoolean(isFips, v, null); }

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BSetSystemPassphraseJobStep.class);

  public BSetSystemPassphraseJobStep() {}

  public BSetSystemPassphraseJobStep(BPassword oldPassphrase, BPassword newPassphrase, boolean isFips)
  {
    setOldPassphrase(oldPassphrase);
    setNewPassphrase(newPassphrase);
    setIsFips(isFips);
  }

  @Override
  protected void doRun(BBatchJobService svc, BDeviceStepDetails details, BDevice device, DeviceNetworkJobOp op)
    throws Exception
  {
    BNiagaraStation station = (BNiagaraStation)device;
    BPlatformConnection conn = (BPlatformConnection)station.getMixIn(BPlatformConnection.TYPE);
    BDaemonSession session = conn.getDaemonSession();
    // A null session is reported with the platformConnUnoperational message, using the station's
    // display name and the connection's encoded status as arguments. The method then returns
    // without contacting the host.
    if (session == null)
    {
      details.endFailed("provisioningNiagara", "AbstractSoftwareStep.platformConnUnoperational",
                        new String[] { station.getDisplayName(null), BFormat.getEncodedPattern(conn.getStatus()) });
      return;
    }

    // Authentication uses the username and password the platform connection holds, not values
    // stored on this step.
    BUsernameAndPassword current = conn.getCredentials();
    BSystemPassphraseChangeRequest request = new BSystemPassphraseChangeRequest();
    request.setAuthenticationUsername(current.getUsername());
    request.setAuthenticationPassphrase(current.getPassword());
    request.setCurrentSystemPassphrase(getOldPassphrase());
    request.setNewPassphrase(getNewPassphrase());
    // An exception thrown here leaves doRun, so the success message on the next line is written
    // only after this call returns normally.
    PlatformSecurityManager.make(session).setSystemPassphrase(request);
    details.message("provisioningNiagara", "SetSystemPassphraseJobStep.set", station.getDisplayName(null));
  }

  @Override
  public String toString(Context cx)
  {
    // The display text is a fixed lexicon entry, so neither passphrase appears in it.
    return getLexicon().getText("SetSystemPassphraseJobStep.display");
  }
}

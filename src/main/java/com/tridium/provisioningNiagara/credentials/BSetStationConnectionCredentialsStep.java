/*
 * Runs as a batch job step that stores a new username and password on a station's client
 * connection. These are the credentials used to connect to that station. No remote call is made;
 * only the connection's stored credentials change. The step then logs a message, and toString
 * shows the username.
 */
package com.tridium.provisioningNiagara.credentials;

import com.tridium.batchJob.driver.BIPrivilegedDeviceJobStep;
import com.tridium.nd.BNiagaraStation;

import javax.baja.batchJob.BBatchJobService;
import javax.baja.batchJob.driver.BDeviceJobStep;
import javax.baja.batchJob.driver.BDeviceStepDetails;
import javax.baja.batchJob.driver.DeviceNetworkJobOp;
import javax.baja.driver.BDevice;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.security.BPassword;
import javax.baja.security.BUsernameAndPassword;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BSetStationConnectionCredentialsStep sets the credentials this station
 * connects to each station with (the station's client connection).
 */
@NiagaraType
@NiagaraProperty(name = "username", type = "String", defaultValue = "")
@NiagaraProperty(name = "password", type = "BPassword", defaultValue = "BPassword.DEFAULT")
public class BSetStationConnectionCredentialsStep
  extends BDeviceJobStep
  implements BIPrivilegedDeviceJobStep
{
  public static final Property username = newProperty(0, "", null);
  public String getUsername() { return getString(username); }
  public void setUsername(String v) { setString(username, v, null); }

  public static final Property password = newProperty(0, BPassword.DEFAULT, null);
  public BPassword getPassword() { return (BPassword)get(password); }
  public void setPassword(BPassword v) { set(password, v, null); }

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BSetStationConnectionCredentialsStep.class);

  public BSetStationConnectionCredentialsStep() {}

  public BSetStationConnectionCredentialsStep(String username, BPassword password)
  {
    setUsername(username);
    setPassword(password);
  }

  @Override
  protected void doRun(BBatchJobService svc, BDeviceStepDetails details, BDevice device, DeviceNetworkJobOp op)
    throws Exception
  {
    // The device must be a BNiagaraStation; other devices fail the cast.
    BNiagaraStation station = (BNiagaraStation)device;
    // A new BUsernameAndPassword replaces the connection's credentials as a whole.
    station.getClientConnection().setCredentials(new BUsernameAndPassword(getUsername(), getPassword()));
    // The message names the username and the station; the password is not included.
    details.message("provisioningNiagara", "SetStationConnectionCredentialsStep.set", getUsername(), station.getDisplayName(null));
  }

  @Override
  public String toString(Context cx)
  {
    // The lexicon pattern is filled with the username.
    return getLexicon().getText("SetStationConnectionCredentialsStep.display", new Object[] { getUsername() });
  }
}

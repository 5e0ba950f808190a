package com.tridium.nrio;

import com.tridium.basicdriver.comm.Comm;
import com.tridium.basicdriver.message.Message;
import com.tridium.basicdriver.serial.BSerialNetwork;
import com.tridium.basicdriver.serial.SerialComm;
import com.tridium.nrio.comm.NrioCommReceiver;
import com.tridium.nrio.components.BOutputFailsafeConfig;
import com.tridium.nrio.messages.NrioMessage;
import com.tridium.nrio.messages.NrioMessageConst;

import javax.baja.license.Feature;
import javax.baja.log.Log;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BNrioNetwork is the network of the remote IO modules on one serial port. Requests go out one at
 * a time and each is answered by the module it is addressed to; the io status of the modules is
 * polled through the network's poll scheduler.
 */
@NiagaraType
@NiagaraProperty(
  name = "outputFailsafeConfig",
  type = "BOutputFailsafeConfig",
  defaultValue = "new BOutputFailsafeConfig()"
)
public class BNrioNetwork
  extends BSerialNetwork
  implements NrioMessageConst
{
  /**
   * Slot for the {@code outputFailsafeConfig} property: the times after power up and after a loss
   * of communication at which the modules set their outputs to their defaults.
   */
  public static final Property outputFailsafeConfig = newProperty(0, new BOutputFailsafeConfig(), null);
  public BOutputFailsafeConfig getOutputFailsafeConfig() { return (BOutputFailsafeConfig)get(outputFailsafeConfig); }
  public void setOutputFailsafeConfig(BOutputFailsafeConfig v) { set(outputFailsafeConfig, v, null); }

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BNrioNetwork.class);

  @Override
  public Type getDeviceType() { return BNrioDevice.TYPE; }

  @Override
  public Type getDeviceFolderType() { return BNrioDeviceFolder.TYPE; }

  @Override
  public Feature getLicenseFeature()
  {
    return Sys.getLicenseManager().getFeature("tridium", "nrio");
  }

  @Override
  protected Comm makeComm()
  {
    return new SerialComm(this, new NrioCommReceiver());
  }

  /**
   * Send the request to its module and return the module's answer, or null when none came.
   */
  public NrioMessage sendMessage(NrioMessage req)
  {
    Message rsp = sendSync(req);
    return rsp instanceof NrioMessage ? (NrioMessage)rsp : null;
  }

  /**
   * Send one firmware down load message, with its own retry count.
   */
  public NrioMessage sendDownLoadMessage(NrioMessage req, int retryCount)
  {
    Message rsp = sendSync(req, getResponseTimeout(), retryCount);
    return rsp instanceof NrioMessage ? (NrioMessage)rsp : null;
  }

  /**
   * The network's log.
   */
  public Log getLog()
  {
    return log;
  }

  private static final Log log = Log.getLog("nrio");
}

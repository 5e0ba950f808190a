package com.tridium.nrio;

import com.tridium.nrio.components.BIo34OutputDefaultValues;
import com.tridium.nrio.components.BNrio34PriStatus;
import com.tridium.nrio.enums.BNrioDeviceTypeEnum;
import com.tridium.nrio.messages.NrioMessage;
import com.tridium.nrio.messages.WriteOutputConfigMessage;
import com.tridium.nrio.points.BNrio34PriSecPoints;

import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BNrio34Module is the dual IO module: a primary module (universal inputs 1..8) and, in its
 * io34Sec slot, the secondary module (universal inputs 9..16) that answers at the same address.
 * The primary turns the polling of both on and off and holds the output defaults of both.
 */
@NiagaraType
public class BNrio34Module
  extends BNrio16Module
{
  public static final Property deviceType = newProperty(Flags.READONLY, BNrioDeviceTypeEnum.io34, null);
  public static final Property points = newProperty(0, new BNrio34PriSecPoints(), null);
  public static final Property ioStatus = newProperty(0, new BNrio34PriStatus(), null);

  public static final Property io34Sec = newProperty(0, new BNrio34SecModule(), null);
  public BNrio34SecModule getIo34Sec() { return (BNrio34SecModule)get(io34Sec); }

  public static final Property outputDefaults = newProperty(0, new BIo34OutputDefaultValues(), null);
  public BIo34OutputDefaultValues getOutputDefaults() { return (BIo34OutputDefaultValues)get(outputDefaults); }

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BNrio34Module.class);

  /**
   * Universal inputs 9..16 are the secondary module's 1..8.
   */
  @Override
  public int setUiConfig(int instance, int uiType)
  {
    if (instance > MAX_UI) return getIo34Sec().setUiConfig(instance - MAX_UI, uiType);
    return super.setUiConfig(instance, uiType);
  }

  /**
   * The secondary module failed a ping: so does the module.
   */
  public void siblingPingFail(String msg)
  {
    super.pingFail(msg);
  }

  @Override
  public void pingFail(String msg)
  {
    super.pingFail(msg);
    getIo34Sec().siblingPingFail(msg);
  }

  @Override
  public void doEnablePolling()
  {
    super.doEnablePolling();
    getIo34Sec().siblingEnablePolling();
  }

  @Override
  public void doDisablePolling()
  {
    super.doDisablePolling();
    getIo34Sec().siblingDisablePolling();
  }

  /**
   * Write the output defaults on the network's thread.
   */
  public void postWriteOutputDefaults()
  {
    BNrioNetwork net = nrioNetwork();
    if (net == null || !isRunning()) return;
    writeInProgress = true;
    net.postAsync(() -> { try { doWriteOutputDefaultInfo(); } finally { writeInProgress = false; } });
  }

  @Override
  public boolean isWriteOutputDefaultsInProgress() { return writeInProgress; }

  /**
   * Send the output defaults of the primary, then of the secondary module; 0 when both took them.
   */
  @Override
  public int sendOutputConfig()
  {
    BIo34OutputDefaultValues defs = getOutputDefaults();
    int rc = 0;
    for (boolean primary : new boolean[] { true, false })
    {
      NrioMessage rsp = send(new WriteOutputConfigMessage(getAddress(), defs.getStartupTimeout(), defs.getCommLossTimeout(), defs, primary));
      if (rsp == null || rsp.getStatus() != MESSAGE_STATUS_OK) rc = 1;
    }
    return rc;
  }

  private volatile boolean writeInProgress;
}

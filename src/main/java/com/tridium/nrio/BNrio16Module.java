package com.tridium.nrio;

import com.tridium.nrio.components.BNrio16Status;
import com.tridium.nrio.enums.BNrioDeviceTypeEnum;
import com.tridium.nrio.messages.NrioMessage;
import com.tridium.nrio.points.BNrio16Points;

import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BNrio16Module is the IO module with eight universal inputs and four relay outputs. The type of
 * each universal input is set in the module's configuration, which goes to the module whenever a
 * universal input point changes it.
 */
@NiagaraType
public class BNrio16Module
  extends BNrioDevice
{
  public static final Property deviceType = newProperty(Flags.READONLY, BNrioDeviceTypeEnum.io, null);
  public static final Property points = newProperty(0, new BNrio16Points(), null);
  public static final Property ioStatus = newProperty(0, new BNrio16Status(), null);

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BNrio16Module.class);

  /** The number of universal inputs of the module. */
  public static final int MAX_UI = 8;

  /**
   * Set the type of a universal input (1..8) and send the inputs' configuration to the module:
   * one byte a universal input, its type's ordinal. 0 when the module took it.
   */
  public int setUiConfig(int instance, int uiType)
  {
    byte[] config;
    synchronized (uiTypes)
    {
      if (instance < 1 || instance > uiTypes.length) return 2;
      uiTypes[instance - 1] = (byte)uiType;
      config = uiTypes.clone();
    }
    return sendUiConfig(config);
  }

  /**
   * Send the universal input configuration; 0 when the module took it. A secondary module's
   * configuration starts with a 1.
   */
  protected int sendUiConfig(byte[] config)
  {
    if (isSecondary())
    {
      byte[] sec = new byte[config.length + 1];
      sec[0] = 1;
      System.arraycopy(config, 0, sec, 1, config.length);
      config = sec;
    }
    NrioMessage rsp = send(new NrioMessage(getAddress(), MSG_WR_CR_CONFIG, config));
    return rsp == null ? 1 : rsp.getStatus();
  }

  /** The types of the universal inputs as last configured. */
  public byte[] getUiConfig()
  {
    synchronized (uiTypes) { return uiTypes.clone(); }
  }

  private final byte[] uiTypes = new byte[MAX_UI];
}

/*
 * Groups MQTT driver devices inside an MQTT driver network; folders may nest, and each one finds
 * its owning network by a cast.
 */
package com.tridium.mqttClientDriver;

import com.tridium.ndriver.BNDeviceFolder;

import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BComponent;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

@NiagaraType
public class BAbstractMqttDriverDeviceFolder extends BNDeviceFolder
{
  public final BAbstractMqttDriverNetwork getMqttClientDriverNetwork()
  {
    return (BAbstractMqttDriverNetwork)getNetwork();
  }
  
  /**
   * Only an MQTT driver network or another such folder may hold a folder, the same rule the device
   * uses for its parent.
   */
  public boolean isParentLegal(BComponent parent)
  {
    return (parent instanceof BAbstractMqttDriverNetwork || parent instanceof BAbstractMqttDriverDeviceFolder);
  }

  @Override
  public Type getType() { return TYPE; }

  //////////////////////////////////////////////////////////////////
  // Type
  //////////////////////////////////////////////////////////////////
  
  public static final Type TYPE = Sys.loadType(BAbstractMqttDriverDeviceFolder.class);
}

/*
 * A folder that groups ACE devices; it may sit under the network or another folder, matching the
 * parent rule BAceDevice uses.
 */
package com.tridium.ace;

import com.tridium.ndriver.BNDeviceFolder;

import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BComponent;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

@NiagaraType
public class BAceDeviceFolder extends BNDeviceFolder
{

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BAceDeviceFolder.class);

  /**
   * Casts the inherited network lookup to the ACE network type.
   */
  public final BAceNetwork getAceNetwork() { return (BAceNetwork) getNetwork(); }

  @Override
  public boolean isParentLegal(BComponent parent)
  {
    return (parent instanceof BAceNetwork) || (parent instanceof BAceDeviceFolder);
  }

}

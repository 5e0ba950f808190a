/*
 * Holds the link configuration that is read from and written to a platform daemon: the path of the
 * link.cfg file, the link modes the host supports, and the settings of the active mode.
 * LinkCfgUtil.loadFromSession fills the path and the supported modes from the daemon's servlet
 * XML. loadLinkCfgFile then reads the file at that path into linkModeSettings, and saveToSession
 * writes the settings back to the same path. Each property is flagged read-only and transient.
 */
package com.tridium.platform.tcpip.link;

import javax.baja.nre.annotations.NiagaraProperties;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BComponent;
import javax.baja.sys.BVector;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

@SuppressWarnings("unused")
@NiagaraType
@NiagaraProperties({
  @NiagaraProperty(name = "linkConfPath", type = "String", defaultValue = "", flags = Flags.READONLY | Flags.TRANSIENT),
  @NiagaraProperty(name = "linkModesSupported", type = "BVector", defaultValue = "new BVector()", flags = Flags.READONLY | Flags.TRANSIENT),
  @NiagaraProperty(name = "linkModeSettings", type = "BTcpIpLinkSettings", defaultValue = "BTcpIpLinkSettings.make(BLinkMode.DEFAULT)", flags = Flags.READONLY | Flags.TRANSIENT),
})
public class BLinkCfgHostSettings
  extends BComponent
{
  public String getLinkConfPath() { return getString(linkConfPath); }
  public void setLinkConfPath(String v) { setString(linkConfPath, v, null); }
  // An empty default leaves no path until the servlet data is loaded, so loadLinkCfgFile needs
  // loadFromSession to run first.
  public static final Property linkConfPath = newProperty(Flags.READONLY | Flags.TRANSIENT, "", null);

  public BVector getLinkModesSupported() { return (BVector) get(linkModesSupported); }
  public void setLinkModesSupported(BVector v) { set(linkModesSupported, v, null); }
  // Starts empty; LinkCfgUtil clears it and adds one BLinkMode for each mode name it recognizes,
  // keyed by the mode's tag.
  public static final Property linkModesSupported = newProperty(Flags.READONLY | Flags.TRANSIENT, new BVector(), null);

  public BTcpIpLinkSettings getLinkModeSettings() { return (BTcpIpLinkSettings) get(linkModeSettings); }
  public void setLinkModeSettings(BTcpIpLinkSettings v) { set(linkModeSettings, v, null); }
  // BLinkMode.DEFAULT is isolated, so until a file is loaded this holds a BIsolatedLinkSettings.
  public static final Property linkModeSettings = newProperty(Flags.READONLY | Flags.TRANSIENT, BTcpIpLinkSettings.make(BLinkMode.DEFAULT), null);

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BLinkCfgHostSettings.class);
}

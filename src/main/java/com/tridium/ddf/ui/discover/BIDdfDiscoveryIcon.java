package com.tridium.ddf.ui.discover;

import com.tridium.ddf.discover.BIDdfDiscoveryLeaf;

import javax.baja.gx.BImage;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Implemented by discovery leaves that supply their own icon.
 */
public interface BIDdfDiscoveryIcon
  extends BIDdfDiscoveryLeaf
{
  /**
   * Each implementing leaf returns its own icon image here.
   */
  public BImage getDiscoveryIcon();

  public final static Type TYPE = Sys.loadType(BIDdfDiscoveryIcon.class);
}

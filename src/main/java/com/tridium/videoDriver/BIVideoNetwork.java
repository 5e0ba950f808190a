package com.tridium.videoDriver;

import javax.baja.sys.BInterface;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * This interface indicates that an implementing Network is part of a system that can get and stream video.
 * It allows standardized and reflective queries for the networks that should be involved.
 *
 */
public interface BIVideoNetwork
  extends BInterface
{
  //region Static Type Registration

  /**
   * Static Type for this class.
   */
  public static final Type TYPE = Sys.loadType(BIVideoNetwork.class);

  //endregion
}

/*
 * Defines a singleton Px media type whose getType returns the statically loaded TYPE.
 */
package com.tridium.workbench.px;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.px.BPxMedia;

/**
 * Workbench <code>PxMedia</code>.
 */
public class BWbPxMedia extends BPxMedia
{
  public Type getType()
  {
    return TYPE;
  }


  public static final BWbPxMedia INSTANCE = new BWbPxMedia();

  public static final Type TYPE = Sys.loadType(BWbPxMedia.class);

  /**
   * Private, so INSTANCE is the only object this class creates.
   */
  private BWbPxMedia()
  {

  }


}

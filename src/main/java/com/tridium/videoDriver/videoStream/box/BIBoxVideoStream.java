/*
 * Declares a Niagara interface type whose implementations start and stop a live stream for a given
 * camera component under a calling context, with TYPE registering it with the type system.
 */
package com.tridium.videoDriver.videoStream.box;

import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BComponent;
import javax.baja.sys.BInterface;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/*---------------------------------------------------------------------------
 * BIBoxVideoStream base interface for the BOX video interfaces
 *---------------------------------------------------------------------------*/
/**
 * BOX video driver base interface
 */
@NiagaraType
public interface BIBoxVideoStream extends BInterface
{
  Type TYPE = Sys.loadType(BIBoxVideoStream.class);

  /**
   * The meaning of the returned String is left to implementations, and stopLiveStream takes the
   * same camera component.
   */
  String startLiveStream(BComponent boxCamera, Context cx);

  void stopLiveStream(BComponent boxCamera, Context cx);
}

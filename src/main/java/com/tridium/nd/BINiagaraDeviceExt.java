package com.tridium.nd;

import javax.baja.sys.BInterface;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BINiagaraDeviceExt is a device layer interface notified when
 * the client or server side of a Niagara device opens and closes.
 *
 */
public interface BINiagaraDeviceExt
  extends BInterface
{

  /**
   * The client has opened.
   */
  void clientOpened();

  /**
   * The client has closed.
   */
  void clientClosed();


  /**
   * The server has opened.
   */
  void serverOpened();

  /**
   * The server has closed.
   */
  void serverClosed();

  /**
   * Type registration for the interface, required for it to be loaded as a Baja type.
   */
  public static final Type TYPE = Sys.loadType(BINiagaraDeviceExt.class);
}

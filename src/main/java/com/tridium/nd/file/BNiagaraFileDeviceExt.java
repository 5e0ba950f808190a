package com.tridium.nd.file;

import com.tridium.fox.sys.BFoxClientConnection;
import com.tridium.nd.BINiagaraDeviceExt;
import com.tridium.nd.BNiagaraStation;

import javax.baja.driver.util.BDescriptorDeviceExt;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * The files part of a remote station proxy: it holds the descriptors of the files imported from
 * the remote station, which reach it over the station's fox client connection.
 */
public class BNiagaraFileDeviceExt
  extends BDescriptorDeviceExt
  implements BINiagaraDeviceExt
{
  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BNiagaraFileDeviceExt.class);

  public final BNiagaraStation getNiagaraStation()
  {
    return (BNiagaraStation)getDevice();
  }

  public final BFoxClientConnection getClientConnection()
  {
    return getNiagaraStation().getClientConnection();
  }

  @Override
  public void clientOpened() {}

  @Override
  public void clientClosed() {}

  @Override
  public void serverOpened() {}

  @Override
  public void serverClosed() {}
}

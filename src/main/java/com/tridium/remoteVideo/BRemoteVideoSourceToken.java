package com.tridium.remoteVideo;

import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BComponent;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Marks the video source in the bog of a remote video source (RemoteVideoSourceBogEncoder puts it
 * under the source): its parent is the copy of the remote station's camera.
 */
@NiagaraType
public class BRemoteVideoSourceToken
  extends BComponent
{
  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BRemoteVideoSourceToken.class);
}

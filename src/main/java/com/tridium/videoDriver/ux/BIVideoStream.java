/*
 * Marker type for JavaScript-backed video streams; it adds nothing to BIJavaScript beyond its
 * registered Type.
 */
package com.tridium.videoDriver.ux;

import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.web.js.BIJavaScript;

@NiagaraType
public interface BIVideoStream extends BIJavaScript {

  public static final Type TYPE = Sys.loadType(BIVideoStream.class);
}

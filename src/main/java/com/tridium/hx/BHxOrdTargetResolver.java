/*
 * Resolves the ord target of an hx web request by delegating to the shared workbench resolver. It
 * passes the core hx and hx container script and style resources, together with a callback. The
 * callback records web activity for the hx warm-up unless the response is a stub.
 */
package com.tridium.hx;

import com.tridium.hx.warmup.BHxAppWarmup;
import com.tridium.ux.BWbOrdTargetResolver;
import com.tridium.web.BIOrdTargetResolver;
import com.tridium.web.stub.StubHttpServletResponse;

import java.io.IOException;

import javax.baja.hx.BHxProfile;
import javax.baja.naming.OrdTarget;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BSingleton;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@NiagaraType
public final class BHxOrdTargetResolver
  extends BSingleton
  implements BIOrdTargetResolver
{
////////////////////////////////////////////////////////////////
//Constructor
////////////////////////////////////////////////////////////////

  private BHxOrdTargetResolver() {}

  public static final BHxOrdTargetResolver INSTANCE = new BHxOrdTargetResolver();

////////////////////////////////////////////////////////////////
//Type
////////////////////////////////////////////////////////////////
  
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BHxOrdTargetResolver.class);

////////////////////////////////////////////////////////////////
//BIOrdTargetResolver
////////////////////////////////////////////////////////////////

  @Override
  public OrdTarget resolve(HttpServletRequest req, HttpServletResponse res)
    throws IOException
  {
    // The callback skips StubHttpServletResponse, so only calls made with a real servlet response
    // record warm-up activity.
    return BWbOrdTargetResolver.resolve(req,
      BHxProfile.coreHxJs,
      BHxProfile.coreHxCss,
      BHxProfile.hxContainerJs,
      BHxProfile.hxContainerCss,
      () -> { if (!(res instanceof StubHttpServletResponse)) BHxAppWarmup.webActivity(); });
  }
}

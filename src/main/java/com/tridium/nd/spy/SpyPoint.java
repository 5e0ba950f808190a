package com.tridium.nd.spy;

import com.tridium.nd.point.BNiagaraProxyExt;

import javax.baja.spy.ObjectSpy;

/**
 * Spies on the point that owns the proxy extension, keeping the extension itself in ext.
 */
public class SpyPoint
  extends ObjectSpy
{

  /**
   * Constructor.
   * @param ext the extension associated with spying
   */
  public SpyPoint(BNiagaraProxyExt ext)
  {
    super(ext.getParent());
    this.ext = ext;
  }

  public final BNiagaraProxyExt ext;
}

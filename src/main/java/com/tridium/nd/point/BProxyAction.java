/*
 * Declares the proxy point action type, which adds nothing to BVirtualAction but its own
 * registered Type, so proxy actions are distinguishable at runtime; the no-arg constructor leaves
 * every field at the superclass defaults.
 */
package com.tridium.nd.point;

import com.tridium.nv.point.BVirtualAction;

import javax.baja.sys.BFacets;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BProxyAction is a virtual action for a Niagara proxy point.
 */
public class BProxyAction
  extends BVirtualAction
{
  ///////////////////////////////////////////////////////////////
  // Type
  ///////////////////////////////////////////////////////////////

  @Override
  public Type getType() { return TYPE; }

  /**
   * Loaded once at class initialization and returned by getType.
   */
  public static final Type TYPE = Sys.loadType(BProxyAction.class);

  ///////////////////////////////////////////////////////////////
  // Constructor
  ///////////////////////////////////////////////////////////////

  /**
   * No arg constructor.
   */
  public BProxyAction()
  {
  }

  /**
   * Full constructor.
   */
  public BProxyAction(String name, String display, Type out, Type in, int command, BFacets f)
  {
      // Every argument goes to BVirtualAction unchanged.
      super(name, display, out, in, command, f);
  }

}

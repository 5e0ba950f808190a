package com.tridium.smartTableHx;

import javax.baja.hx.HxOp;

////////////////////////////////////////////////////////////////
//  IValidator
////////////////////////////////////////////////////////////////

/**
 * IValidator is a general purpose validation interface
 * which is invoked with an HxOp.
 */
public interface IValidator
{
  /**
   * Should throw to signal that the request's input is invalid.
   */
  public void validate(HxOp op)
    throws Exception;
}

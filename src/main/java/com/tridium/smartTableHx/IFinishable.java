package com.tridium.smartTableHx;

import javax.baja.hx.HxOp;

////////////////////////////////////////////////////////////////
//  IFinishable
////////////////////////////////////////////////////////////////

/**
 * This interface specifies a common method to ask if a particular Validator
 * model needs to be finished (i.e. processed through the program's backend before being displayed).
 */
public interface IFinishable
{
  /**
   * True when the model must go through server processing before it is shown.
   */
  public boolean requiresFinishing(HxOp op);
  /**
   * Client script to run to trigger that finishing step.
   */
  public String getFinishInvokeCode(HxOp op);
}

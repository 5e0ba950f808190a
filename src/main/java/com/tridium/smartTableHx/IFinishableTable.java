package com.tridium.smartTableHx;

import javax.baja.hx.HxOp;

////////////////////////////////////////////////////////////////
//  IFinishableTable
////////////////////////////////////////////////////////////////

/**
 * This interface specifies a common method for a table to write
 * its contents.
 */
public interface IFinishableTable
{
  /**
   * Writes the table and returns what was written.
   */
  public TableContents writeContents(HxOp op)
    throws Exception;
}

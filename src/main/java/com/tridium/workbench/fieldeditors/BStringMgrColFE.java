package com.tridium.workbench.fieldeditors;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BStringMgrColFE edits the string cell of one column of a manager's edit dialog.
 */
public class BStringMgrColFE
  extends BStringFE
{
  public BStringMgrColFE() { this(-1); }

  /** An editor of the column of that index. */
  public BStringMgrColFE(int colIndex) { this.colIndex = colIndex; }

  /** The index of the column edited. */
  public int getColumnIndex() { return colIndex; }

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BStringMgrColFE.class);

  private final int colIndex;
}

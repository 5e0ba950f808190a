package com.tridium.alarm;

import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * How a BTextCustomizer changes a text: leave it as it is (useExisting), put its own text before
 * it (prepend) or after it (append), or put its own text in its place (replace).
 */
public final class BTextOp
  extends BFrozenEnum
{
  public static final int USE_EXISTING = 0;
  public static final int PREPEND = 1;
  public static final int APPEND = 2;
  public static final int REPLACE = 3;

  public static final BTextOp useExisting = new BTextOp(USE_EXISTING);
  public static final BTextOp prepend = new BTextOp(PREPEND);
  public static final BTextOp append = new BTextOp(APPEND);
  public static final BTextOp replace = new BTextOp(REPLACE);

  public static final BTextOp DEFAULT = useExisting;

  private BTextOp(int ordinal) { super(ordinal); }

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BTextOp.class);
}

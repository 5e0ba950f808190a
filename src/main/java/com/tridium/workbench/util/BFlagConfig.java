package com.tridium.workbench.util;

import javax.baja.sys.BIPropertyContainer;
import javax.baja.sys.Flags;
import javax.baja.sys.Slot;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BCheckBox;
import javax.baja.ui.pane.BGridPane;

/**
 * BFlagConfig edits the slot flags of one or more slots: a check box
 * per flag, ticked when every slot has it.  save() works out which
 * flags the user set and cleared (toSet, toClear).
 */
public class BFlagConfig
  extends BGridPane
{
  public BFlagConfig() { this(null, null); }

  public BFlagConfig(BIPropertyContainer container, Slot[] slots)
  {
    super(2);
    for (int i = 0; i < NAMES.length; ++i)
    {
      boxes[i] = new BCheckBox(NAMES[i]);
      add("f" + i, boxes[i]);
    }
    if (container != null && slots != null && slots.length > 0)
    {
      int all = ~0;
      for (Slot s : slots) all &= container.getFlags(s);
      load(all);
    }
  }

  /** Tick the boxes of the flags. */
  public void load(int flags)
  {
    loaded = flags;
    for (int i = 0; i < BITS.length; ++i) boxes[i].setSelected((flags & BITS[i]) != 0);
  }

  /** Work out the flags set and cleared since the load; returns the ticked flags. */
  public int save()
  {
    int now = 0;
    for (int i = 0; i < BITS.length; ++i) if (boxes[i].isSelected()) now |= BITS[i];
    toSet = now & ~loaded;
    toClear = loaded & ~now;
    return now;
  }

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BFlagConfig.class);

  static final String[] NAMES = { "readonly", "transient", "hidden", "summary", "async", "noRun",
    "defaultOnClone", "confirmRequired", "operator", "executeOnChange", "fanIn", "noAudit", "metadata" };
  static final int[] BITS = { Flags.READONLY, Flags.TRANSIENT, Flags.HIDDEN, Flags.SUMMARY, Flags.ASYNC,
    Flags.NO_RUN, Flags.DEFAULT_ON_CLONE, Flags.CONFIRM_REQUIRED, Flags.OPERATOR, Flags.EXECUTE_ON_CHANGE,
    Flags.FAN_IN, Flags.NO_AUDIT, Flags.METADATA };

  final BCheckBox[] boxes = new BCheckBox[NAMES.length];
  int loaded;
  public int toSet;
  public int toClear;
}

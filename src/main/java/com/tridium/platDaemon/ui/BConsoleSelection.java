package com.tridium.platDaemon.ui;

import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BConsoleSelection tells how much of a console's output a text summary shows: none, all of it,
 * its last N characters or its last full thread dump.
 */
public final class BConsoleSelection
  extends BFrozenEnum
{
  public static final int DO_NOT_DISPLAY   = 0;
  public static final int ALL_CONTENTS     = 1;
  public static final int LAST_NBYTES      = 2;
  public static final int LAST_THREAD_DUMP = 3;

  public static final BConsoleSelection doNotDisplay   = new BConsoleSelection(DO_NOT_DISPLAY);
  public static final BConsoleSelection allContents    = new BConsoleSelection(ALL_CONTENTS);
  public static final BConsoleSelection lastNBytes     = new BConsoleSelection(LAST_NBYTES);
  public static final BConsoleSelection lastThreadDump = new BConsoleSelection(LAST_THREAD_DUMP);

  public static BConsoleSelection make(int ordinal) { return (BConsoleSelection)doNotDisplay.getRange().get(ordinal, false); }
  public static BConsoleSelection make(String tag) { return (BConsoleSelection)doNotDisplay.getRange().get(tag); }

  private BConsoleSelection(int ordinal) { super(ordinal); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BConsoleSelection.class);

  public static final BConsoleSelection DEFAULT = doNotDisplay;
}

/*
 * A frozen enum of the three session states, with a test for each state and engaged and disengaged
 * groupings over them.
 */
package com.tridium.obix.driver.util;

import javax.baja.nre.annotations.NiagaraEnum;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.nre.annotations.Range;
import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BObixState is the state of a client's session with its oBIX
 * server: detached, attaching, or attached.
 */
@NiagaraType
@NiagaraEnum(range = { @Range("detached"), @Range("attaching"), @Range("attached") })
public final class BObixState
  extends BFrozenEnum
{
  // These ordinals must follow the order of the range annotation: detached 0, attaching 1,
  // attached 2.
  public static final int DETACHED = 0;
  public static final int ATTACHING = 1;
  public static final int ATTACHED = 2;

  public static final BObixState detached = new BObixState(DETACHED);
  public static final BObixState attaching = new BObixState(ATTACHING);
  public static final BObixState attached = new BObixState(ATTACHED);

  public static final BObixState DEFAULT = detached;

  // Looks the ordinal up in the enum's range through one of its constants, e.g. 2 gives attached.
  public static BObixState make(int ordinal) { return (BObixState)detached.getRange().get(ordinal, false); }

  // Private, so the three constants are the only instances this class creates.
  private BObixState(int ordinal) { super(ordinal); }

  public boolean isDetached() { return getOrdinal() == DETACHED; }
  public boolean isAttaching() { return getOrdinal() == ATTACHING; }
  public boolean isAttached() { return getOrdinal() == ATTACHED; }

  /** Attaching or attached: a session is being or has been made. */
  public boolean isEngaged() { return !isDetached(); }
  // Same test as isDetached, kept as the counterpart of isEngaged.
  public boolean isDisengaged() { return isDetached(); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BObixState.class);
}

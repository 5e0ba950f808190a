/*
 * A frozen enum of a proxy's three watch states, with one test for each state.
 */
package com.tridium.obix.driver.util;

import javax.baja.nre.annotations.NiagaraEnum;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.nre.annotations.Range;
import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BObixSubscription is the state of a proxy's membership in
 * its device's server watch.
 */
@NiagaraType
@NiagaraEnum(range = { @Range("unsubscribed"), @Range("pending"), @Range("subscribed") })
public final class BObixSubscription
  extends BFrozenEnum
{
  // These ordinals must follow the order of the range annotation: unsubscribed 0, pending 1,
  // subscribed 2.
  public static final int UNSUBSCRIBED = 0;
  public static final int PENDING = 1;
  public static final int SUBSCRIBED = 2;

  public static final BObixSubscription unsubscribed = new BObixSubscription(UNSUBSCRIBED);
  public static final BObixSubscription pending = new BObixSubscription(PENDING);
  public static final BObixSubscription subscribed = new BObixSubscription(SUBSCRIBED);

  public static final BObixSubscription DEFAULT = unsubscribed;

  // Looks the ordinal up in the enum's range through one of its constants, e.g. 1 gives pending.
  public static BObixSubscription make(int ordinal) { return (BObixSubscription)unsubscribed.getRange().get(ordinal, false); }

  // Private, so the three constants are the only instances this class creates.
  private BObixSubscription(int ordinal) { super(ordinal); }

  public boolean isUnsubscribed() { return getOrdinal() == UNSUBSCRIBED; }
  public boolean isPending() { return getOrdinal() == PENDING; }
  public boolean isSubscribed() { return getOrdinal() == SUBSCRIBED; }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BObixSubscription.class);
}

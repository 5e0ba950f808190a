/*
 * A frozen enum of the nine subscription states of a proxy ext, with one method per event
 * (subscribe, start or finish sending, unsubscribe, close). Each event method maps the current
 * ordinal to the next state's singleton, and the caller stores that result as the new state. Any
 * event not allowed in the current state throws an IllegalStateException naming both the state and
 * the event.
 */
package com.tridium.nv.point;

import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Subscription state of a Niagara proxy ext, with its transitions.
 */
public final class BSubscriptionState extends BFrozenEnum
{
  /**
   * These ordinals must match the numbers passed to the singletons below, and the switch cases use
   * these same numbers.
   */
  public static final int UNSUBSCRIBED = 0;
  public static final int PENDING_SUBSCRIBE = 1;
  public static final int SENDING_SUBSCRIBE = 2;
  public static final int ABORT_SUBSCRIBE = 3;
  public static final int SUBSCRIBED = 4;
  public static final int PENDING_UNSUBSCRIBE = 5;
  public static final int SENDING_UNSUBSCRIBE = 6;
  public static final int RE_SUBSCRIBE = 7;
  public static final int PROXY_ERROR = 8;

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////
  
  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BSubscriptionState.class);

  /**
   * Get the <code>UNSUBSCRIBED</code> singleton.
   * @doc
   */
  public static final BSubscriptionState unsubscribed = new BSubscriptionState(0);
  /**
   * Get the <code>PENDING_SUBSCRIBE</code> singleton.
   * @doc
   */
  public static final BSubscriptionState pendingSubscribe = new BSubscriptionState(1);
  /**
   * Get the <code>SENDING_SUBSCRIBE</code> singleton.
   * @doc
   */
  public static final BSubscriptionState sendingSubscribe = new BSubscriptionState(2);
  /**
   * Get the <code>ABORT_SUBSCRIBE</code> singleton.
   * @doc
   */
  public static final BSubscriptionState abortSubscribe = new BSubscriptionState(3);
  /**
   * Get the <code>SUBSCRIBED</code> singleton.
   * @doc
   */
  public static final BSubscriptionState subscribed = new BSubscriptionState(4);
  /**
   * Get the <code>PENDING_UNSUBSCRIBE</code> singleton.
   * @doc
   */
  public static final BSubscriptionState pendingUnsubscribe = new BSubscriptionState(5);
  /**
   * Get the <code>SENDING_UNSUBSCRIBE</code> singleton.
   * @doc
   */
  public static final BSubscriptionState sendingUnsubscribe = new BSubscriptionState(6);
  /**
   * Get the <code>RE_SUBSCRIBE</code> singleton.
   * @doc
   */
  public static final BSubscriptionState reSubscribe = new BSubscriptionState(7);
  /**
   * Get the <code>PROXY_ERROR</code> singleton.
   * @doc
   */
  public static final BSubscriptionState proxyError = new BSubscriptionState(8);

  /**
   * Factory method with ordinal.
   * @see #getOrdinal
   * @doc
   */
  public static BSubscriptionState make(int ordinal)
  {
    return (BSubscriptionState)unsubscribed.getRange().get(ordinal, false);
  }

  /**
   * Factory method with tag.
   * @see #getTag
   * @doc
   */
  public static BSubscriptionState make(String tag)
  {
    return (BSubscriptionState)unsubscribed.getRange().get(tag);
  }

// Private constructor
  private BSubscriptionState(int ordinal) { super(ordinal); }

  public static final BSubscriptionState DEFAULT = BSubscriptionState.unsubscribed;



  /**
   * Request to subscribe: unsubscribed becomes pendingSubscribe, abortSubscribe goes back to
   * sendingSubscribe, pendingUnsubscribe falls back to subscribed, and sendingUnsubscribe becomes
   * reSubscribe. Every other state stays as it is; for example, ordinal 5 gives subscribed.
   */
  public BSubscriptionState subscribe()
  {
    switch(getOrdinal())
    {
      case 0:  return pendingSubscribe;
      case 1:  return pendingSubscribe;
      case 2:  return sendingSubscribe;
      case 3:  return sendingSubscribe;
      case 4:  return subscribed;
      case 5:  return subscribed;
      case 6:  return reSubscribe;
      case 7:  return reSubscribe;
      case 8:  return proxyError;

      default: throw invalid("subscribe");
    }
  }


  /**
   * Valid only from pendingSubscribe, which becomes sendingSubscribe, or from unsubscribed, which
   * stays. Any other state throws; for example, subscribed gives an IllegalStateException.
   */
  public BSubscriptionState sendingSubscribe()
  {
    switch(getOrdinal())
    {
      case 0:  return unsubscribed;
      case 1:  return sendingSubscribe;

      default: throw invalid("sendingSubscribe");
    }
  }


  /**
   * A send has finished: sendingSubscribe becomes subscribed, abortSubscribe becomes
   * pendingUnsubscribe so that the unsubscribe still goes out, and unsubscribed stays. Any other
   * state throws.
   */
  public BSubscriptionState sentSubscribe()
  {
    switch(getOrdinal())
    {
      case 0:  return unsubscribed;
      case 2:  return subscribed;
      case 3:  return pendingUnsubscribe;

      default: throw invalid("sentSubscribe");
    }
  }


  /**
   * Mirrors subscribe: pending states drop to unsubscribed, an in-flight subscribe becomes
   * abortSubscribe, subscribed becomes pendingUnsubscribe, and reSubscribe goes back to
   * sendingUnsubscribe. proxyError is kept as it is.
   */
  public BSubscriptionState unsubscribe()
  {
    switch(getOrdinal())
    {
      case 0:  return unsubscribed;
      case 1:  return unsubscribed;
      case 2:  return abortSubscribe;
      case 3:  return abortSubscribe;
      case 4:  return pendingUnsubscribe;
      case 5:  return pendingUnsubscribe;
      case 6:  return sendingUnsubscribe;
      case 7:  return sendingUnsubscribe;
      case 8:  return proxyError;

      default: throw invalid("unsubscribe");
    }
  }


  /**
   * pendingUnsubscribe becomes sendingUnsubscribe and subscribed stays. Any other state throws,
   * including unsubscribed.
   */
  public BSubscriptionState sendingUnsubscribe()
  {
    switch(getOrdinal())
    {
      case 4:  return subscribed;
      case 5:  return sendingUnsubscribe;

      default: throw invalid("sendingUnsubscribe");
    }
  }


  /**
   * sendingUnsubscribe becomes unsubscribed, and reSubscribe becomes pendingSubscribe so that the
   * subscribe is sent again. subscribed stays, and any other state throws.
   */
  public BSubscriptionState sentUnsubscribe()
  {
    switch(getOrdinal())
    {
      case 4:  return subscribed;
      case 6:  return unsubscribed;
      case 7:  return pendingSubscribe;

      default: throw invalid("sentUnsubscribe");
    }
  }


  /**
   * On close, states that want a subscription (pending, sending, subscribed, reSubscribe) return
   * to pendingSubscribe. States leaving one (abort, pending or sending unsubscribe) go to
   * unsubscribed, and proxyError is kept.
   */
  public BSubscriptionState closed()
  {
    switch(getOrdinal())
    {
      case 0:  return unsubscribed;
      case 1:  return pendingSubscribe;
      case 2:  return pendingSubscribe;
      case 3:  return unsubscribed;
      case 4:  return pendingSubscribe;
      case 5:  return unsubscribed;
      case 6:  return unsubscribed;
      case 7:  return pendingSubscribe;
      case 8:  return proxyError;

      default: throw invalid("closed");
    }
  }

  /**
   * The exception is returned rather than thrown, so each default branch can throw it. Its message
   * is this state's toString, then " -> ", then the event name.
   */
  private IllegalStateException invalid(String transition) { return new IllegalStateException(toString() + " -> " + transition); }

}

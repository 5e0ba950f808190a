package com.tridium.nv.point;

/**
 * Utilities to help support proxies in generic fashion.
 */
public final class NiagaraProxyExtSupport
{
  /**
   * Apply the subscribe transition to the current state.
   */
  public static void subscribed(INiagaraProxyExt proxyExt)
  {
    synchronized (proxyExt.getStateLock())
    {
      transition(proxyExt, proxyExt.getSubscriptionState().subscribe());
    }
  }

  /**
   * Apply the unsubscribe transition to the current state.
   */
  public static void unsubscribed(INiagaraProxyExt proxyExt)
  {
    synchronized (proxyExt.getStateLock())
    {
      transition(proxyExt, proxyExt.getSubscriptionState().unsubscribe());
    }
  }

  /**
   * Transition from pending to sending
   */
  public static void sendingSubscribe(INiagaraProxyExt proxyExt)
  {
    // Not synchronized here, unlike subscribed and unsubscribed, so callers must hold the state
    // lock when ordering matters; illegal states throw.
    transition(proxyExt, proxyExt.getSubscriptionState().sendingSubscribe());
  }

  /**
   * Transition after a subscribe has been sent
   */
  public static void sentSubscribe(INiagaraProxyExt proxyExt)
  {
    transition(proxyExt, proxyExt.getSubscriptionState().sentSubscribe());
  }

  /**
   * Transition from pending unsubscribe to sending
   */
  public static void sendingUnsubscribe(INiagaraProxyExt proxyExt)
  {
    transition(proxyExt, proxyExt.getSubscriptionState().sendingUnsubscribe());
  }

  /**
   * Transition from (in-progress) unsubscribe to unsubscribed
   */
  public static void sentUnsubscribe(INiagaraProxyExt proxyExt)
  {
    transition(proxyExt, proxyExt.getSubscriptionState().sentUnsubscribe());
  }

  /**
   * Transition subscribe in-progress (if not already)
   */
  public static void pendingSubscribe(INiagaraProxyExt proxyExt)
  {
    // Sets the state directly with no legality check.
    transition(proxyExt, BSubscriptionState.pendingSubscribe);
  }

  /**
   * Set an error message, even if the state doesn't allow changes
   */
  public static void setSubscriptionError(INiagaraProxyExt proxyExt, String error)
  {
    synchronized (proxyExt.getStateLock())
    {
      String currentError = proxyExt.getSubscriptionError();

      // Covers both null and the same instance; the equals check below catches equal text in a
      // distinct string.
      if (currentError == error)
        return;

      if (error != null && currentError != null && currentError.equals(error))
        return;

      proxyExt.commitSubscriptionError(error);
      // Passing the new error here means the status reflects it even though the state is
      // unchanged.
      updateSubscriptionStatus(proxyExt, error);
    }
  }

  /**
   * Transition to proxyError
   */
  public static void proxyError(INiagaraProxyExt proxyExt)
  {
    // Sets the state directly; subscribe, unsubscribe and closed all keep proxyError once reached.
    transition(proxyExt, BSubscriptionState.proxyError);
  }

  /**
   * Do a particular transition, update proxySubscriptionStatus.
   */
  private static void transition(INiagaraProxyExt proxyExt, BSubscriptionState state)
  {
    proxyExt.setSubscriptionState(state);
    // Every transition reapplies the current error, so an error keeps showing across state
    // changes.
    updateSubscriptionStatus(proxyExt, proxyExt.getSubscriptionError());
  }

  /**
   * Update the proxy subscription status and report any error.
   */
  private static void updateSubscriptionStatus(INiagaraProxyExt proxyExt, String currentError)
  {
    BSubscriptionState currentState = proxyExt.getSubscriptionState();
    String status = currentState.toString();

    if (currentError != null)
    {
      // For example, a subscribed proxy with error "timeout" gives "subscribed Err: timeout";
      // other states give "pendingSubscribe: timeout".
      if (currentState == BSubscriptionState.subscribed)
        status += " Err: " + currentError;
      else
        status += ": " + currentError;
    }

    proxyExt.setProxySubscriptionStatus(status);

    // A present error also marks the value read as failed, on every status update.
    if (currentError != null)
      proxyExt.readFail(currentError);
  }

  /**
   * Transition to the closed state and clear the error unless in proxy error.
   */
  public static void close(INiagaraProxyExt proxyExt)
  {
    synchronized (proxyExt.getStateLock())
    {
      BSubscriptionState closedState = proxyExt.getSubscriptionState().closed();
      proxyExt.setSubscriptionState(closedState);

      // A proxy error survives close so its cause stays visible.
      if (closedState != BSubscriptionState.proxyError)
        proxyExt.setSubscriptionError(null);

      updateSubscriptionStatus(proxyExt, proxyExt.getSubscriptionError());
    }
  }

  /**
   * Build a trace string identifying the message, station and point.
   */
  public static String toTraceString(INiagaraProxyExt proxyExt)
  {
    // Placeholder kept if getStationName throws, so tracing itself never fails.
    String s = "???";
    try
    {
      s = proxyExt.getStationName();
    }
    catch (Exception ignore)
    {
    }

    // Produces, for example, "[42] station1::p7".
    return "[" +
      proxyExt.getMessageId() +
      "] " +
      s +
      "::" +
      proxyExt.getPointId();
  }

  public static int getMessageId(INiagaraProxyExt proxyExt)
  {
    return proxyExt.getMessageId();
  }

  /**
   * Provide a common place for grabbing session-wide
   * unique IDs.
   */
  public static int newMessageId()
  {
    // The lock makes increments atomic across threads.
    synchronized (messageIdLock)
    {
      // Upon reaching MAX_VALUE, the counter wraps to MIN_VALUE, so MAX_VALUE itself is never
      // returned and ids repeat only after about 2^32 calls.
      if (++nextMessageId == Integer.MAX_VALUE)
        nextMessageId = Integer.MIN_VALUE;
      return nextMessageId;
    }
  }

  private static final Object messageIdLock = new Object();
  private static int nextMessageId = 0;
}

// Stand-in for the framework's retry helper (com.tridium.util): calls an action again and again,
// waiting longer each time, until it succeeds, the error handler rethrows, or the time is up.
package com.tridium.util;

import java.util.concurrent.Callable;

public final class RetryUtil<T>
{
  /** Decides on an error of the action: throw to stop retrying, return the error to retry. */
  public interface ErrorHandler
  {
    Exception handle(Exception e) throws Exception;
  }

  /** Waits that start at 250 ms and double each try. */
  public static final long[] EXPONENTIAL_250MS_WAIT = { 250 };

  public static <T> RetryUtil<T> make(Callable<T> action, ErrorHandler onError, long[] waits, long timeoutMillis)
  {
    return new RetryUtil<>(action, onError, waits, timeoutMillis);
  }

  private RetryUtil(Callable<T> action, ErrorHandler onError, long[] waits, long timeoutMillis)
  {
    this.action = action;
    this.onError = onError;
    this.firstWait = waits.length == 0 ? 250 : waits[0];
    this.timeoutMillis = timeoutMillis;
  }

  /** Calls the action until it returns; the last error once the time is up. */
  public T call() throws Exception
  {
    long end = System.currentTimeMillis() + timeoutMillis;
    long wait = firstWait;
    while (true)
    {
      try { return action.call(); }
      catch (Exception e)
      {
        Exception last = onError.handle(e);
        long left = end - System.currentTimeMillis();
        if (left <= 0) throw last;
        Thread.sleep(Math.min(wait, left));
        wait *= 2;
      }
    }
  }

  private final Callable<T> action;
  private final ErrorHandler onError;
  private final long firstWait;
  private final long timeoutMillis;
}

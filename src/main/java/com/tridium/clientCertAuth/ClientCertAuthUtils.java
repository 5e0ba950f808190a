/*
 * Sends all module logging to one logger named "clientCertAuth". The overloads that take a
 * throwable attach its stack trace only when FINE is loggable; otherwise they log just the
 * message.
 */
package com.tridium.clientCertAuth;

import java.util.function.Supplier;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The <code>ClientCertAuthUtils</code> class provides some utility methods for the ClientCertAuth module.
 *
 */
public class ClientCertAuthUtils
{
  public static void log(Level level, Supplier<String> message, Throwable t)
  {
    // With the logger at INFO, log(WARNING, msg, e) records only the message and drops the
    // throwable.
    if (log.isLoggable(Level.FINE))
    {
      // The supplier is evaluated only if the level is loggable.
      log.log(level, t, message);
    }
    else
    {
      log.log(level, message);
    }
  }

  public static void log(Level level, String message, Throwable t)
  {
    if (log.isLoggable(Level.FINE))
    {
      log.log(level, message, t);
    }
    else
    {
      log.log(level, message);
    }
  }

  public static void log(Level level, String message)
  {
    log.log(level, message);
  }

  public static void log(Level level, Supplier<String> message)
  {
    log.log(level, message);
  }

  /**
   * All overloads write through this one logger.
   */
  public static Logger log = Logger.getLogger("clientCertAuth");
  public static final String CLIENT_CERT_AUTHN_INFO_ATTR = "clientCertAuth.authnInfo";

}

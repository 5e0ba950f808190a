package com.tridium.jetty;

import org.eclipse.jetty.util.log.JavaUtilLog;
import org.eclipse.jetty.util.log.Logger;

/**
 * NiagaraLogger sends Jetty's own log output to java.util.logging under the "web.jetty" logger,
 * so that one log level controls every Jetty logger.
 */
final class NiagaraLogger
  extends JavaUtilLog
{
  private NiagaraLogger(String name)
  {
    super(name);
  }

  @Override
  protected Logger newLogger(String fullname)
  {
    return new NiagaraLogger(fullname.startsWith(ROOT) ? fullname : ROOT + '.' + fullname);
  }

  private static final String ROOT = "web.jetty";

  static final NiagaraLogger defaultLogger = new NiagaraLogger(ROOT);
}

package com.tridium.jetty;

import java.util.logging.Logger;

import javax.servlet.http.HttpSessionEvent;
import javax.servlet.http.HttpSessionListener;

/**
 * HttpSessionLogger is a simple HttpSessionListener that prints the session
 * properties at FINER logging level to help trace session activity.
 */
public class HttpSessionLogger implements HttpSessionListener
{
  /**
   * The message is built in a lambda, so the session properties are gathered only when FINER is
   * enabled.
   */
  @Override
  public void sessionCreated(HttpSessionEvent sessionEvent)
  {
    LOGGER.finer(() -> String.format("[%s] Session created: %s", Thread.currentThread().getName(), JettyDiagUtil.getProperties(sessionEvent.getSession())));
  }

  @Override
  public void sessionDestroyed(HttpSessionEvent sessionEvent)
  {
    LOGGER.finer(() -> String.format("[%s] Session destroyed: %s", Thread.currentThread().getName(), JettyDiagUtil.getProperties(sessionEvent.getSession())));
  }

  private static final Logger LOGGER = Logger.getLogger(HttpSessionLogger.class.getName());
}

package com.tridium.ccn.exceptions;

/**
 * Indicates a problem with this driver.
 */
public class DriverException extends RuntimeException
{
  /**
   * The message is formatted as "msg [name]"; for example ("load failed", "x") gives "load failed
   * [x]".
   */
  public DriverException(String msg, String name)
  {
    this(msg, name, null);
  }

  public DriverException(String msg, String name, Throwable loadError)
  {
    super(msg + " [" + name + "]");

    // May be null. Callers should check for null before using getLoadError().
    this.loadError = loadError;
  }

  /**
   * Returns any additional exception, or null if none.
   */
  public Throwable getLoadError()
  {
    return loadError;
  }

  private Throwable loadError;

}

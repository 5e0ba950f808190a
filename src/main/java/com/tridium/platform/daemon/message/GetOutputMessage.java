package com.tridium.platform.daemon.message;

/**
 * Base class for messages for fetching Niagara or platform daemon output.
 */
public abstract class GetOutputMessage
  extends DaemonMessage
{
  ////////////////////////////////////////////////////////////////
  //  Access
  ////////////////////////////////////////////////////////////////

  public boolean getFollow() { return follow; }
  /**
   * These flags have no setter here and stay false unless a subclass in this package sets them.
   */
  public boolean getUpdatesOnly() { return updatesOnly; }

  /**
   * The URI to place in the HTTP request.
   */
  public String getMessageString()
  {
    // Subclasses must set path before this is called.
    return path.toString();
  }

  ////////////////////////////////////////////////////////////////
  //  Attributes
  ////////////////////////////////////////////////////////////////

  protected StringBuffer path;
  boolean follow, updatesOnly;
}

package com.tridium.platform.daemon.message;

/**
 * Interface applied to user update type messages.
 *
 */
public interface IUserUpdate
{
  /**
  * Get the user name.
  *
  * @return the user name.
  */
  public String getUsername();

  /**
   * Is the update a delete?  Default behavior is false.
   * @return true if delete.
   */
  default boolean isDelete()
  {
    // Implementers describe an add or update unless they override this.
    return false;
  }
}

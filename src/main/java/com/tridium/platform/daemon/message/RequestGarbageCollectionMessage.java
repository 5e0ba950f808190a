/*
 * Holds a single shared instance that asks the daemon, through a fixed updatedaemon query, to run
 * a garbage collection, and marks the request as a state change.
 */
package com.tridium.platform.daemon.message;

/**
 * RequestGarbageCollectionMessage is a daemon message to request
 * a garbage collection.
 */
public class RequestGarbageCollectionMessage extends XmlResponseMessage
{
  /**
   * Private so that callers reuse the eagerly created instance from getInstance.
   */
  private RequestGarbageCollectionMessage(){}

  public String getMessageString()
  {
    return "updatedaemon?garbageCollection=true";
  }

  public boolean isStateChangeMessage()
  {
    return true;
  }

  public static RequestGarbageCollectionMessage getInstance()
  {
    return RequestGarbageCollectionMessage.instance;
  }

  private static RequestGarbageCollectionMessage instance
                                               = new RequestGarbageCollectionMessage();
}

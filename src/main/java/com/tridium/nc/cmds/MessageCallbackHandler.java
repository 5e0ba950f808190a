package com.tridium.nc.cmds;

import com.tridium.nc.CloudMessageCallback;
import com.tridium.nc.devices.CloudMessage;
import com.tridium.nc.devices.sentience.SentienceDecodeMsg;

import java.util.logging.Logger;

import javax.baja.sys.BasicContext;
import javax.baja.user.BUser;

/**
 * This class is used to keep track of an incoming message and the requested
 * callback object used to process the message.
 * 
 * It helps keep track of the execution status of the command in the inbound
 * command processing queue
 */
public class MessageCallbackHandler
{
  /**
   * Constructor to build an instance of MessageCallbackHandler
   * @param messageId the message ID associated with the command
   * @param message the message used to invoke the callback
   * @param callback the callback invoked to process the message
   * @param user the user associated with the message and callback
   */
  public MessageCallbackHandler(String messageId, CloudMessage message, CloudMessageCallback callback, BUser user)
  {
    this.messageId = messageId;
    this.message = message;
    this.callback = callback;
    this.user = user;
    // Every handler starts out Enqueued; the queue moves it on through setStatus.
    this.status = BCloudCommandStatus.Enqueued;
  }
  
  /**
   * get the message ID associated with the message handler
   * @return the message ID
   */
  public String getMessageId()
  {
    return this.messageId;
  }
  
  /**
   * get the message used to invoke the callback
   * @return the message used to invoke the callback
   */
  public CloudMessage getMessage()
  {
    return this.message;
  }

  /**
   * get the callback used to handle the message
   * @return the callback used to handle the message
   */
  public CloudMessageCallback getCallback()
  {
    return this.callback;
  }

  /**
   * get the user associated with the message handler
   * @return the user associated with the message handler
   */
  public BUser getUser()
  {
    return this.user;
  }

  /**
   * get the status of the message handler
   * @return the status of the message handler
   */
  BCloudCommandStatus getStatus()
  {
    return status;
  }
  
  /**
   * Update the status of the message handler
   * @param newStatus status to update to
   */
  void setStatus(BCloudCommandStatus newStatus)
  {
    this.status = newStatus;
  }


  /**
   * Invoke the callback with the message in the context of the user,
   * logging the request first unless it is a cloud command callback.
   */
  public void execute()
  {
    log.finer("Invoking callback handler " + this.messageId);

    // Cloud command callbacks are not logged at info level here; every other callback is logged
    // with its user.
    if(!(callback instanceof BCloudCommandsDeviceExt.CloudCommandCallback))
    {
      String command = "unknown";
      String callingIdentity = "unknown";
      // Command and caller are known only for SentienceDecodeMsg messages; for any other message
      // they stay "unknown".
      if(this.message instanceof SentienceDecodeMsg)
      {
        SentienceDecodeMsg sdMessage = (SentienceDecodeMsg)message;
        command = sdMessage.getCommand();
        callingIdentity = sdMessage.getCaller();
      }
      final String finalCommand = command;
      final String finalCaller = callingIdentity;
      // This dereferences user, so a handler built with a null user fails here for non-command
      // callbacks.
      log.info(()-> String.format("Sentience Command received message id=%s, user=%s, calling identity=%s, command=%s", messageId, user.getName(), finalCaller, finalCommand));
    }

    // The callback runs synchronously in a context built from the stored user, so the callback's
    // permissions are that user's.
    callback.onMessage(this.messageId, this.message, new BasicContext(this.user));

    log.finer("Callback handler finished " + this.messageId);
  }

  private String messageId;
  private CloudMessage message;
  private CloudMessageCallback callback;
  private BUser user;
  private BCloudCommandStatus status;
  
  private final static Logger log = Logger.getLogger("ncloud.command");
}

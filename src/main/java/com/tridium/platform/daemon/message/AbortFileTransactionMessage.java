package com.tridium.platform.daemon.message;

/**
 * AbortFileTransactionMessage aborts a file transaction on the remote device.
 */
public class AbortFileTransactionMessage
  extends DaemonMessage
{
  public AbortFileTransactionMessage(String transactionId)
  {
    // The id is appended to the request exactly as given, without URL encoding, so it must already
    // be URL-safe.
    this.transactionId = transactionId;
  }

////////////////////////////////////////////////////////////////
// DaemonMessage
////////////////////////////////////////////////////////////////

  /**
   * Message string.
   *
   * @return /niagara/?transaction=abort&transactionId={transactionId}
   */
  @Override
  public String getMessageString()
  {
    return "/niagara/?transaction=abort&transactionId=" + transactionId;
  }

  /**
   * Marked as true.
   *
   * @return true.
   */
  @Override
  public boolean isStateChangeMessage()
  {
    // Aborting a transaction changes state on the device.
    return true;
  }

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  String transactionId;
}

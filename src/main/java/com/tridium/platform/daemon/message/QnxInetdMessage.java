package com.tridium.platform.daemon.message;

/**
 * QnxInetdMessage is a daemon message to query the status
 * of the QNX inetd service.
 *
 */
public class QnxInetdMessage
  extends XmlResponseMessage
{
  private QnxInetdMessage(){}

  public String getMessageString()
  {
    // Request for the QNX inetd status.
    return "qnxinetd";
  }

  public static QnxInetdMessage getInstance()
  {
    // Returns the single instance created at class load.
    return QnxInetdMessage.instance;
  }

  private static QnxInetdMessage instance = new QnxInetdMessage();
}

package com.tridium.nrio.messages;

import com.tridium.basicdriver.message.Message;
import com.tridium.basicdriver.message.ReceivedMessage;

/**
 *  WriteIoMessage
 */
public class WriteIoMessage
    extends NrioMessage
    implements NrioMessageConst
{
  /**
   * WriteIoMessage constructor
   */
  public WriteIoMessage()
  {
  }

  /**
   * WriteIoMessage constructor
   *
   * @param  address - the target address for the message
   */
  public WriteIoMessage ( int address, byte[] ioData)
  {
      this();
      this.address = address;
      this.type = MSG_WR_DO_DATA;
      this.status = MESSAGE_STATUS_OK;
      // The payload goes into the inherited data field, which is what gets sent; the ioData field
      // declared below is never assigned here.
      this.data = ioData;
  }

  /**
   * Return the entire contents of the message as a byte array.
   * @return the byte array the supplied message converted to a byte array
   */
  public byte[] getByteArray()
  {
      return super.getByteArray();
  }

  /**
   * Get the appropriate responseMessage from the received byte array.
   * @param resp &nbsp;ReceivedMessage
   * @return NrioMessage
   */
  public Message toResponse( ReceivedMessage resp)
  {
      NrioReceivedMessage accessResp = (NrioReceivedMessage)resp;
      // The reply is decoded as a plain NrioMessage, so only the header and raw data are available
      // from it.
      NrioMessage respMessage = new NrioMessage();
      respMessage.readResponse(accessResp);
      return respMessage;
  }

  // protected instance variables
  protected byte[] ioData;
}

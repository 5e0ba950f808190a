package com.tridium.nrio.messages;

import com.tridium.basicdriver.message.Message;
import com.tridium.basicdriver.message.ReceivedMessage;
import com.tridium.nrio.components.BIOutputDefaultValues;

public class WriteOutputConfigMessage
    extends NrioMessage
    implements NrioMessageConst
{
  public WriteOutputConfigMessage()
  {
  }

  public WriteOutputConfigMessage( int address, int powerupTime, int commLossTime, BIOutputDefaultValues defValueComp, boolean isPrimary)
  {
    this.address = address;
    this.type = MSG_WR_IO_DEFAULT_MAP;
    this.status = MESSAGE_STATUS_OK;
    // A disabled default set sends a time of 0 instead of the configured time.
    this.commLossTime = defValueComp.getEnableCommLossDefaults() ? commLossTime : 0;
    this.powerupTime = defValueComp.getEnableStartupDefaults() ? powerupTime : 0;
    this.defValueComp = defValueComp;
    this.isPrimary = isPrimary;
  }

  /**
   * Return the entire contents of the message as a byte array.
   * @return the byte array the supplied message converted to a byte array
   */
  public byte[] getByteArray()
  {
    NrioOutputStream packet = new NrioOutputStream();
    
    // Both times are written low byte first and only their low 16 bits are kept.
    packet.writeIntRev(powerupTime);
    packet.writeIntRev(commLossTime);
    
    try 
    {
      // If the default values cannot be encoded, the exception is printed and the message goes out
      // with only the two times.
      packet.write(defValueComp.toMessageBytes(isPrimary));
    }
    catch (Exception e) {e.printStackTrace();}
    
    // The payload is rebuilt on each call, overwriting data, before the base class adds the
    // header.
    data = packet.toByteArray();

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
      NrioMessage respMessage = new NrioMessage();
      respMessage.readResponse(accessResp);
      return respMessage;
  }

  // protected instance variables
  protected int commLossTime;
  protected int powerupTime;
  protected BIOutputDefaultValues defValueComp;
  protected boolean isPrimary = false;
}

package com.tridium.nrio.messages;

public class PingResponse
    extends NrioMessage
    implements NrioMessageConst
{
  public int getLogicalAddress()
  {
      return logicalAddress;
  }

  public void setLogicalAddress( int logicalAddress)
  {
      this.logicalAddress = logicalAddress;
  }

  /**
   * read a received response data from the supplied ReceivedMessage.
   * @param message &nbsp;NrioReceivedMessage
   * @return NrioInputStream
   */
  public NrioInputStream readResponse( NrioReceivedMessage message)
  {
      NrioInputStream inStream = super.readResponse( message);
      // The logical address is read only on an OK reply; otherwise it keeps its earlier value.
      if ( status == MESSAGE_STATUS_OK)
      {
          logicalAddress = inStream.read() & 0xff;
      }
      return inStream;
  }

  // protected instance variables
  protected int logicalAddress;
}

package com.tridium.aapup.messages;

import com.tridium.aapup.AaPupConst;

/**
* Message used to store bytes of data into the region of memory
* on a remote PUP.
*
*/
public class PupWriteRegionDataMessage extends PupMessage implements AaPupConst
{
	/**
	* Create a region data writing message for the particular
	* remote PUP.
	*
	* @param targetUnitNumber the unit to modify
	* @param regionNumber the region to modify
	* @param offset the location into the region to begin writing
	* @param data the bytes to write
	*/
	public PupWriteRegionDataMessage(int targetUnitNumber, int regionNumber, int offset, byte[] data)
	{	
		super(targetUnitNumber);
		this.regionNumber = regionNumber;
		this.offset = offset;
		byte[] newData = new byte[data.length];
		// The caller's array is copied so later changes to it do not alter the queued message.
		System.arraycopy( data, 0, newData, 0, data.length);
		this.data = newData;
	}
		
	/**********************************
	***** Mutator and Accessor
	***** Functions
	***********************************/
	/**
	* Return the region to modify.
	*/
	public int getRegionNumber()
	{
		return regionNumber;
	}
	/**
	* Set the region to modify
	*/
	public void setRegionNumber(int regionNumber)
	{
		this.regionNumber = regionNumber;
	}

	/**
	* Get the offset within the region
	* where writing commences.
	*/
	public int getOffset()
	{
		return offset;
	}

	/**
	* Set the offset within the region
	* where writing will commence.
	*/
	public void setOffset(int offset)
	{
		this.offset = offset;
	}
	
	/**
	* Get the bytes which will be written
	*/
	public byte[] getData()
	{
		// The internal array is returned directly, so a caller who modifies it changes the bytes
		// sent.
		return data;
	}
	
	/**
	* Set these bytes to compose the message
	*/
	public void setData(byte[] data)
	{
		byte[] newData = new byte[data.length];
		System.arraycopy(data, 0, newData, 0, data.length);
		this.data = newData;
	}
	
	/**********************************
	***** Message Semantics
	***********************************/
	/**
	* Write out the bytes of the message to the stream.
	*/
	@Override
	void writeBytes(PupOutputStream out)
	{
		// Command 0x06 is written as two bytes before the length, unlike other messages that send
		// length first.
		out.write(0x00);
		out.write(0x06);
		// The length field counts the data plus ten bytes of framing and header, so 4 data bytes
		// give 14.
		out.writeInt(data.length + 10);
		out.write(regionNumber);
		out.writeInt(offset);
		out.write(data);

	}

	/**
	* Use the received message to construct a response.
	*/
	@Override
	PupResponse getResponse(PupReceivedMessage rcvdMsg)
	{
		if (!getResponseExpected())
			return null;
		// Error Response
		if (rcvdMsg.getData()[4] == (byte)0x80)
			return new PupErrorResponse(rcvdMsg);
		// ACK Response
		if (rcvdMsg.getData()[4] == (byte)0x81)
			return new PupAckResponse(rcvdMsg);
		return new PupErrorResponse(rcvdMsg);
		
	}
	
	@Override
	public String toString()
	{
		return "PupWriteRegionDataMessage::unit:" + unitNumber
			+ " region number:" + regionNumber + " offset:" + offset;
	}
	
	private int regionNumber;
	private int offset;
	private byte[] data;
}

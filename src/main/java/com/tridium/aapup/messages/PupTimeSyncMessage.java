package com.tridium.aapup.messages;

import com.tridium.aapup.AaPupConst;

import javax.baja.sys.BAbsTime;

/**
* This message allows the remote station to send the unit
* the current date and time.
*
*/
public class PupTimeSyncMessage extends PupMessage implements AaPupConst
{
	/**
	* Create a time synchronization message to the specified unit.
	*
	* @param targetUnitNumber The number of the unit to synchronize
	* @param synctime The specific time to send.
	*/
	public PupTimeSyncMessage(int targetUnitNumber, BAbsTime synctime)
	{
		// A time sent to one unit never carries the holiday flag unless setHoliday is called
		// later.
		super(targetUnitNumber);
		this.synctime = synctime;
		this.holiday = false;
	}
	
	/**
	* Create a time synchronization message.  This version
	* of the constructor sends the current time to all PUPs on the network 
	* (i.e. its unitNumber is set to 0xffff).
	*
	* This constructor also allows one to set the holiday flag.
	*
	* No response is expected.
	*
	* @param holiday A flag indicating if the remote PUPs should use the holiday schedule
	*/
	public PupTimeSyncMessage(boolean holiday)
	{
		// 0xffff addresses every unit at once, so no single unit replies and a response must not
		// be awaited.
		super(0xffff);
		this.synctime = BAbsTime.now();
		this.holiday = holiday;
		// Without this, getResponse would try to read a reply to a broadcast that never arrives.
		setResponseExpected(false);
	}
	
	/** Get the holiday flag */
	public boolean getHoliday()
	{
		return holiday;
	}
	/** Set the holiday flag to the specified state. */
	public void setHoliday(boolean holiday)
	{
		this.holiday = holiday;
	}
	
	/** Get the time which will be synched 
	* @return The time of synchronization.
	*/
	public BAbsTime getTime()
	{
		return synctime;
	}

	/** Set the time which will be synched */  
	public void setTime(BAbsTime synctime)
	{
		this.synctime = synctime;
	}
	
	/**
	* Write the bytes of this message to the specified
	* stream.
	*
	*/
	@Override
	void writeBytes(PupOutputStream out)
	{
		// The declared length and command code must precede the time bytes; writeTime also encodes
		// the holiday flag alongside the time.
		out.write(12);	// length in bytes
		out.write(0);	// command code
		out.writeTime(synctime, holiday);
	}

	/**
	* Use the received message to construct a response.
	* Returns null when no response is expected.
	*
	*/
	@Override
	PupResponse getResponse(PupReceivedMessage rcvdMsg)
	{
		if (!getResponseExpected())
			return null;
	
		// Byte 4 of the reply carries the status; only 0x81 counts as an acknowledgement, and any
		// other value yields an error response.
		if (rcvdMsg.getData()[4] == (byte)0x81)
			return new PupAckResponse(rcvdMsg);
		else
			return new PupErrorResponse(rcvdMsg);
	}
	
	@Override
	public String toString()
	{
		return "PupTimeSyncMessage::unitNumber:" + unitNumber
			+ " time:" + synctime;
	}
	
	private BAbsTime synctime;
	private boolean holiday = false;
}

package com.tridium.aapup.messages;

import com.tridium.aapup.AaPupConst;

/**************************************************************************************
**  Name :    PupWriteTextAttributeMessage
***************************************************************************************
**  Description :
**     The message used to write a text value to a PUP
**     data point represented as an attribute.
**
**************************************************************************************/
public class PupWriteTextAttributeMessage extends PupMessage implements AaPupConst
{
	/**
	* Create the PUP message to send up.
	* The text is trimmed before it is stored.
	*/
	public PupWriteTextAttributeMessage(int targetUnitNumber, int channel, String attribute, String strData)
	{
		super(targetUnitNumber);
		this.channel = channel;
		this.attribute = attribute;
		// Trimming removes surrounding spaces so they are not sent or counted in the length; a
		// null string throws.
		this.strData = strData.trim();
	}

	/**********************************
	***** Mutator and Accessor
	***** Functions
	***********************************/
	/**
	* Get the attribute as encoded
	* within the message
	*/
	public String getAttribute()
	{
		return attribute;
	}

	/**
	* Set the attribute
	*/
	public void setAttribute(String attribute)
	{
		// Keeps only two characters; a shorter argument throws, while the constructor stores the
		// name as given.
		this.attribute = attribute.substring(0,2);
	}

	/**
	* Return the channel this message will write
	* to.
	*/
	public int getChannel()
	{
		return channel;
	}

	/**
	* Register the addressed channel for the message
	* to write to.
	*/
	public void setChannel(int channel)
	{
		this.channel = channel;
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
		// The length byte counts nine fixed bytes plus the text, so a string over 246 characters
		// overflows one byte.
		out.write(9+strData.length()); // Command length is 9 bytes + length of string
		out.write(0x1e);	// Command code for writing a String
		out.writeInt(channel);
		out.writeAttribute(attribute, false, false);
		out.writeString(strData);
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
		return "PupWriteTextAttributeMessage::unit:" + unitNumber
			+ " [" + channel + ":" + attribute + "]";
	}


	private int channel;
	private String attribute;
	private String strData;
}

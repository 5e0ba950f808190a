/*
 * Adapts a CcnResponseBuffer from the native driver into a basicdriver Message that also serves as
 * a CcnDataWrapper. Each accessor reads the buffer's data array when it is called: bytes 0–1 give
 * the big-endian table number and byte 2 the block. Table type and instance are not taken from the
 * buffer and must be set separately.
 */
package com.tridium.ccn.messages;

import com.tridium.basicdriver.message.Message;
import com.tridium.basicdriver.message.ReceivedMessage;
import com.tridium.platCcn.CcnDataWrapper;
import com.tridium.platCcn.CcnResponseBuffer;

import java.io.OutputStream;

/**
 * Wraps a response buffer received from the CCN native driver.
 *
 */

public class CcnResponseMessage extends Message implements CcnDataWrapper
{
	////////////////////////////////////////////////////////////////
	// Constructors
	////////////////////////////////////////////////////////////////

	public CcnResponseMessage()
	{}

	/**
	 * The buffer is kept by reference. The no-arg constructor leaves it null, so the buffer
	 * accessors throw NullPointerException until one is present.
	 */
	public CcnResponseMessage(CcnResponseBuffer responseBuffer)
	{
		response = responseBuffer;
	}


	////////////////////////////////////////////////////////////////
	// CcnDataWrapper method
	////////////////////////////////////////////////////////////////

	public byte getResponseCommand()
	{
		return response.getResponseCommand();
	}


	// table number in response is a short, high byte first
	public int getTableNumber()
	{
		// Masking each byte with 0xff stops sign extension. For example, data {0x01, 0x02} gives
		// 258, and {0xFF, 0x00} gives 65280 rather than a negative value.
		return (
			(((response.getResponseData()[0] & 0xff) << 8) |
			 ((response.getResponseData()[1] & 0xff))      )
		) & 0xffff;
	}


	public byte getBlock()
	{
		return response.getResponseData()[2];
	}


	public int getBlockLen()
	{
		// Only the low eight bits of the length are kept, so a length of 300 reports 44.
		return (response.getResponseDataLength() & 0xff);
	}


	public byte getResponseCode()
	{
		int responseCommand = response.getResponseCommand();
		// Command 6 maps to 0. Command 21 returns the first data byte only when the block is
		// non-empty. Every other case yields -1.
		if (responseCommand == 6)
			return 0;
		//an extended fail response carries the fail code after the header
		else
			if (		(responseCommand == 21)
				  & (getBlockLen() > 0)

			   )
				return (byte)(getData()[0] & 0xff);
			else
				return -1;
	}


	public void setTableType(int newType)
	{
		tableType = newType;
	}


	public int getTableType()
	{
		return tableType;
	}


	public void setTableInstance(int newInstance)
	{
		tableInstance = newInstance;
	}


	public int getTableInstance()
	{
		return tableInstance;
	}


	public byte[] getData()
	{
		return response.getResponseData();
	}


	public String toString()
	{
		return "" + response;
	}

	public void write()
	{}

	public void write(OutputStream out)
	{ out = null; }

	public Message toResponse(ReceivedMessage resp)
	{
		return null;
	}

	public CcnResponseBuffer getResponseBuffer()
	{
		return response;
	}

	////////////////////////////////////////////////////////////////
	// member variables
	////////////////////////////////////////////////////////////////
	protected CcnResponseBuffer response = null;
	/**
	 * These stay 0 until the matching setter is called.
	 */
	protected int tableType = 0;
	protected int tableInstance = 0;
}

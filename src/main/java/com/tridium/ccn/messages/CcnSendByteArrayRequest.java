/*
 * Carries a caller-supplied byte array as a CCN request and wraps the driver's reply buffer in a
 * CcnResponseMessage through toCcnResponse. toString renders the array as hex.
 */
package com.tridium.ccn.messages;

import com.tridium.basicdriver.message.Message;
import com.tridium.basicdriver.message.ReceivedMessage;
import com.tridium.platCcn.CcnResponseBuffer;

import java.io.OutputStream;

import javax.baja.nre.util.ByteArrayUtil;

/**
 * Sends a raw byte array request.
 *
 */
public class CcnSendByteArrayRequest extends CcnRequestMessage
{
	////////////////////////////////////////////////////////////////
	// Constructor
	////////////////////////////////////////////////////////////////

	public CcnSendByteArrayRequest( byte[] newByteArray )
	{
		// The array is not copied, so later changes by the caller show up in what getByteArray
		// returns.
		byteArray = newByteArray;
	}


	////////////////////////////////////////////////////////////////
	// Attribute accessors
	////////////////////////////////////////////////////////////////

	public byte[] getByteArray()
	{
		return byteArray;
	}


	/**
	 * Every reply is wrapped the same way, whatever its command, with table type and instance left
	 * at 0.
	 */
	public CcnResponseMessage toCcnResponse(CcnResponseBuffer responseBuffer)
	{
		return new CcnResponseMessage( responseBuffer );
	}


	public void setPid(byte newPid)
	{}

	public void write(OutputStream out)
	{ out = null; }

	public Message toResponse(ReceivedMessage resp)
	{
		return null;
	}

	public String toString()
	{
		return "Send byte array request " + ByteArrayUtil.toHexString(byteArray);
	}

	////////////////////////////////////////////////////////////////
	// Member variables
	////////////////////////////////////////////////////////////////

	private byte[] byteArray;
} // end of class

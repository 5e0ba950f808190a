/*
 * Request message for writing a table block. It holds the target CcnTableDef and the bytes to
 * write. The definition also serves as the base class's pid-settable structure.
 */
package com.tridium.ccn.messages;

import com.tridium.basicdriver.message.Message;
import com.tridium.basicdriver.message.ReceivedMessage;
import com.tridium.platCcn.CcnTableDef;

import java.io.OutputStream;

/**
 * Used to write table data.
 *
 */
public class CcnWriteTableRequest extends CcnRequestMessage
{
	public CcnWriteTableRequest( CcnTableDef tableDef, byte[] data )
	{
		tableDefinition = tableDef;
		writeTableData = data;
		// The inherited setPid depends on this assignment.
		super.structureForNativeLevelCommonality = tableDefinition;
	}


	public CcnTableDef getTableDef()
	{
		return tableDefinition;
	}


	public byte[] getWriteTableData()
	{
		// Returns the array passed to the constructor, not a copy.
		return writeTableData;
	}

	public void write(OutputStream out)
	{ out = null; }

	public Message toResponse(ReceivedMessage resp)
	{
		return null;
	}

	public String toString()
	{
		return "Write table block " + tableDefinition;
	}

	////////////////////////////////////////////////////////////////
	// member variables
	////////////////////////////////////////////////////////////////

	private CcnTableDef tableDefinition;
	private byte[] writeTableData;
} // end of class

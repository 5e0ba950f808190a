/*
 * Request message for reading a table block, described by a CcnTableDef. It also serves as the
 * base class's pid-settable structure. Unlike the base class, it tags each response with the
 * table's type and instance.
 */
package com.tridium.ccn.messages;

import com.tridium.basicdriver.message.Message;
import com.tridium.basicdriver.message.ReceivedMessage;
import com.tridium.platCcn.CcnResponseBuffer;
import com.tridium.platCcn.CcnTableDef;

import java.io.OutputStream;

/**
 * Used to read a table block.
 *
 */
public class CcnReadTableRequest extends CcnRequestMessage
{
	public CcnReadTableRequest( CcnTableDef tableDef )
	{
		tableDefinition = tableDef;
		// This assignment lets the inherited setPid reach the table definition.
		super.structureForNativeLevelCommonality = tableDefinition;
	}


	public CcnTableDef getTableDef()
	{
		return tableDefinition;
	}

	/**
	 * The response is stamped with the definition's type and instance so that callers can tell
	 * which table the data belongs to; the base version leaves both at 0.
	 */
	public CcnResponseMessage toCcnResponse(CcnResponseBuffer responseBuffer)
	{
		CcnResponseMessage resp = new CcnResponseMessage( responseBuffer );
		resp.setTableType( tableDefinition.getType() );
		resp.setTableInstance( tableDefinition.getInstance() );
		return resp;
	}

	public void write(OutputStream out)
	{}

	public Message toResponse(ReceivedMessage resp)
	{
		return null;
	}

	public String toString()
	{
		return "Read table block " + tableDefinition;
	}

	////////////////////////////////////////////////////////////////
	// member variables
	////////////////////////////////////////////////////////////////

	private CcnTableDef tableDefinition;
} // end of class

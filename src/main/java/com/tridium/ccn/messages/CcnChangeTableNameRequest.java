/*
 * Carries a table definition as a CCN request. The response built from a response buffer is tagged
 * with that definition's table type and instance, while the request itself writes no bytes and
 * turns received messages into no response.
 */
package com.tridium.ccn.messages;

import com.tridium.basicdriver.message.Message;
import com.tridium.basicdriver.message.ReceivedMessage;
import com.tridium.platCcn.CcnResponseBuffer;
import com.tridium.platCcn.CcnTableDef;

import java.io.OutputStream;

/**
 * Used to rename a table in the controller; the table definition carries the new name.
 */
public class CcnChangeTableNameRequest extends CcnRequestMessage
{
	public CcnChangeTableNameRequest( CcnTableDef tableDef )
	{
		tableDefinition = tableDef;
		// The same definition is also handed to the base request through its shared field.
		super.structureForNativeLevelCommonality = tableDefinition;
	}

	public CcnTableDef getTableDef()
	{
		return tableDefinition;
	}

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
		return "Change table name " + tableDefinition;
	}

	private CcnTableDef tableDefinition;
}

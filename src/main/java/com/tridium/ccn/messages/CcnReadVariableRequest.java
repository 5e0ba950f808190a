/*
 * Request message for reading one variable, described by a CcnVariableDef. The definition also
 * serves as the base class's pid-settable structure. write emits nothing and toResponse returns
 * null.
 */
package com.tridium.ccn.messages;

import com.tridium.basicdriver.message.Message;
import com.tridium.basicdriver.message.ReceivedMessage;
import com.tridium.platCcn.CcnVariableDef;

import java.io.OutputStream;

/**
 * Used to read a variable.
 *
 */
public class CcnReadVariableRequest extends CcnRequestMessage
{
	public CcnReadVariableRequest( CcnVariableDef varDef )
	{
		variableDefinition = varDef;
		// The inherited setPid depends on this assignment and would otherwise hit a null field.
		super.structureForNativeLevelCommonality = variableDefinition;
	}


	public CcnVariableDef getVarDef()
	{
		return variableDefinition;
	}

	public void write(OutputStream out)
	{}

	public Message toResponse(ReceivedMessage resp)
	{
		return null;
	}

	public String toString()
	{
		return "Read variable " + variableDefinition;
	}

	////////////////////////////////////////////////////////////////
	// member variables
	////////////////////////////////////////////////////////////////

	private CcnVariableDef variableDefinition;
} // end of class

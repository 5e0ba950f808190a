/*
 * Request message for writing a single float value to a variable described by a CcnVariableDef.
 * The definition also serves as the base class's pid-settable structure, so setPid reaches it.
 */
package com.tridium.ccn.messages;

import com.tridium.basicdriver.message.Message;
import com.tridium.basicdriver.message.ReceivedMessage;
import com.tridium.platCcn.CcnVariableDef;

import java.io.OutputStream;

/**
 * Used to write variable data.
 *
 */

public class CcnWriteVariableRequest extends CcnRequestMessage
{
	public CcnWriteVariableRequest( CcnVariableDef varDef, float value )
	{
		variableDefinition = varDef;
		writeVariableValue = value;
		// Assigning the definition here keeps the inherited setPid from hitting a null field.
		super.structureForNativeLevelCommonality = variableDefinition;
	}


	public CcnVariableDef getVarDef()
	{
		return variableDefinition;
	}


	public float getWriteVarValue()
	{
		// Returns the float exactly as given to the constructor.
		return writeVariableValue;
	}

	public void write(OutputStream out)
	{ out = null; }

	public Message toResponse(ReceivedMessage resp)
	{
		return null;
	}

	public String toString()
	{
		return "Write variable " + variableDefinition;
	}

	////////////////////////////////////////////////////////////////
	// Member variables
	////////////////////////////////////////////////////////////////

	private CcnVariableDef variableDefinition;
	private float writeVariableValue;

} // end of class

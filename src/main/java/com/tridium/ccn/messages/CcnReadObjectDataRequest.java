/*
 * Request message for reading an object's data, described by a CcnObjectDef. The definition is
 * also the base class's pid-settable structure. write emits nothing and toResponse returns null.
 */
package com.tridium.ccn.messages;

import com.tridium.basicdriver.message.Message;
import com.tridium.basicdriver.message.ReceivedMessage;
import com.tridium.platCcn.CcnObjectDef;

import java.io.OutputStream;

/**
 * Used to read object data.
 *
 */
public class CcnReadObjectDataRequest extends CcnRequestMessage
{

	public CcnReadObjectDataRequest( CcnObjectDef objDef )
	{
		objectDefinition = objDef;
		// This must be assigned because CcnRequestMessage.setPid dereferences the field.
		super.structureForNativeLevelCommonality = objectDefinition;
	}


	public CcnObjectDef getObjDef()
	{
		return objectDefinition;
	}

	public void write(OutputStream out)
	{}

	public Message toResponse(ReceivedMessage resp)
	{
		return null;
	}

	public String toString()
	{
		return "Read object data " + objectDefinition;
	}

	////////////////////////////////////////////////////////////////
	// member variables
	////////////////////////////////////////////////////////////////

	private CcnObjectDef objectDefinition;
} // end of class

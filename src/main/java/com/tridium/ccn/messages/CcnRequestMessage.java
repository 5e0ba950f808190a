/*
 * Base for CCN request messages. Each subclass stores its table, variable or object definition in
 * structureForNativeLevelCommonality. setPid writes through that field, toCcnResponse wraps a
 * response buffer, and the byte-array methods always throw.
 */
package com.tridium.ccn.messages;

import com.tridium.basicdriver.message.Message;
import com.tridium.ccn.exceptions.CcnRuntimeException;
import com.tridium.platCcn.CcnDefSettablePid;
import com.tridium.platCcn.CcnResponseBuffer;

/**
 * Base class for CCN request messages.
 *
 */

public abstract class CcnRequestMessage extends Message
{
	/**
	 * The default wrapper leaves table type and instance at 0; CcnReadTableRequest overrides it to
	 * fill them in.
	 */
	public CcnResponseMessage toCcnResponse(CcnResponseBuffer responseBuffer)
	{
		return new CcnResponseMessage( responseBuffer );
	}


	/**
	 * If no subclass constructor assigned the field, this throws NullPointerException;
	 * CcnSendByteArrayRequest overrides it with a no-op.
	 */
	public void setPid(byte newPid)
	{
		structureForNativeLevelCommonality.setPid(newPid);
	}


	/**
	 * This always throws; only CcnSendByteArrayRequest overrides it to return real bytes.
	 */
	public byte[] getByteArray()
	{
		throw new CcnRuntimeException(6488266,
				"This method is obsolete in CcnMessage.  " +
				"The CcnNativeDriver needs more than just a byte array, " +
				"it needs either a table description or variable description.");
	}


	public CcnResponse toResponse(byte[] resp)
	{
		throw new CcnRuntimeException(6488266,
				"This method is obsolete in CcnMessage.  " +
				"Instead, please call toCcnResponse( CcnResponseBuffer).");
	}


	////////////////////////////////////////////////////////////////
	// Member variables
	////////////////////////////////////////////////////////////////
	protected CcnDefSettablePid structureForNativeLevelCommonality;
} // end of class

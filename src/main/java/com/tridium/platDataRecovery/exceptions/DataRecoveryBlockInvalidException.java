/*
 * Data recovery exception for an invalid block that also records which magic marker failed. Each
 * setter only turns its flag on and never off. A thrower can mark the start byte, the end byte or
 * both before throwing, and a catcher reads each flag with the matching was-method.
 */
package com.tridium.platDataRecovery.exceptions;

import javax.baja.dataRecovery.DataRecoveryException;

/**
 * DataRecoveryBlockInvalidException
 */
public class DataRecoveryBlockInvalidException extends DataRecoveryException
{
	public DataRecoveryBlockInvalidException(String msg)
	{
		super(msg);
	}

	public void setMagicStartByteInvalid()
	{
		magicStartByteInvalid = true;
	}

	public boolean wasMagicStartByteInvalid()
	{
		return this.magicStartByteInvalid;
	}

	public void setMagicEndByteInvalid()
	{
		magicEndByteInvalid = true;
	}

	public boolean wasMagicEndByteInvalid()
	{
		return this.magicEndByteInvalid;
	}

	private boolean magicStartByteInvalid = false;
	private boolean magicEndByteInvalid = false;
}

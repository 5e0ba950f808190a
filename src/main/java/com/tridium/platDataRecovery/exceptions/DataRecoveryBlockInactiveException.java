/*
 * Data recovery exception for a block that is inactive; it carries only a message.
 */
package com.tridium.platDataRecovery.exceptions;

import javax.baja.dataRecovery.DataRecoveryException;

/**
 * DataRecoveryBlockInactiveException
 */
public class DataRecoveryBlockInactiveException extends DataRecoveryException
{
	public DataRecoveryBlockInactiveException(String msg)
	{
		super(msg);
	}

}

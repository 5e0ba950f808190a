/*
 * Data recovery exception for a store that is unavailable; it carries only a message.
 */
package com.tridium.platDataRecovery.exceptions;

import javax.baja.dataRecovery.DataRecoveryException;

/**
 * DataRecoveryStoreUnavailableException
 */
public class DataRecoveryStoreUnavailableException extends DataRecoveryException
{
	public DataRecoveryStoreUnavailableException(String msg)
	{
		super(msg);
	}

}

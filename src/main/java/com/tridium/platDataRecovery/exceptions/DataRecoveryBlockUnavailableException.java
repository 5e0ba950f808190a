/*
 * Data recovery exception for an unavailable block that also carries a caller-supplied string of
 * block statuses.
 */
package com.tridium.platDataRecovery.exceptions;

import javax.baja.dataRecovery.DataRecoveryException;

/**
 * DataRecoveryBlockUnavailableException
 */
public class DataRecoveryBlockUnavailableException extends DataRecoveryException
{

	public DataRecoveryBlockUnavailableException(String msg, String blockStatuses)
	{
		super(msg);
		this.blockStatuses = blockStatuses;
	}
	
	/** 
	 * @return the block statuses passed in at construction
	 */
	public String getBlockStatuses()
	{
		return this.blockStatuses;
	}
	
	/**
	 * Package-private, so classes in this package can read it without the getter.
	 */
	String blockStatuses;

}

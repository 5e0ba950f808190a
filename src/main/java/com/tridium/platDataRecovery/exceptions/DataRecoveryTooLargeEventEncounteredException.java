package com.tridium.platDataRecovery.exceptions;

import javax.baja.dataRecovery.DataRecoveryException;
import javax.baja.dataRecovery.IDataRecoveryRecord;

/**
 * DataRecoveryTooLargeEventEncounteredException
 */
public class DataRecoveryTooLargeEventEncounteredException extends DataRecoveryException
{
	public DataRecoveryTooLargeEventEncounteredException(String msg, IDataRecoveryRecord record)
	{
		super(msg);
		// The record is kept so the caller can still handle the data that could not be stored; it
		// may be null if passed as null.
		this.record = record;
	}
	
	/**
	 * Function used to return a record in the event that it cannot be encoded into a data recovery store.
	 * @return IDataRecoveryRecord that is assumed to be too large
	 */
	public IDataRecoveryRecord getRecord()
	{
		return this.record;
	}
	
	IDataRecoveryRecord record;

}

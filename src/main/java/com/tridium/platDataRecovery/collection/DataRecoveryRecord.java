package com.tridium.platDataRecovery.collection;

import javax.baja.dataRecovery.IDataRecoveryRecord;
import javax.baja.nre.util.ByteArrayUtil;

/**
 * A data recovery record holding a source identifier, an encoded key and recovery data.
 */
public class DataRecoveryRecord implements IDataRecoveryRecord
{
	////////////////////////////////////////////////////////////////
	//Construction
	////////////////////////////////////////////////////////////////
	/**
	 * Constructor that takes no arguments
	 */
	public DataRecoveryRecord()
	{
		recoveryData = null;
		encodedKey = null;
		dataRecoverySourceIdentifier = 0;
	}

	/**
	 * Constructor
	 */
	public DataRecoveryRecord(final byte sourceIdentifier, final byte[] newEncodedKey, final byte[] newRecoveryData)
	{
		//check for null data at construction
		if(newEncodedKey!=null&&newRecoveryData!=null)
		{
			// When either array is null, the source identifier is not set and stays 0, and both
			// arrays are left null.
			this.dataRecoverySourceIdentifier = sourceIdentifier;

			//make a defensive copy
			//the encoded key is not mutable but the underlying array is technically accessible
			this.encodedKey = ByteArrayUtil.clone(newEncodedKey);
			// The copies mean later changes to the caller's arrays do not reach this record.
			this.recoveryData = ByteArrayUtil.clone(newRecoveryData);
		}
		else
		{
			this.recoveryData = null;
			this.encodedKey = null;
		}
	}
	
	/**
	 * Returns the data array that was copied at construction.
	 *
	 * @return the byte buffer that contains data written by the user writing FIFO oriented data
	 */
	@Override
	public final byte[] getData()
	{
		// The stored array itself is returned, so a caller that writes to it changes this record's
		// data. Null when construction received a null array.
		return this.recoveryData;
	}

	/**
	 * Returns the key array that was copied at construction.
	 *
	 * @return the byte buffer that contains key written by the user writing FIFO oriented data
	 */
	@Override
	public final byte[] getKey()
	{
		// The stored array itself is returned, not a copy; null when construction received a null
		// array.
		return this.encodedKey;
	}

	
	/**
	 * @return the byte that identifies which provider instantiated this record
	 */
	@Override
	public final byte getDataRecoverySourceIdentifier()
	{
		return this.dataRecoverySourceIdentifier;
	}

	private byte[] recoveryData = null;
	private byte[] encodedKey = null;
	private byte dataRecoverySourceIdentifier = 0;

}

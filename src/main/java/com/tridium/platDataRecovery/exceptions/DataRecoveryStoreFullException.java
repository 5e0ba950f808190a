package com.tridium.platDataRecovery.exceptions;

import javax.baja.dataRecovery.DataRecoveryException;

/**
 * DataRecoveryStoreFullException
 */
public class DataRecoveryStoreFullException extends DataRecoveryException
{

}

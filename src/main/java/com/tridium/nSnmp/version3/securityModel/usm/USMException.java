package com.tridium.nSnmp.version3.securityModel.usm;

public class USMException extends Exception
{
    
	
	/**
	 * 
	 * USMException contructor
	 */
	public USMException()
	{
		super();
	}


	/**
	 * A constructor with args
	 * @param msg
	 */

	public USMException( String msg )
	{		
		super ( msg );		
	}
}

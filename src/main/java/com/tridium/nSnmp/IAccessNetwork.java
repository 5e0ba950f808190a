package com.tridium.nSnmp;

/**
 * Interface for handling network-within network access
 */
public interface IAccessNetwork 
{
	/**
	 * Gives access to the SNMP network that holds the implementer.
	 */
	public BSnmpNetwork snmpNet();
}

/*
 * Unchecked exception holding a tunnel client's CCN address that equals the Jace's own address, so
 * it cannot be registered; toString reports it.
 */
package com.tridium.ccn;

class ClientSameAddressAsJaceException extends RuntimeException
{
    private int iClientAddr;

    public ClientSameAddressAsJaceException(int lClientAddr)
    {
        iClientAddr = lClientAddr;
    }

    public String toString()
    {
        return "ClientSameAddressAsJaceException - Cannot register tunnel client element " + iClientAddr + " in routing table because that is the Jace's address!";
    }
}

/*
 * Unchecked exception holding the CCN address of a tunnel client whose IP request arrived with no
 * routing-table entry; toString reports that address.
 */
package com.tridium.ccn;

class ClientNotInRoutingTableException extends RuntimeException
{
    private int iClientAddr;

    public ClientNotInRoutingTableException(int lClientAddr)
    {
        iClientAddr = lClientAddr;
    }

    public String toString()
    {
        return "ClientNotInRoutingTableException - Received IP request from client element " + iClientAddr + " but that element is not in the routing table.";
    }
}

/*
 * Sends one request message and returns the response message.
 */
package com.tridium.ace.point;

import com.tridium.ndriver.comm.NMessage;

public interface ICommStandIn {
    NMessage sendRequest(NMessage msg) throws Exception;
}

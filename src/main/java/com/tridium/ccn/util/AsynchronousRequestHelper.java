package com.tridium.ccn.util;

/**
 * AsynchronousRequestHelper queues asynchronous requests and executes
 * them one at a time through the message queue.
 */
public abstract class AsynchronousRequestHelper
    extends MessageQueueHelper implements Runnable {

    /**
     * submitRequest:
     * Queues a request for execution.
     */
    public void submitRequest(AsynchronousRequest asyncRequest) {
        // Only queues the request; execution happens later on the queue's thread through
        // processMsg, so callers must not expect the request to have run on return.
        writeQueue(asyncRequest);
    }

    /**
     * processMsg:
     * Executes a request taken from the queue.
     */
    @Override
    protected void processMsg(Object msg) {  
        // Every queued message is assumed to be an AsynchronousRequest; anything else fails here
        // with a ClassCastException.
        AsynchronousRequest asyncRequest = (AsynchronousRequest)msg;
        asyncRequest.execute();
    }


}

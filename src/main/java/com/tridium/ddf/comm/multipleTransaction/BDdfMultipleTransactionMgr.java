/*
 * Lets a communicator keep many requests in flight at once by filing each under the tag it
 * reports, in two maps from tag to the requests sharing that tag: one for requests still awaiting
 * a reply and one for requests that ran out of retries. Each received frame is offered first to
 * every outstanding request with a matching frame tag, then to every expired one, and goes to
 * unsolicited handling only if neither consumes it. Timeout checks retransmit while retries
 * remain, then move the request to the expired map, whose size is capped through a FIFO queue.
 * After each change both counts are recomputed from the maps and written to properties.
 */
package com.tridium.ddf.comm.multipleTransaction;

import com.tridium.ddf.comm.IDdfDataFrame;
import com.tridium.ddf.comm.defaultComm.BDdfTransactionMgr;
import com.tridium.ddf.comm.defaultComm.DdfDefaultCommLexicon;
import com.tridium.ddf.comm.req.BIDdfRequest;
import com.tridium.ddf.comm.req.util.DdfRequestUtil;
import com.tridium.ddf.comm.rsp.BDdfResponse;
import com.tridium.ddf.comm.rsp.BIDdfMultiFrameResponse;
import com.tridium.ddf.comm.rsp.BIDdfResponse;
import com.tridium.ddf.comm.rsp.DdfResponseException;
import com.tridium.ddf.comm.rsp.IDdfTransmitAckResponse;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BInteger;
import javax.baja.sys.BSimple;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.Queue;

public class BDdfMultipleTransactionMgr extends BDdfTransactionMgr implements BIDdfMultipleTransactionMgr {


    ////////////////////////////////////////////////////////////////
    // Component Mgmt
    ////////////////////////////////////////////////////////////////


    /**
     * Slot for the <code>outstandingCount</code> property.
     * Number of outstanding DDF Requests awaiting a response.
     *
     * @see #getOutstandingCount
     * @see #setOutstandingCount
     */
    public int getOutstandingCount() {
        return getInt(outstandingCount);
    }

    public void setOutstandingCount(int v) {
        setInt(outstandingCount, v, null);
    }

    /**
     * Default 0 with a facet minimum of 0; updateCounts overwrites it with a fresh sum over the
     * outstanding map rather than keeping a running tally.
     */
    public static final Property outstandingCount = newProperty(0, 0, BFacets.make("min", BInteger.make(0)));


    /**
     * Slot for the <code>expiredCount</code> property.
     * Number of expired DDF Requests held for late responses.
     *
     * @see #getExpiredCount
     * @see #setExpiredCount
     */
    public int getExpiredCount() {
        return getInt(expiredCount);
    }

    public void setExpiredCount(int v) {
        setInt(expiredCount, v, null);
    }

    /**
     * Written only by updateCounts from the expired map, so it can differ from the size of the
     * FIFO queue used for purging.
     */
    public static final Property expiredCount = newProperty(0, 0, BFacets.make("min", BInteger.make(0)));

    /**
     * Slot for the <code>maxExpired</code> property.
     * Maximum number of expired requests that will be held onto for late
     * responses.  Once this number is reached, the oldest expired entry
     * will be thrown away.
     * <b>Warning</b> changing this value at run time may result in
     * late responses being discarded.
     *
     * @see #getMaxExpired
     * @see #setMaxExpired
     */
    public int getMaxExpired() {
        return getInt(maxExpired);
    }

    public void setMaxExpired(int v) {
        setInt(maxExpired, v, null);
    }

    /**
     * Default 50, facet minimum 1; read on each call to addExpiredRequest, so a lowered value
     * shrinks the expired set only when the next request expires.
     */
    public static final Property maxExpired = newProperty(0, 50, BFacets.make("min", BInteger.make(1)));

    /**
     * Type
     */
    @Override
    public Type getType() {
        return TYPE;
    }

    public static final Type TYPE = Sys.loadType(BDdfMultipleTransactionMgr.class);


    ////////////////////////////////////////////////////////////////
    // Relationships
    ////////////////////////////////////////////////////////////////

    @Override
    public boolean isParentLegal(BComponent parent) {
        // Only a BDdfMultipleTransactionCommunicator may hold this manager.
        return parent instanceof BDdfMultipleTransactionCommunicator;
    }


    ////////////////////////////////////////////////////////////////
    // Fields
    ////////////////////////////////////////////////////////////////

    Hashtable<BSimple, Hashtable<BIDdfRequest, BIDdfRequest>> outstandingRequestTags =
            new Hashtable<>();
    /**
     * Requests that ran out of retries, keyed by tag in the same way as outstandingRequestTags;
     * each inner table maps a request to itself so it acts as a set, and an inner table is dropped
     * once it becomes empty.
     */
    Hashtable<BSimple, Hashtable<BIDdfRequest, BIDdfRequest>> expiredRequestTags =
            new Hashtable<>();

    /**
     * Holds expired requests in the order they expired so the oldest goes first when maxExpired is
     * reached; entries leave it only through the purge loop in addExpiredRequest.
     */
    Queue expiredRequestTagsFifoHelper = new Queue();


    /**
     * One shared placeholder returned when a frame fails to parse, so the matching loops still
     * count the frame as consumed.
     */
    private static final BDdfResponse NACK_RESPONSE = new BDdfResponse();

    ////////////////////////////////////////////////////////////////
    // BDdfTransactionMgr overrides
    ////////////////////////////////////////////////////////////////

    @Override
    public void stopTransactionMgr() {
        // Parent teardown runs first; the finally block then times out every request still
        // outstanding even if that teardown throws, while the expired map is left as it is.
        try {
            super.stopTransactionMgr();
        } finally {
            Enumeration<BSimple> outstandingTags = outstandingRequestTags.keys();
            if (outstandingTags != null) {
                while (outstandingTags.hasMoreElements()) {
                    BSimple outstandingTag = outstandingTags.nextElement();

                    Hashtable<BIDdfRequest, BIDdfRequest> outstandingRequestsForTag =
                            outstandingRequestTags.get(outstandingTag);
                    if (outstandingRequestsForTag != null) {
                        Enumeration<BIDdfRequest> outstandingRequests =
                                outstandingRequestsForTag.keys();
                        while (outstandingRequests.hasMoreElements()) {
                            BIDdfRequest outstandingRequest = outstandingRequests.nextElement();
                            if (getDdfCommunicator().getLog().isTraceOn()) {
                                getDdfCommunicator().getLog().trace(
                                        DdfDefaultCommLexicon.requestTimedOut(outstandingRequest));
                            }
                            // Removing entries while enumerating works because Hashtable
                            // enumerations are not fail-fast and do not throw
                            // ConcurrentModificationException.
                            removeIdentifiableRequest(outstandingRequest, outstandingRequestTags);

                            // The request is dropped from the map before its timeout is processed,
                            // so a frame arriving meanwhile no longer matches it as outstanding.
                            DdfRequestUtil.processTimeout(outstandingRequest);
                        }
                    }
                }
            }
            updateCounts();
        }
    }

    @Override
    protected void frameReceived(IDdfDataFrame ddfReceiveFrame) {
        // Both matchers run even when the first consumes the frame, so a frame whose tag matches
        // both an outstanding and an expired request is offered to each.
        boolean frameConsumed = false;

        if (matchOutstandingRequest(ddfReceiveFrame)) {
            frameConsumed = true;
        }

        if (matchExpiredRequest(ddfReceiveFrame)) {
            frameConsumed = true;
        }

        if (!frameConsumed) {
            routeToUnsolicited(ddfReceiveFrame);
        }
    }

    @Override
    protected void beginTransaction(BIDdfRequest req) {
        try {
            // A request with a null tag makes addIdentifiableRequest throw NullPointerException;
            // the finally still refreshes the counts before that exception propagates.
            addIdentifiableRequest(req, outstandingRequestTags);
        } finally {
            updateCounts();
        }
    }

    @Override
    protected void doCheckOutstandingTimeout(BIDdfRequest ddfRequest) {
        try {
            // A cheap check outside the lock, then a second check under the request's lock,
            // because matchOutstandingRequest holds the same lock while handling a response and
            // may remove the request in between.
            if (containsIdentifiableRequest(ddfRequest, outstandingRequestTags)) {
                synchronized (ddfRequest) {
                    if (!containsIdentifiableRequest(ddfRequest, outstandingRequestTags)) {
                        return;
                    }
                    // Example: a remaining retry count of 2 gives two retransmits (2 to 1, then 1
                    // to 0), and the third timeout check expires the request.
                    if (ddfRequest.getRemainingRetryCount() > 0) {
                        ddfRequest.setRemainingRetryCount(ddfRequest.getRemainingRetryCount() - 1);
                        try {
                            // A failed retransmit is only traced; the retry is still used up and
                            // the next timeout check is still scheduled.
                            getDdfCommunicator().getDdfTransmitter().forceTransmit(ddfRequest);
                            getDdfCommunicator().getDdfTransmitter().setRetransmissionCount(
                                    getDdfCommunicator().getDdfTransmitter().getRetransmissionCount() + 1L);
                        } catch (Exception e) {
                            if (getDdfCommunicator().getLog().isTraceOn()) {
                                getDdfCommunicator().getLog().trace("RetransmissionError - " + e.toString());
                            }
                        }
                        scheduleToCheckForTimeout(ddfRequest);
                    } else {
                        if (getDdfCommunicator().getLog().isTraceOn()) {
                            getDdfCommunicator().getLog().trace(
                                    DdfDefaultCommLexicon.requestTimedOut(ddfRequest));
                        }
                        // Moved to the expired map before the timeout is processed, so a reply
                        // arriving during that processing can still be matched as a late response.
                        removeIdentifiableRequest(ddfRequest, outstandingRequestTags);
                        addExpiredRequest(ddfRequest);
                        DdfRequestUtil.processTimeout(ddfRequest);
                    }
                }
            }
        } catch (Exception e) {
            // Any exception here is logged and not rethrown, so the caller's scheduling is
            // unaffected.
            getDdfCommunicator().getLog().error(e.toString(), e);
        } finally {
            updateCounts();
        }
    }


    ////////////////////////////////////////////////////////////////
    // Private methods
    ////////////////////////////////////////////////////////////////

    // add expired, manage queue size
    private void addExpiredRequest(BIDdfRequest expiredReq) {
        // Example: with maxExpired 50 the queue is trimmed to 49 before the new entry is added,
        // leaving at most 50; with maxExpired 1 it is emptied first.
        int maxExpiredRequestsAllowed = getMaxExpired() - 1;

        while (expiredRequestTagsFifoHelper.size() > maxExpiredRequestsAllowed) {
            // Oldest entry first; if a late response already removed it from the map, the removal
            // below does nothing.
            BIDdfRequest purgeRequest = (BIDdfRequest) expiredRequestTagsFifoHelper.dequeue();
            removeIdentifiableRequest(purgeRequest, expiredRequestTags);
        }

        expiredRequestTagsFifoHelper.enqueue(expiredReq);
        addIdentifiableRequest(expiredReq, expiredRequestTags);
    }

    // add the request to the tag collection
    private static void addIdentifiableRequest(
            BIDdfRequest req,
            Hashtable<BSimple, Hashtable<BIDdfRequest, BIDdfRequest>> tagsToRequests) {
        BSimple reqTag = req.getTag();
        if (reqTag == null) {
            throw new NullPointerException(
                    DdfDefaultCommLexicon.mutTagCannotBeNull(req));
        }
        // Locks the outer map so looking up, creating and storing the inner table cannot
        // interleave with removeIdentifiableRequest deleting an emptied one.
        synchronized (tagsToRequests) {
            Hashtable<BIDdfRequest, BIDdfRequest> requestsForTag = tagsToRequests.get(reqTag);
            if (requestsForTag == null) {
                requestsForTag = new Hashtable<>();
                tagsToRequests.put(reqTag, requestsForTag);
            }
            // Key and value are the same request, so adding an equal request twice keeps a single
            // entry under the request's equals and hashCode.
            requestsForTag.put(req, req);
        }
    }

    // remove the request from tag collection
    private static void removeIdentifiableRequest(
            BIDdfRequest req,
            Hashtable<BSimple, Hashtable<BIDdfRequest, BIDdfRequest>> tagsToRequests) {
        // No null check here; a null tag makes Hashtable.get throw NullPointerException.
        BSimple reqTag = req.getTag();
        synchronized (tagsToRequests) {
            Hashtable<BIDdfRequest, BIDdfRequest> requestsForTag = tagsToRequests.get(reqTag);
            if (requestsForTag != null) {
                requestsForTag.remove(req);
                // Dropping the emptied inner table keeps tags with no requests out of the map, so
                // lookups by frame tag return null for them.
                if (requestsForTag.size() < 1) {
                    tagsToRequests.remove(reqTag);
                }
            }
        }
    }

    // count the total number of requests in a tag collection
    private static int countIdentifiableRequests(Hashtable<BSimple, Hashtable<BIDdfRequest, BIDdfRequest>> tagsToRequests) {
        // Sums the inner table sizes; for example tag A holding 2 requests and tag B holding 1
        // gives 3.
        int count = 0;

        Enumeration<Hashtable<BIDdfRequest, BIDdfRequest>> allRequestsForAllTags = tagsToRequests.elements();
        while (allRequestsForAllTags.hasMoreElements()) {
            Hashtable<BIDdfRequest, BIDdfRequest> requestsForSomeTag = allRequestsForAllTags.nextElement();
            count += requestsForSomeTag.size();
        }
        return count;
    }

    // check to see if the request is present in the tag collection
    private static boolean containsIdentifiableRequest(
            BIDdfRequest req,
            Hashtable<BSimple, Hashtable<BIDdfRequest, BIDdfRequest>> tagsToRequests) {
        BSimple reqTag = req.getTag();
        // Lookup without the map's lock; doCheckOutstandingTimeout repeats the check under the
        // request's lock before acting on it.
        Hashtable<BIDdfRequest, BIDdfRequest> requestsForTag = tagsToRequests.get(reqTag);
        if (requestsForTag != null) {
            return requestsForTag.containsKey(req);
        } else {
            return false;
        }
    }

    // find out if the received frame is for the expired request,
    // go process the frame
    private boolean matchExpiredRequest(IDdfDataFrame ddfReceiveFrame) {
        // The frame tag is used directly as the key, so it matches only when equals and hashCode
        // agree with the tag each request reported.
        BSimple frameId = ddfReceiveFrame.getFrameTag();
        Hashtable<BIDdfRequest, BIDdfRequest> requestsForSameTag = expiredRequestTags.get(frameId);
        boolean frameConsumed = false;
        if (requestsForSameTag != null) {
            Enumeration<BIDdfRequest> requests = requestsForSameTag.keys();
            while (requests.hasMoreElements()) {
                BIDdfRequest ddfExpiredRequest = requests.nextElement();
                // Every expired request under the tag is offered the frame, so several of them may
                // claim the same frame.
                BIDdfResponse ddfRsp = expiredFrameReceived(ddfReceiveFrame, ddfExpiredRequest);
                if (ddfRsp != null) {
                    frameConsumed = true;
                    if (ddfRsp instanceof IDdfTransmitAckResponse) {
                        // Acknowledgement bytes are sent once for each response that asks for
                        // them.
                        transmitRspAckBytes(((IDdfTransmitAckResponse) ddfRsp));
                    }
                }
            }
        }

        return frameConsumed;
    }

    // find out if the received frame is for the outstanding request,
    // go process the frame
    private boolean matchOutstandingRequest(IDdfDataFrame ddfReceiveFrame) {
        BSimple frameTag = ddfReceiveFrame.getFrameTag();
        Hashtable<BIDdfRequest, BIDdfRequest> requestsForSameTag = outstandingRequestTags.get(frameTag);
        boolean frameConsumed = false;
        if (requestsForSameTag != null) {
            Enumeration<BIDdfRequest> requests = requestsForSameTag.keys();
            while (requests.hasMoreElements()) {
                BIDdfRequest ddfRequest = requests.nextElement();
                // Locks on the request, the same lock doCheckOutstandingTimeout takes, so handling
                // a response cannot interleave with a retry or expiry of that request.
                synchronized (ddfRequest) {
                    BIDdfResponse ddfRsp = frameReceived(ddfReceiveFrame, ddfRequest);
                    if (ddfRsp != null) {
                        frameConsumed = true;
                        if (ddfRsp instanceof IDdfTransmitAckResponse) {
                            transmitRspAckBytes(((IDdfTransmitAckResponse) ddfRsp));
                        }
                        // if the response is forwarding some data now, reset its timeout timer
                        if (ddfRsp instanceof BIDdfMultiFrameResponse) {
                            // A partial multi-frame response keeps the request outstanding, so its
                            // timeout is restarted to give the remaining frames a full wait.
                            reScheduleToCheckForTimeout(ddfRequest);
                        }
                    }
                }
            }
        }

        return frameConsumed;
    }

    // update the totals
    private void updateCounts() {
        // Counts are recomputed from the maps instead of adjusted, so they stay right after any
        // mix of additions and removals.
        setOutstandingCount(countIdentifiableRequests(outstandingRequestTags));
        setExpiredCount(countIdentifiableRequests(expiredRequestTags));
    }


    ////////////////////////////////////////////////////////////////
    // Notification
    ////////////////////////////////////////////////////////////////

    protected BIDdfResponse expiredFrameReceived(IDdfDataFrame ddfReceiveFrame, BIDdfRequest expiredRequest) {
        try {
            // Calls processReceive on the request itself, whereas the outstanding path goes
            // through DdfRequestUtil.processReceive.
            BIDdfResponse ddfResponse = expiredRequest.processReceive(ddfReceiveFrame);
            if (ddfResponse != null) {
                // A non-null but incomplete response consumes the frame while the expired request
                // stays in the map waiting for more frames.
                if (isCompletedResponse(ddfResponse)) {
                    expiredFrameReceived(expiredRequest, ddfResponse);
                }
            }
            return ddfResponse;
        } catch (DdfResponseException ere) {
            expiredResponseError(expiredRequest, ere);
            // Parse failures still count as consumed; expiredResponseError has already removed the
            // request from the expired map.
            return NACK_RESPONSE;
        } catch (Exception e) {
            expiredResponseError(expiredRequest, new DdfResponseException(e));
            return NACK_RESPONSE;
        }
    }

    /**
     * Returns null when the frame is not for this request, the parsed response when it is, and
     * NACK_RESPONSE when parsing throws; only a completed response finishes the request.
     */
    protected BIDdfResponse frameReceived(IDdfDataFrame ddfReceiveFrame, BIDdfRequest outstandingRequest) {
        try {
            BIDdfResponse ddfResponse = DdfRequestUtil.processReceive(outstandingRequest, ddfReceiveFrame);
            if (ddfResponse != null) {
                if (isCompletedResponse(ddfResponse)) {
                    frameReceived(outstandingRequest, ddfResponse);
                }
            }
            return ddfResponse;

        } catch (DdfResponseException ere) {
            // The exception itself may carry acknowledgement bytes, which are sent before the
            // error is reported.
            if (ere instanceof IDdfTransmitAckResponse) {
                transmitRspAckBytes(((IDdfTransmitAckResponse) ere));
            }

            outstandingResponseError(outstandingRequest, ere);
            return NACK_RESPONSE;
        } catch (Exception e) {
            // Any other failure is wrapped in a DdfResponseException so both error paths reach
            // outstandingResponseError the same way.
            outstandingResponseError(outstandingRequest, new DdfResponseException(e));
            return NACK_RESPONSE;
        }
    }

    protected void frameReceived(BIDdfRequest outstandingRequest, BIDdfResponse ddfResponse) {
        try {
            if (getDdfCommunicator().getLog().isTraceOn()) {
                getDdfCommunicator().getLog().trace(
                        DdfDefaultCommLexicon.receivedResponseForRequest(outstandingRequest));
            }

            // Removed before processResponse runs, so that callback no longer finds the request
            // outstanding and a later timeout check for it returns early.
            removeIdentifiableRequest(outstandingRequest, outstandingRequestTags);

            DdfRequestUtil.processResponse(outstandingRequest, ddfResponse);
        } finally {
            updateCounts();
        }
    }

    protected void outstandingResponseError(BIDdfRequest outstandingRequest, DdfResponseException errorResponse) {
        try {
            if (getDdfCommunicator().getLog().isTraceOn()) {
                getDdfCommunicator().getLog().trace(
                        DdfDefaultCommLexicon.receivedErrorResponseForRequest(
                                outstandingRequest, errorResponse),
                        errorResponse);
            }

            // The request is finished on error rather than retried; removal comes first, so
            // pending timeout checks return early.
            removeIdentifiableRequest(outstandingRequest, outstandingRequestTags);
            DdfRequestUtil.processErrorResponse(outstandingRequest, errorResponse);
        } finally {
            updateCounts();
        }
    }

    protected void expiredResponseError(BIDdfRequest expiredRequest, DdfResponseException errorResponse) {
        try {
            if (getDdfCommunicator().getLog().isTraceOn()) {
                getDdfCommunicator().getLog().trace(
                        DdfDefaultCommLexicon.receivedLateResponseForRequest(expiredRequest));
                getDdfCommunicator().getLog().trace(
                        DdfDefaultCommLexicon.receivedErrorResponseForRequest(
                                expiredRequest, errorResponse));
            }

            // An error on a late frame also discards the expired entry, so no further late frames
            // are matched to it.
            removeIdentifiableRequest(expiredRequest, expiredRequestTags);

            DdfRequestUtil.processErrorResponse(expiredRequest, errorResponse);
        } finally {
            updateCounts();
        }
    }

    protected void expiredFrameReceived(BIDdfRequest expiredRequest, BIDdfResponse ddfResponse) {
        try {
            if (getDdfCommunicator().getLog().isTraceOn()) {
                getDdfCommunicator().getLog().trace(
                        DdfDefaultCommLexicon.receivedLateResponseForRequest(expiredRequest));
            }

            // Removed from the expired map before processLateResponse runs, so a later frame with
            // the same tag is not matched to this request again.
            removeIdentifiableRequest(expiredRequest, expiredRequestTags);
            DdfRequestUtil.processLateResponse(expiredRequest, ddfResponse);
        } finally {
            updateCounts();
        }
    }
}

package com.tridium.ddf.comm.multipleTransaction;

import com.tridium.ddf.comm.defaultComm.BDdfCommunicator;
import com.tridium.ddf.comm.defaultComm.BDdfTransactionMgr;

import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

////////////////////////////////////////////////////////////////
//
// Class: BDdfMultipleTransactionCommunicator
//
////////////////////////////////////////////////////////////////

/**
 * Communicator whose transaction manager allows multiple requests
 * to be outstanding at the same time.
 */
public class BDdfMultipleTransactionCommunicator
        extends BDdfCommunicator {

    ////////////////////////////////////////////////////////////////
    // Component management
    ////////////////////////////////////////////////////////////////

    /**
     * Slot for the <code>transactionManager</code> property.
     * Manages the low level comm-to-response interface.
     *
     * @see #getTransactionManager
     * @see #setTransactionManager
     */
    @Override
    public BDdfTransactionMgr getTransactionManager() {
        // The cast relies on the slot holding a BDdfTransactionMgr, which the default value and
        // the typed setter keep true.
        return (BDdfTransactionMgr) get(transactionManager);
    }

    @Override
    public void setTransactionManager(BDdfTransactionMgr v) {
        set(transactionManager, v, null);
    }

    /**
     * The default value is a BDdfMultipleTransactionMgr, so a new communicator starts with a
     * manager that tracks several requests at once; that manager only accepts this class as its
     * parent.
     */
    public static final Property transactionManager = newProperty(0, new BDdfMultipleTransactionMgr(), null);

    //region Type
    
    /**
     * Type
     */
    @Override
    public Type getType() { return TYPE; }
    public static final Type TYPE = Sys.loadType(BDdfMultipleTransactionCommunicator.class);

    //endregion

}

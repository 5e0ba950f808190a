/*
 * Marker type extending BIDdfTransactionMgr that adds no methods; BDdfMultipleTransactionMgr
 * implements it.
 */
package com.tridium.ddf.comm.multipleTransaction;

import com.tridium.ddf.comm.BIDdfTransactionMgr;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public interface BIDdfMultipleTransactionMgr extends BIDdfTransactionMgr {

    public static final Type TYPE = Sys.loadType(BIDdfMultipleTransactionMgr.class);

}

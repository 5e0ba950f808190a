package com.tridium.workbench.transfer;

import javax.baja.sys.BComponent;
import javax.baja.sys.Context;
import javax.baja.ui.transfer.TransferContext;
import javax.baja.ui.transfer.TransferEnvelope;

/**
 * N4 extension of TransferContext to store additional information.
 */
public class NTransferContext extends TransferContext {
    /**
     * Adds a params component to the standard transfer context so an operation can carry extra
     * settings along with the envelope.
     */
    public NTransferContext(Context context, int what, TransferEnvelope envelope) {
        super(context, what, envelope);
    }
    /**
     * May be null; the insert paths treat a null params as "no overrides".
     */
    public BComponent params;   // additional parameters for an operation
}

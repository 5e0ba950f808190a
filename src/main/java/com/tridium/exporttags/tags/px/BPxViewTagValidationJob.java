package com.tridium.exporttags.tags.px;

import com.tridium.exporttags.util.ExportTagException;
import com.tridium.nd.ui.px.BAbstractSubstitutePxView;

import javax.baja.control.BControlPoint;
import javax.baja.history.HistoryQuery;
import javax.baja.job.BSimpleJob;
import javax.baja.naming.BOrd;
import javax.baja.naming.OrdQuery;
import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BBinding;
import javax.baja.util.BConverter;
import javax.baja.workbench.view.BWbViewBinding;

/**
 * A simple job to perform validation operations against a PxView tag.
 *
 */
public final class BPxViewTagValidationJob
    extends BSimpleJob
{
// Constructors
    /**
     * Construct an empty virtual ord validation job.
     */
    public BPxViewTagValidationJob() {}

    /**
     * Instantiate a new export tag validation job.

     */
    public BPxViewTagValidationJob(BPxViewTag pxViewTag)
    {
        // The tag's parent becomes the base that every ord is resolved against in run.
        tag = pxViewTag;
    }

    /**
     * Run the job.
     *
     * This method only throws an exception if a failure occurred during the validation run.
     * Any other messages about ords resolving with warnings, or could not be determined are simply logged.
     */
    public void run(Context cx) throws Exception
    {
        // Ords are resolved relative to the tag's parent, so the tag must sit under a BComponent.
        BComponent base = (BComponent)tag.getParent(); // not xcov
        
        // Lease the base so the ords can be resolved against it
        base.lease();
        
        // Each run gets a fresh visitor, so the failure count starts at zero every time.
        ValidatePxOrdVisitor vp = new ValidatePxOrdVisitor(base);

        // The failure count collected by the visitor during this call decides the job outcome
        // below.
        tag.startProcessPx(vp);
        
        // Only resolution failures and unsupported ords fail the job. Successes, warnings and
        // override notes are logged only.
        if(vp.failureCount > 0) // check if there were any unresolved ords
        {
            // The count is passed as a string argument to the lexicon message.
            throw new ExportTagException("pxValJob.valFailed",
                String.valueOf(vp.failureCount)); // not xcov
        }
    }

    /**
     * Return the type for this job.
     *
     */
    public Type getType() { return TYPE; }

    /**
     * Get the singleton TYPE instance for this job.
     */
    public static final Type TYPE = Sys.loadType(BPxViewTagValidationJob.class);

    private BPxViewTag tag;

// Private Methods
    
    private class ValidatePxOrdVisitor implements BAbstractSubstitutePxView.IPxOrdVisitor
    {
        ValidatePxOrdVisitor(BComponent base)
        {
            this.base = base;
        }
        
        /**
         * Every ord is accepted for further processing.
         */
        public boolean handlePreprocessOrd (BComplex ordHolder, Property propName, BOrd ord) throws Exception
        {
            // Returning true lets every ord go on to the type-specific handlers.
            return true;
        }
        
        /**
         * Virtual ords are resolved against the base. Success is logged before any warning.
         */
        public void handleVirtualOrd (BComplex ordHolder, Property propName, BOrd ord) throws Exception
        {
            try
            {
                BObject bobj = ord.get(base);

                log().success(getType().getModule().getModuleName(), "pxValJob.resolvedOrd", ord.toString ()); // not xcov

                // A workbench view binding always gets a warning, whatever the ord resolved to.
                if (ordHolder instanceof BWbViewBinding)
                {
                    log().message(getType().getModule().getModuleName(), "pxValJob.wbViewBindingWarning", ord.toString ()); // not xcov
                }
                else if (bobj instanceof BComponent && !(bobj instanceof BControlPoint) && ordHolder instanceof BBinding)
                {
                    // Warns only when a plain binding targets a component that is not a control
                    // point and carries at least one converter child.
                    BBinding binding = (BBinding) ordHolder;
                    BConverter[] converters = (BConverter[]) binding.getChildren (BConverter.class);
                    if (converters.length > 0)
                    {
                        log().message(getType().getModule().getModuleName(), "pxValJob.virtualOrdWarning", ord.toString ()); // not xcov
                    }
                }
            }
            catch (Exception e) // not xcov
            {
                // Any exception in the try counts, including one thrown after the ord itself
                // resolved.
                failureCount++;
                log().failed(getType().getModule().getModuleName(), "pxValJob.unableResolveOrd", ord.toString (), e); // not xcov
            }
        }

        /**
         * Hyperlink ords are never checked and never counted.
         */
        public void handleHyperlinkOrd (BComplex ordHolder, Property propName, BOrd ord) throws Exception { /*no-op */ }

        public void handleFileOrd (BComplex ordHolder, Property propName, BOrd ord, OrdQuery[] queries, int queryNum) throws Exception
        {
            try
            {
                // File ords are resolved relative to the base.
                ord.resolve (base);
                log().success(getType().getModule().getModuleName(), "pxValJob.resolvedFileOrd", ord.toString ()); // not xcov
            }
            catch (Exception e)
            {
                failureCount++;
                log().failed(getType().getModule().getModuleName(), "pxValJob.unableResolveFileOrd", ord.toString (), e); // not xcov
            }
        }

        public void handleModuleOrd (BComplex ordHolder, Property propName, BOrd ord, OrdQuery[] queries, int queryNum) throws Exception
        {
            try
            {
                // Module ords are resolved without a base.
                ord.resolve ();
                log().success(getType().getModule().getModuleName(), "pxValJob.resolveModuleOrd", ord.toString ()); // not xcov
            }
            catch (Exception e) // not xcov
            {
                failureCount++;
                log().failed(getType().getModule().getModuleName(), "pxValJob.unableResolveModuleOrd", ord.toString (), e); // not xcov
            }
        }
        
        public void handleHistoryOrd (BComplex ordHolder, Property propName, BOrd ord, OrdQuery[] queries, int queryNum) throws Exception
        {
            try
            {
                // Only the history query at queryNum is resolved, not the whole ord. If that entry
                // is not a HistoryQuery, the cast fails and is counted as a failure.
                HistoryQuery hq = (HistoryQuery) queries[queryNum];
                BOrd hqord = BOrd.make (hq);
                hqord.resolve (base);
                log().success(getType().getModule().getModuleName(), "pxValJob.resolvedHistoryOrd", ord.toString ()); // not xcov
            }
            catch (Exception e) // not xcov
            {
                failureCount++;
                log().failed(getType().getModule().getModuleName(), "pxValJob.unableResolveHistoryOrd", ord.toString (), e); // not xcov
            }
        }

        public void handleUnknownOrd (BComplex ordHolder, Property propName, BOrd ord) throws Exception
        {
            // Unknown ords always count as a failure, and no resolution is attempted.
            failureCount++;
            log().failed (getType ().getModule ().getModuleName (), "pxValJob.unsupportedOrd", ord.toString ()); // not xcov
        }
        
        /**
         * Both the old and the new ord are logged. Overrides never add to the failure count.
         */
        public void handleOverrideOrd (BComplex ordHolder, Property propName, BOrd oldOrd, BOrd newOrd) throws Exception
        {
            // just log an additional status-- this is FYI only
            log().success (getType ().getModule ().getModuleName (), "pxValJob.overridingOldOrd", oldOrd.toString ()); // not xcov
            log().success (getType ().getModule ().getModuleName (), "pxValJob.overridingNewOrd", newOrd.toString ()); // not xcov
        }
        
        private BComponent base;
        private int failureCount = 0;
    }
}

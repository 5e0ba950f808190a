package com.tridium.platcrypto.core;

import com.tridium.crypto.core.cert.NHostExemption;
import com.tridium.crypto.core.io.ICoreExemptionStore;

import java.util.Enumeration;

/**
 * NExemptionStore is a simple pass-thru class for ICoreExemptionStore.
 *
 */
public class NExemptionStore
        implements ICoreExemptionStore
{
    public NExemptionStore(ICoreExemptionStore exemptionStore)
    {
        this.exemptionStore = exemptionStore;
    }
    
    /**
     * Get an enumeration of the host exemptions in this storage manager.
     */
    @Override
    public Enumeration<NHostExemption> exemptions()
            throws Exception
    {
        return exemptionStore.exemptions();
    }

    /**
     * Get the explicit exemption for this host (if one exists)
     */
    @Override
    public NHostExemption getExemption(String fullDomain)
            throws Exception
    {
        return exemptionStore.getExemption(fullDomain);
    }
    
    /**
     * Add the specified exemption to this storage manager.
     */
    @Override
    public void setExemption(NHostExemption exemption)
            throws Exception
    {
        exemptionStore.setExemption(exemption);
    }
    
    /**
     * Delete the exemption associated with the specified fullDomain.
     */
    @Override
    public void deleteExemption(String fullDomain)
            throws Exception
    {
        exemptionStore.deleteExemption(fullDomain);
    }

    /**
     * Return the latest modified timestamp detected for the exemption
     * store.  This method can be used to detect changes to the exemption store
     * prior to calling the {@link #load()} method.
     * 
     * @return the latest modified timestamp for the exemption store.
     */
    @Override
    public long getLastModified()
            throws Exception
    {
        return exemptionStore.getLastModified();
    }

    @Override
    public boolean isReadOnly()
            throws Exception
    {
        return exemptionStore.isReadOnly();
    }

    /**
     * Load and save act on the wrapped store, so changes made through this wrapper persist only
     * when the underlying store saves them.
     */
    @Override
    public void load()
            throws Exception
    {
        exemptionStore.load();
    }

    @Override
    public void save()
            throws Exception
    {
        exemptionStore.save();
    }

    
    private ICoreExemptionStore exemptionStore;
}

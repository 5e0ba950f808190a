/*
 * Saves and restores the learned oBIX tree across manager views. Saving records the current
 * component's client ORD, the learn roots and the discovery job. Restoring puts back the roots and
 * job only when the current component reports the same client ORD.
 */
package com.tridium.obix.driver.point.ui;

import com.tridium.obix.driver.point.BObixPointDiscoveryJob;

import javax.baja.driver.ui.point.PointState;
import javax.baja.naming.BOrd;
import javax.baja.sys.Action;
import javax.baja.sys.BComponent;
import javax.baja.sys.Slot;
import javax.baja.workbench.mgr.BAbstractManager;
import javax.baja.workbench.mgr.MgrLearn;

/**
 * ObixPointState persists/restores the last learned oBIX points.
 *
 */
public class ObixPointState
        extends PointState
{
    protected void saveForType(BAbstractManager manager)
    {
        super.saveForType(manager);

        ObixPointLearn learn = x(manager.getLearn());
        client  = client(manager.getCurrentValue().asComponent());
        roots = learn.getRoots();
        job = learn.obixJob;
    }

    protected void restoreForType(BAbstractManager manager)
    {
        super.restoreForType(manager);

        BOrd arg = client(manager.getCurrentValue().asComponent());
        // If no client ORD was saved, nothing is restored, because client is null when the
        // component had no getClient slot.
        if (client != null && client.equals(arg))
        {
            ObixPointLearn learn = x(manager.getLearn());
            learn.obixJob = job;
            learn.updateRoots(roots);
        }
    }

    private BOrd client(BComponent comp)
    {
        // The client ORD comes from invoking the component's getClient action, and a component
        // without that slot yields null.
        Slot slot = comp.getSlot("getClient");
        if (slot == null)
            return null;
        Action action = (Action)slot;
        return (BOrd)comp.invoke(action, null);
    }

    private ObixPointLearn x(MgrLearn learn)
    {
        return (ObixPointLearn)learn;
    }

    BOrd client;
    Object[] roots;
    BObixPointDiscoveryJob job;
}

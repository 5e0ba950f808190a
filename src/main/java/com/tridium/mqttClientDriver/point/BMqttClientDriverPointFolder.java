package com.tridium.mqttClientDriver.point;

import com.tridium.mqttClientDriver.BAbstractMqttDevice;
import com.tridium.mqttClientDriver.BAbstractMqttDriverDevice;
import com.tridium.mqttClientDriver.clients.INiagaraMqttClient;
import com.tridium.mqttClientDriver.proxyExt.BMqttClientAbstractProxyExt;
import com.tridium.ndriver.point.BNPointFolder;
import com.tridium.util.ComponentTreeCursor;

import javax.baja.agent.AgentList;
import javax.baja.control.BControlPoint;
import javax.baja.driver.BDevice;
import javax.baja.nre.annotations.NiagaraAction;
import javax.baja.nre.annotations.NiagaraActions;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.Action;
import javax.baja.sys.BComponent;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.IFuture;
import javax.baja.util.Invocation;

@NiagaraType
/**
 * BMqttClientDriverPointFolder is used for organizing points in Mqtt-Client-Device.
 * Used to be able to subscribe or unsubscribe to all children and children of children, etc.
 */
@NiagaraActions(
        {
                @NiagaraAction(
                        name = "subscribeAll",
                        flags = 16
                ),
                @NiagaraAction(
                        name = "unsubscribeAll",
                        flags = 16
                )
        }
)
public class BMqttClientDriverPointFolder
        extends BNPointFolder {

    // region Actions
    /**
     * Slot for the {@code subscribeAll} action.
     */
    public void subscribeAll() {
        invoke(subscribeAll, null, null);
    }

    // Both actions use flag 16 on the slot.
    public static final Action subscribeAll = newAction(16, null);


    /**
     * Slot for the {@code unsubscribeAll} action.
     */
    public void unsubscribeAll() {
        invoke(unsubscribeAll, null, null);
    }

    public static final Action unsubscribeAll = newAction(16, null);
    // endregion Actions

    public Type getType() {
        return TYPE;
    }

    public static final Type TYPE = Sys.loadType(BMqttClientDriverPointFolder.class);

    private INiagaraMqttClient nMqttClient;

    /**
     * {@inheritDoc}
     * {@code PointFolder} can be added to {@code BMqttClientDriverPointDeviceExt}
     * or to another {@code PointFolder}
     */
    @Override
    public boolean isParentLegal(BComponent parent) {
        // Folders may nest only under this driver's point device extension or another such folder.
        return parent instanceof BMqttClientDriverPointDeviceExt || parent instanceof BMqttClientDriverPointFolder;
    }

    /**
     * Overriding the post method to allow the actions to be invoked on the proper device.
     *
     * @param action   Action to be invoked.
     * @param argument Argument of the action.
     * @return Always null; the action runs asynchronously on the network worker.
     */
    @Override
    public IFuture post(Action action, BValue argument, Context cx) {
        // Actions are queued on the network worker of the owning device instead of running on the
        // caller's thread; the device is cast to BAbstractMqttDevice whenever it is not a
        // BAbstractMqttDriverDevice.
        BDevice device = getMqttClientDevice();
        if (device instanceof BAbstractMqttDriverDevice) {
            ((BAbstractMqttDriverDevice) device).getMqttClientDriverNetwork().getWorker().postAsync(new Invocation(this, action, argument, cx));
        } else {
            ((BAbstractMqttDevice) device).getMqttClientDriverNetwork().getWorker().postAsync(new Invocation(this, action, argument, cx));
        }

        // No future is returned, so callers cannot wait for the action's result.
        return null;
    }

    /**
     * {@inheritDoc}
     * Sets the {@code mqttClient} to the proxy extensions. Initializes each proxy extension.
     * Sets {@code mqttClient} to the {@link BMqttClientDriverPointFolder}, if there is one added.
     */
    @Override
    public void added(Property property, Context context) {
        BValue value = get(property);

        if (value instanceof BControlPoint) {
            // Unlike the device extension, here the client is set before initializePoint runs;
            // both end with the client assigned and flags cleared.
            BComponent[] children = ((BControlPoint) value).getChildComponents();
            for (BComponent child : children) {
                if (child instanceof BMqttClientAbstractProxyExt) {
                    BMqttClientAbstractProxyExt bMqttClientAbstractProxyExt = (BMqttClientAbstractProxyExt) child;
                    bMqttClientAbstractProxyExt.setMqttClient(nMqttClient);
                    bMqttClientAbstractProxyExt.initializePoint();
                }
            }
        } else if (value instanceof BMqttClientDriverPointFolder) {
            BMqttClientDriverPointFolder bMqttClientDriverPointFolder = (BMqttClientDriverPointFolder) value;
            // A nested folder stores the client and pushes it down to its own existing children.
            bMqttClientDriverPointFolder.setMqttClient(nMqttClient);
        }

        super.added(property, context);
    }

    public final BDevice getMqttClientDevice() {
        // The device is treated as one of the two MQTT device base classes; any other device type
        // fails the cast.
        if (getDevice() instanceof BAbstractMqttDriverDevice) {
            return (BAbstractMqttDriverDevice) getDevice();
        }
        return (BAbstractMqttDevice) getDevice();

    }

    public void setMqttClient(INiagaraMqttClient nMqttClient) {
        this.nMqttClient = nMqttClient;
        provideMqttClient(this, nMqttClient);
    }

    /**
     * Assigns {@code nMqttClient} to every folder and proxy extension below {@code root}.
     */
    static void provideMqttClient(BComponent root, INiagaraMqttClient nMqttClient) {
        // Walks the whole subtree once, so nested folders only store the client and do not walk
        // their own children again.
        ComponentTreeCursor c = new ComponentTreeCursor(root, null);
        while (c.next()) {
            BValue value = c.get();
            if (value instanceof BMqttClientDriverPointFolder) {
                ((BMqttClientDriverPointFolder) value).nMqttClient = nMqttClient;
            } else if (value instanceof BMqttClientAbstractProxyExt) {
                ((BMqttClientAbstractProxyExt) value).setMqttClient(nMqttClient);
            }
        }
    }

    /**
     * {@inheritDoc}
     * Removes the ndriver point manager from the agent list.
     */
    @Override
    public final AgentList getAgents(Context cx) {
        AgentList list = super.getAgents(cx);
        list.remove("ndriver:NPointManager");
        return list;
    }

    /**
     * Unsubscribes all points in this folder.
     */
    public void doUnsubscribeAll() {
        // Bulk unsubscription of this folder's subtree is delegated to the owning device.
        if (getMqttClientDevice() instanceof BAbstractMqttDriverDevice) {
            ((BAbstractMqttDriverDevice) getMqttClientDevice()).modifyBulkSubscription(this, false);
        } else {
            ((BAbstractMqttDevice) getMqttClientDevice()).modifyBulkSubscription(this, false);

        }
    }

    /**
     * Subscribes all points in this folder.
     */
    public void doSubscribeAll() {
        // Bulk subscription of this folder's subtree is delegated to the owning device.
        if (getMqttClientDevice() instanceof BAbstractMqttDriverDevice) {
            ((BAbstractMqttDriverDevice) getMqttClientDevice()).modifyBulkSubscription(this, true);
        } else {
            ((BAbstractMqttDevice) getMqttClientDevice()).modifyBulkSubscription(this, true);

        }
    }

}

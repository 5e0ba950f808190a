package com.tridium.mqttClientDriver.proxyExt;

import com.tridium.mqttClientDriver.BAbstractMqttDevice;
import com.tridium.mqttClientDriver.BAbstractMqttDriverDevice;
import com.tridium.mqttClientDriver.clients.INiagaraMqttClient;
import com.tridium.mqttClientDriver.point.BMqttClientDriverPointDeviceExt;
import com.tridium.mqttClientDriver.point.BMqttClientDriverPointFolder;
import com.tridium.mqttClientDriver.util.BMqttQualityOfService;

import javax.baja.control.BControlPoint;
import javax.baja.driver.BDevice;
import javax.baja.driver.point.BProxyExt;
import javax.baja.driver.point.BReadWriteMode;
import javax.baja.naming.BOrd;
import javax.baja.nre.annotations.NiagaraProperties;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.Action;
import javax.baja.sys.BComponent;
import javax.baja.sys.BDynamicEnum;
import javax.baja.sys.BEnumRange;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.LocalizableRuntimeException;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.IFuture;
import javax.baja.util.Invocation;
import javax.baja.util.Lexicon;

/**
 * The extension of the mqtt client device proxy represents a generic proxy point, that will be used by
 * the {@link BMqttClientDriverPointFolder} to organize proxies in the Nav tree.
 */
@NiagaraType

@NiagaraProperties(
        {
                @NiagaraProperty(
                        name = "topic",
                        type = "String",
                        defaultValue = "",
                        flags = 64
                ),
                @NiagaraProperty(
                        name = "qoS",
                        type = "BMqttQualityOfService",
                        defaultValue = "BMqttQualityOfService.FireAndForget"
                ),
                @NiagaraProperty(
                        name = "localPoint",
                        type = "BOrd",
                        defaultValue = "BOrd.NULL",
                        flags = 4
                ),
                @NiagaraProperty(
                        name = "localPointSlot",
                        type = "BDynamicEnum",
                        defaultValue = "BDynamicEnum.make(0, BEnumRange.make(new String[]{\"na\"}))",
                        flags = 4
                )
        }
)

public abstract class BMqttClientAbstractProxyExt
        extends BProxyExt {

    // String forms of boolean values shared by subclasses.
    public static final String BOOLEAN_TRUE = "true";
    public static final String BOOLEAN_FALSE = "false";

    // region Property "topic"

    /**
     * Slot for the {@code topic} property.
     *
     * @see #getTopic
     * @see #setTopic
     */
    public static final Property topic = newProperty(64, "", null);

    /**
     * Get the {@code topic} property.
     *
     * @see #topic
     */
    public String getTopic() {
        return getString(topic);
    }

    /**
     * Set the {@code topic} property.
     *
     * @see #topic
     */
    public void setTopic(String v) {
        setString(topic, v, null);
    }

    // endregion Property "topic"

    // region Property "qoS"

    /**
     * Slot for the {@code qoS} property.
     *
     * @see #getQoS
     * @see #setQoS
     */
    public static final Property qoS = newProperty(0, BMqttQualityOfService.FireAndForget, null);

    /**
     * Get the {@code qoS} property.
     *
     * @see #qoS
     */
    public BMqttQualityOfService getQoS() {
        return (BMqttQualityOfService) get(qoS);
    }

    /**
     * Set the {@code qoS} property.
     *
     * @see #qoS
     */
    public void setQoS(BMqttQualityOfService v) {
        set(qoS, v, null);
    }

    // endregion Property "qoS"

    // region Property "localPoint"

    /**
     * Slot for the {@code localPoint} property.
     *
     * @see #getLocalPoint
     * @see #setLocalPoint
     */
    public static final Property localPoint = newProperty(4, BOrd.NULL, null);

    /**
     * Get the {@code localPoint} property.
     *
     * @see #localPoint
     */
    public BOrd getLocalPoint() {
        return (BOrd) get(localPoint);
    }

    /**
     * Set the {@code localPoint} property.
     *
     * @see #localPoint
     */
    public void setLocalPoint(BOrd v) {
        set(localPoint, v, null);
    }

    // endregion Property "localPoint"

    // region Property "localPointSlot"

    /**
     * Slot for the {@code localPointSlot} property.
     *
     * @see #getLocalPointSlot
     * @see #setLocalPointSlot
     */
    public static final Property localPointSlot = newProperty(4, BDynamicEnum.make(0, BEnumRange.make(new String[]{"na"})), null);

    /**
     * Get the {@code localPointSlot} property.
     *
     * @see #localPointSlot
     */
    public BDynamicEnum getLocalPointSlot() {
        return (BDynamicEnum) get(localPointSlot);
    }

    /**
     * Set the {@code localPointSlot} property.
     *
     * @see #localPointSlot
     */
    public void setLocalPointSlot(BDynamicEnum v) {
        set(localPointSlot, v, null);
    }

    // endregion Property "localPointSlot"

    // region Type

    public Type getType() {
        return TYPE;
    }

    public static final Type TYPE = Sys.loadType(BMqttClientAbstractProxyExt.class);

    // endregion Type

    /**
     * MqttClient is used to interact with the mqtt broker.
     */
    protected INiagaraMqttClient nMqttClient;

    // Lexicon used to localize text for this driver.
    protected final Lexicon lex = Lexicon.make("abstractMqttDriver");

    /**
     * Sets the client this proxy uses to publish/subscribe.
     *
     * @param nMqttClient    Client that is stored in {@link BMqttClientAbstractProxyExt#nMqttClient}.
     */
    public void setMqttClient(INiagaraMqttClient nMqttClient) {
        this.nMqttClient = nMqttClient;
    }

    @Override
    public Type getDeviceExtType() {
        return BMqttClientDriverPointDeviceExt.TYPE;
    }

    @Override
    public BReadWriteMode getMode() {
        // Writable parent points are reported read-write, all others read-only.
        return getParentPoint().isWritablePoint() ? BReadWriteMode.readWrite : BReadWriteMode.readonly;
    }

    public final BDevice getMqttClientDevice() {
        if (getDevice() instanceof BAbstractMqttDriverDevice) {
            return (BAbstractMqttDriverDevice) getDevice();
        }
        return (BAbstractMqttDevice) getDevice();
    }

    // Empty by default; subclasses may override it to react to subscription.
    public void readSubscribed(Context cx) throws Exception {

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
        // Actions run asynchronously on the device network's worker; the device is cast to
        // BAbstractMqttDevice when it is not a BAbstractMqttDriverDevice.
        if (getMqttClientDevice() instanceof BAbstractMqttDriverDevice) {
            ((BAbstractMqttDriverDevice) getMqttClientDevice()).getMqttClientDriverNetwork().getWorker().postAsync(new Invocation(this, action, argument, cx));
        } else {
            ((BAbstractMqttDevice) getMqttClientDevice()).getMqttClientDriverNetwork().getWorker().postAsync(new Invocation(this, action, argument, cx));
        }

        // Always returns null, so no future is available to callers.
        return null;
    }

    public void readUnsubscribed(Context cx) throws Exception {

    }

    @Override
    public boolean write(Context c) throws Exception {
        // Writes are never handled here and always report false.
        return false;
    }

    // Called when the point is added under a device extension or folder.
    public void initializePoint() {
        // Clear all flags of the topic and qoS slots
        setFlags(topic, 0);
        // Clearing the flags removes the flag set at construction, e.g. 64 on topic, so both slots
        // lose their special treatment.
        setFlags(qoS, 0);
    }

    @Override
    public boolean isParentLegal(BComponent parent) {
        // Throws instead of returning false, so an illegal parent surfaces as a localized error
        // rather than a silent refusal.
        if (!(parent instanceof BControlPoint || parent instanceof BMqttClientDriverPointDeviceExt || parent instanceof BMqttClientDriverPointFolder || parent instanceof BAbstractMqttDevice || parent instanceof BAbstractMqttDriverDevice)) {
            throw new LocalizableRuntimeException("abstractMqttDriver", "illegalParentForPoint");
        }
        return super.isParentLegal(parent);
    }

    /*
       Links this proxy to its local point. Called when the proxy is started and
       whenever localPoint or localPointSlot changes.
    */
    protected abstract boolean addLink();

    @Override
    public void started()
            throws Exception {
        super.started();
        // Links are created only after the superclass has started the component.
        addLink();
    }

    @Override
    public void changed(Property property, Context context) {
        super.changed(property, context);
        // Relinks only while running, since started() makes the link when the proxy starts;
        // changes before that are picked up then.
        if (isRunning() && (property == localPoint || property == localPointSlot)) {
            addLink();
        }
    }
}

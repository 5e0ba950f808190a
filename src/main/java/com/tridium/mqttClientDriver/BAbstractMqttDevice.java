/*
 * Represents one MQTT broker connection as a Niagara device: its slots hold connection and
 * last-will settings, and its four asynchronous actions are queued on the network's worker through
 * post. Connecting and disconnecting go through an authenticator child, whose connect call returns
 * the client kept in nMqttClient; that client is shared with the points extension and used for
 * every subscribe and unsubscribe. Subscription changes walk the subscriber points beneath a
 * component, send topics in batches of 500, and flush whatever is left at the end. The lifecycle
 * order is started, which counts the device against the network limit, then atSteadyState, which
 * connects, then stopped, which disconnects if connected and releases the count.
 */
package com.tridium.mqttClientDriver;

import com.tridium.mqttClientDriver.clients.INiagaraMqttClient;
import com.tridium.mqttClientDriver.clients.MqttClientValidations;
import com.tridium.mqttClientDriver.point.BMqttClientDriverPointDeviceExt;
import com.tridium.mqttClientDriver.proxyExt.subscribers.BMqttClientAbstractSubscriberPoint;
import com.tridium.mqttClientDriver.util.BMqttQualityOfService;
import com.tridium.mqttClientDriver.util.MqttActions;
import com.tridium.mqttClientDriver.util.MqttSubscriberTopics;
import com.tridium.ndriver.BNDevice;
import com.tridium.util.ComponentTreeCursor;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.logging.Logger;

import javax.baja.driver.util.BPollFrequency;
import javax.baja.mqttClientDriver.authenticator.BAbstractMqttAuthenticator;
import javax.baja.nav.BINavNode;
import javax.baja.nre.annotations.Facet;
import javax.baja.nre.annotations.NiagaraAction;
import javax.baja.nre.annotations.NiagaraActions;
import javax.baja.nre.annotations.NiagaraProperties;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.Action;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BString;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Flags;
import javax.baja.sys.LocalizableRuntimeException;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.IFuture;
import javax.baja.util.Invocation;
import javax.baja.util.Lexicon;

/**
 * The slots declared in these annotations are the same ones defined by the Property and Action
 * fields below, with matching names, types, defaults and facets, so a change to one must be made
 * in the other.
 */
@NiagaraProperties(
        {
                @NiagaraProperty(name = "pollFrequency", type = "BPollFrequency", defaultValue = "BPollFrequency.normal"),
                @NiagaraProperty(name = "messageForLWT", type = "String", defaultValue = "",
                        facets = @Facet(name = "BFacets.MULTI_LINE", value = "BBoolean.TRUE")),
                @NiagaraProperty(name = "cleanSession", type = "boolean", defaultValue = "false"),
                @NiagaraProperty(name = "enableLWT", type = "boolean", defaultValue = "false"),
                @NiagaraProperty(name = "topicForLWT", type = "String", defaultValue = ""),
                @NiagaraProperty(name = "qosForLWT", type = "BMqttQualityOfService", defaultValue = "BMqttQualityOfService.FireAndForget"),
                @NiagaraProperty(name = "retainedForLWT", type = "boolean", defaultValue = "true"),
                @NiagaraProperty(name = "keepAlive", type = "int", defaultValue = "60"),
                @NiagaraProperty(name = "connectionTimeout", type = "int", defaultValue = "300"),
                @NiagaraProperty(name = "statusMessage", type = "String", defaultValue = "Disconnected"),
                @NiagaraProperty(name = "points", type = "BMqttClientDriverPointDeviceExt", defaultValue = "new BMqttClientDriverPointDeviceExt()"),
                @NiagaraProperty(
                        name = "sendEnumAs",
                        type = "boolean",
                        defaultValue = "true",
                        facets = {@Facet(name = "BFacets.TRUE_TEXT", value = "BString.make(\"TAG\")"), @Facet(name = "BFacets.FALSE_TEXT", value = "BString.make(\"ORDINAL\")")}
                )
        }
)
@NiagaraActions(
        {
                // All four actions carry Flags.ASYNC, so invoking them goes through the post
                // override below and runs later on the network worker thread, not on the caller's
                // thread.
                @NiagaraAction(name = "connect", flags = Flags.ASYNC),
                @NiagaraAction(name = "disconnect", flags = Flags.ASYNC),
                @NiagaraAction(name = "subscribeAll", flags = Flags.ASYNC),
                @NiagaraAction(name = "unsubscribeAll", flags = Flags.ASYNC)

        }
)
@NiagaraType
public class BAbstractMqttDevice extends BNDevice implements IBaseMqttDevice {


    public BAbstractMqttDevice() {
    }


    public static final Property pollFrequency = newProperty(0, BPollFrequency.normal, null);

    public BPollFrequency getPollFrequency() {
        return (BPollFrequency) get(pollFrequency);
    }

    public void setPollFrequency(BPollFrequency v) {
        set(pollFrequency, v, null);
    }

    // The multiLine facet lets editors show the last-will message as multi-line text.
    public static final Property messageForLWT = newProperty(0, "", BFacets.make("multiLine", BBoolean.TRUE));

    public String getMessageForLWT() {
        return getString(messageForLWT);
    }

    public void setMessageForLWT(String v) {
        setString(messageForLWT, v, null);
    }

    // The read-only state of this slot and of the other connection settings is set by
    // enableAndDisableFields.
    public static final Property cleanSession = newProperty(0, false, null);

    public boolean getCleanSession() {
        return getBoolean(cleanSession);
    }

    public void setCleanSession(boolean v) {
        setBoolean(cleanSession, v, null);
    }

    public static final Property enableLWT = newProperty(0, false, null);

    public boolean getEnableLWT() {
        return getBoolean(enableLWT);
    }

    public void setEnableLWT(boolean v) {
        setBoolean(enableLWT, v, null);
    }

    public static final Property topicForLWT = newProperty(0, "", null);

    public String getTopicForLWT() {
        return getString(topicForLWT);
    }

    public void setTopicForLWT(String v) {
        setString(topicForLWT, v, null);
    }

    public static final Property qosForLWT = newProperty(0, BMqttQualityOfService.FireAndForget, null);

    public BMqttQualityOfService getQosForLWT() {
        return (BMqttQualityOfService) get(qosForLWT);
    }

    public void setQosForLWT(BMqttQualityOfService v) {
        set(qosForLWT, v, null);
    }

    public static final Property retainedForLWT = newProperty(0, true, null);

    public boolean getRetainedForLWT() {
        return getBoolean(retainedForLWT);
    }

    public void setRetainedForLWT(boolean v) {
        setBoolean(retainedForLWT, v, null);
    }

    public static final Property keepAlive = newProperty(0, 60, null);

    public int getKeepAlive() {
        return getInt(keepAlive);
    }

    public void setKeepAlive(int v) {
        setInt(keepAlive, v, null);
    }

    public static final Property connectionTimeout = newProperty(0, 300, null);

    public int getConnectionTimeout() {
        return getInt(connectionTimeout);
    }

    public void setConnectionTimeout(int v) {
        setInt(connectionTimeout, v, null);
    }

    // Holds lexicon text or an exception message written by doConnect, disconnectClient and
    // doPing, so it shows the outcome of the latest of those calls.
    public static final Property statusMessage = newProperty(0, "Disconnected", null);

    public String getStatusMessage() {
        return getString(statusMessage);
    }

    public void setStatusMessage(String v) {
        setString(statusMessage, v, null);
    }

    // The extension held here receives the connected client through addMqttClientToChildren after
    // each successful connect.
    public static final Property points = newProperty(0, new BMqttClientDriverPointDeviceExt(), null);

    public BMqttClientDriverPointDeviceExt getPoints() {
        return (BMqttClientDriverPointDeviceExt) get(points);
    }

    public void setPoints(BMqttClientDriverPointDeviceExt v) {
        set(points, v, null);
    }

    // The facets give the editor the labels TAG for true and ORDINAL for false, in place of a
    // plain true/false display.
    public static final Property sendEnumAs = newProperty(0, true,
            BFacets.make(BFacets.make("trueText", BString.make("TAG")), BFacets.make("falseText", BString.make("ORDINAL"))));

    public boolean getSendEnumAs() {
        return getBoolean(sendEnumAs);
    }

    public void setSendEnumAs(boolean v) {
        setBoolean(sendEnumAs, v, null);
    }

    public static final Action connect = newAction(Flags.ASYNC, null);

    // Because the action is ASYNC, this call returns before doConnect runs on the network worker.
    public void connect() {
        invoke(connect, null, null);
    }

    public static final Action disconnect = newAction(Flags.ASYNC, null);

    public void disconnect() {
        invoke(disconnect, null, null);
    }

    public static final Action subscribeAll = newAction(Flags.ASYNC, null);

    public void subscribeAll() {
        invoke(subscribeAll, null, null);
    }

    public static final Action unsubscribeAll = newAction(Flags.ASYNC, null);

    public void unsubscribeAll() {
        invoke(unsubscribeAll, null, null);
    }

    //type

    @Override
    public Type getType() {
        return TYPE;
    }

    public static final Type TYPE = Sys.loadType(BAbstractMqttDevice.class);

    //-end: property

    private BAbstractMqttAuthenticator authenticator;


    /**
        This returns the Authenticator.
        @param   throwError boolean to throw error or not
        @returns the instance of BAbstractMqttAuthenticator object.
        It throws LocalisableRuntime error depending on throwError.
    */
    public BAbstractMqttAuthenticator getAuthenticator(boolean throwError) {
        // The first successful lookup is cached. removed() clears the cache and added() fills it,
        // so later calls skip the slot lookup.
        if (authenticator != null) return authenticator;
        // The lookup is by the fixed slot name "authenticator". Any other slot name is not found
        // here, although added() still caches an authenticator added under a different name.
        BValue authenticator = get("authenticator");
        if (authenticator != null && authenticator instanceof BAbstractMqttAuthenticator) {
            return this.authenticator = (BAbstractMqttAuthenticator) authenticator;
        }
        // With throwError false, callers such as changed() get null and must handle that
        // themselves.
        if (throwError) throw new LocalizableRuntimeException("abstractMqttDriver", lex.getText("authenticatorRequire"));
        return null;
    }

    /**
     * This function connects to the MQTT Broker.
     */

    public void doConnect() {
        try {
            // If there is no authenticator, this throws a LocalizableRuntimeException, and the
            // catch below shows its own message as the status.
            BAbstractMqttAuthenticator authenticator = getAuthenticator(true);
            // Clears a DISCONNECT left by a disconnect that found the client already down.
            authenticator.setCurrentMqttAction(MqttActions.NONE);
            // The client is stored before the subscription and child steps because both of them
            // read nMqttClient.
            nMqttClient = authenticator.connect(this);
            getMqttClientDriverNetwork().addUniqueClientId(authenticator.getClientID());
            // In non-bulk mode with subscribe true, only points whose topic flag is already 1 are
            // subscribed, so reconnecting restores the points that were subscribed before.
            modifySubscriptionOfAll(this, true, false);
            // The points extension gets the client only after subscriptions are sent. If connect
            // or subscribe throws, the extension keeps whatever client it had before.
            addMqttClientToChildren();
            String message = lex.get("connected");
            // The authenticator's own field-toggling method is called with 1 here and with 0 in
            // disconnectClient.
            authenticator.enableAndDisableFields(1);
            setStatusMessage(message);
            pingOk();
        } catch (Exception e) {
            // Any failure in the sequence is logged and reported through the status message and
            // ping state, and later steps are skipped.
            logger.warning(e.getMessage());
            // Localized exceptions already carry readable text; any other exception is replaced by
            // the generic couldNotConnect text.
            String message = e instanceof LocalizableRuntimeException ? e.getMessage() : lex.get("couldNotConnect");
            setStatusMessage(message);
            pingFail(message);
        }
    }

    /**
     * This function disconnects from the MQTT Broker if the device and the network are enabled.
     */

    public void doDisconnect() {
        // A disabled device or network leaves the client as it is; call disconnectClient directly
        // to skip this check.
        if (getEnabled() && getMqttClientDriverNetwork().getEnabled()) {
            disconnectClient();
        }

    }

    /**
     * This function disconnects from the MQTT Broker.
     * It then updates the device status as down.
     */

    public void disconnectClient() {

        // This throws if no authenticator is found. When called from removed(), the cached field
        // still holds the removed authenticator, so the lookup succeeds.
        BAbstractMqttAuthenticator authenticator = getAuthenticator(true);
        // The DISCONNECT marker is reset to NONE in the finally block. On the early return it stays,
        // so a reconnect loop after a lost connection stops; the next connect clears it.
        authenticator.setCurrentMqttAction(MqttActions.DISCONNECT);

        // The client id is removed from the network's list and the fields are toggled before
        // validation, so both happen even when validation ends the method early.
        getMqttClientDriverNetwork().removeClientIdFromList(authenticator.getClientID());

        authenticator.enableAndDisableFields(0);
        // When validation fails, the status message and ping state are left unchanged.
        if (!(MqttClientValidations.getMqttClientValidationsInstance().validateDisconnectParams(this, nMqttClient))) {
            return;
        }
        try {
            // Topics are unsubscribed before the client disconnects, while the client can still
            // send the requests.
            modifySubscriptionOfAll(this, false, false);
            nMqttClient.disconnect();
            String message = lex.get("disconnected");
            setStatusMessage(message);
            // pingFail is called even after a clean disconnect, so the device is shown as down
            // with the disconnected text.
            pingFail(message);
        } catch (Exception e) {
            String message = e instanceof LocalizableRuntimeException ? e.getMessage() : lex.get("couldNotDisconnect");
            setStatusMessage(message);
            pingFail(message);
        } finally {
            // This runs on success and on failure, but not on the early return above, which the
            // existing note on the marker relies on.
            authenticator.setCurrentMqttAction(MqttActions.NONE);
        }
    }

    /**
     * This function subscribe for all the Subscriber Points under the Device
     */
    @Override
    public void doSubscribeAll() {
        modifyBulkSubscription(this, true);
    }

    /**
     * This function unsubscribe for all the Subscriber Points under the Device
     */
    @Override
    public void doUnsubscribeAll() {
        modifyBulkSubscription(this, false);
    }

    public void modifyBulkSubscription(BComponent comp, boolean subscribe) {
        // Without a connected client, the action does nothing and leaves only a fine-level log
        // entry.
        if (!isClientConnectedToBroker()) {
            logger.fine(lex.get("clientNotConnected"));
            return;
        }
        try {
            // In bulk mode, subscribe picks points not yet flagged as subscribed, so topics that
            // are already subscribed are not requested again.
            modifySubscriptionOfAll(comp, subscribe, true);
        } catch (Exception e) {
            // Only a failure of the final flush reaches this catch. Batches of 500 already sent
            // stay in effect, and failures of earlier batches are logged inside the helpers.
            logger.fine(e.getLocalizedMessage());
        }
    }

    public IFuture post(Action action, BValue argument, Context cx) {
        // Each async action becomes an Invocation on the network worker, so actions on this device
        // run in the order they were queued there. Returning null means callers get no future to
        // wait on.
        getMqttClientDriverNetwork().getWorker().postAsync(new Invocation(this, action, argument, cx));
        return null;
    }

    /**
     * This call back changes all the attributes of lastWill.
     *
     * @param p    Property
     * @param cx   Context
     */
    @Override
    public void changed(Property p, Context cx) {
        super.changed(p, cx);
        // The enabled check runs only while the component is running, so loading a station does
        // not trigger connects here; atSteadyState covers that.
        if (p == enabled && isRunning()) {
            // Enabling connects through the queued async action, while disabling calls
            // disconnectClient at once, on the thread that made the change.
            if (getEnabled() && !isClientConnectedToBroker() && getMqttClientDriverNetwork().getEnabled()) connect();
            else if (!getEnabled() && isClientConnectedToBroker()) disconnectClient();
        }
        // Before an authenticator child exists this is null, and the last-will flag handling below
        // is skipped.
        BAbstractMqttAuthenticator authenticator = getAuthenticator(false);
        if (authenticator != null) {
            authenticator.changed(p, cx);
        /*Setting topic,qos,retained and message properties to readOnly while enableLWT is false*/
            if (getBoolean(enableLWT)) {
                // Flags of 0 make the four last-will detail slots editable again.
                setFlags(topicForLWT, 0);
                setFlags(qosForLWT, 0);
                setFlags(retainedForLWT, 0);
                setFlags(messageForLWT, 0);
            } else {
                setFlags(topicForLWT, Flags.READONLY);
                setFlags(qosForLWT, Flags.READONLY);
                setFlags(retainedForLWT, Flags.READONLY);
                setFlags(messageForLWT, Flags.READONLY);

                setTopicForLWT(getTopicForLWT());
                // With last will off, QoS and message go back to their defaults; the retained
                // setting keeps its value.
                setQosForLWT(BMqttQualityOfService.FireAndForget);
                setMessageForLWT("");
            }
        }
    }

    @Override
    public void removed(Property p, BValue existing, Context context) {
        super.removed(p, existing, context);
        // The check uses the type of the removed value, so it works under any slot name. Clearing
        // the cache after disconnectClient lets that call still reach the authenticator being
        // removed.
        if (p.getType().is(BAbstractMqttAuthenticator.TYPE)) {
            disconnectClient();
            authenticator = null;
        }
    }

    @Override
    public void added(Property p, Context context) {
        super.added(p, context);
        if (p.getType().is(BAbstractMqttAuthenticator.TYPE)) {
            // The cache takes any authenticator-typed child as soon as it is added, whatever its
            // slot name.
            this.authenticator = (BAbstractMqttAuthenticator) get(p);

        }

    }

    // Cleared at the start of each subscription walk and used to check topics before they are
    // added to a batch.
    private MqttSubscriberTopics subscriberMaps = new MqttSubscriberTopics();

    /**
     * Subscribes or unsubscribes the subscriber points under the given component.
     */
    private void modifySubscriptionOfAll(BComponent comp, boolean subscribe, boolean isBulkAction) throws Exception {
        subscriberMaps.clearSubscriberMap();

        ArrayList<String> topics = new ArrayList<String>();
        // The QoS list is only created when subscribing. The unsubscribe path never reads it, so
        // it stays null there.
        ArrayList<Integer> qosList = null;
        if (subscribe) qosList = new ArrayList<Integer>();
        // The cursor visits every BMqttClientAbstractSubscriberPoint in the tree under comp,
        // including points nested in folders.
        ComponentTreeCursor cursor = new ComponentTreeCursor(comp, BMqttClientAbstractSubscriberPoint.TYPE, null);
        while (cursor.next(BMqttClientAbstractSubscriberPoint.class)) {
            BMqttClientAbstractSubscriberPoint subscriberChild = (BMqttClientAbstractSubscriberPoint) cursor.get();
            // A topic flag value of 1 is what this code treats as already subscribed.
            boolean pointSubscribed = (subscriberChild.getFlagsOfTopic() == 1);
            // Example: a bulk subscribeAll selects a point with flag 0 and skips a point with flag
            // 1, while the connect-time call (isBulkAction false) selects the point with flag 1.
            if (subscribe && (isBulkAction ? !pointSubscribed : pointSubscribed)) {
                subscribeTopics(topics, qosList, subscriberChild);
            } else if (!subscribe && (isBulkAction ? pointSubscribed : !pointSubscribed))
                unsubscribeTopics(topics, subscriberChild);
        }
        // Example: 1203 selected topics go out as two batches of 500 during the walk, and 203
        // here. Exceptions raised here propagate to the caller, unlike the batch sends.
        modifyTopicsIfNotAdded(subscribe, topics, qosList);
    }

    private void subscribeTopics(ArrayList<String> topics, ArrayList<Integer> qosList, BMqttClientAbstractSubscriberPoint subscriberChild) {
        String topic = subscriberChild.getTopic();
        // Invalid topics are logged and skipped, and the point's flags are not set.
        if (!subscriberMaps.isValidTopic(topic)) {
            logger.fine(topic + lex.get("invalidTopic"));
            return;
        }
        subscriberChild.addToBulkSubscribedLists(topics, qosList);
        subscriberChild.setFlagsForTopicAndQos();
        // After a flush both lists are cleared, so they stay index-aligned and the final flush
        // sends only the unsent remainder.
        if (topics.size() >= numberToBulkSubscribe) {
            checkAndBulkSubscribe(topics, qosList);
            topics.clear();
            qosList.clear();
        }
    }

    private void modifyTopicsIfNotAdded(boolean subscribe, ArrayList<String> topics, ArrayList<Integer> qosList) throws Exception {
        if (topics.size() > 0) {
            String[] topicsArray = topics.toArray(new String[topics.size()]);
            if (subscribe) {
                int[] qosIntList = new int[qosList.size()];
                // The Integer list is unboxed element by element into the int[] form the client's
                // subscribe takes.
                for (int i = 0; i < qosList.size(); i++) qosIntList[i] = qosList.get(i);
                nMqttClient.subscribe(topicsArray, qosIntList);
            } else nMqttClient.unsubscribe(topicsArray);
        }
    }

    private void unsubscribeTopics(ArrayList<String> topics, BMqttClientAbstractSubscriberPoint subscriberChild) {
        subscriberChild.addToBulkUnsubscribedList(topics);
        subscriberChild.unsetFlagsForTopicAndQos();
        // Flushes when 500 topics have gathered.
        if (topics.size() >= numberToBulkSubscribe) {
            // A failed batch is logged at fine level and dropped; the points' flags were already
            // unset and the list is still cleared.
            try {
                nMqttClient.unsubscribe(topics.toArray(new String[topics.size()]));
            } catch (Exception e) {
                logger.fine(e.getMessage());
            }
            topics.clear();
        }
    }

    /**
     * Bulk subscribes the collected topics if there are any.
     */

    private void checkAndBulkSubscribe(ArrayList<String> topics, ArrayList<Integer> qosList) {
        // With no topics, nothing is sent, so the client is never asked to subscribe an empty set.
        if (topics.size() == 0) return;
        int[] qosIntList = new int[qosList.size()];
        for (int j = 0; j < qosList.size(); j++) qosIntList[j] = qosList.get(j);
        try {
            // On failure, the points in this batch keep the flags set at subscribeTopics even
            // though the broker request failed.
            nMqttClient.subscribe(topics.toArray(new String[topics.size()]), qosIntList);
        } catch (Exception e) {
            logger.fine(e.getMessage());
        }
    }

    /**
     * Overrides the super class method to determine what type of network components
     * devices can be added to.
     */
    @Override
    public Type getNetworkType() {
        return BAbstractMqttDriverNetwork.TYPE;
    }

    /**
     * Ping
     * Pings the MQTT broker and sets the statusMessage property if the device is connected or disconnected
     *
     * @throws Exception
     */
    @Override
    public void doPing() throws Exception {
        // The result depends only on the client's current connection state; no message is sent to
        // the broker.
        String message = "";
        if (isClientConnectedToBroker()) {
            message = lex.get("pingMessageOk");
            pingOk();
        } else {
            message = lex.get("pingMessageFail");
            pingFail(message);

        }
        setStatusMessage(message);
    }

    @Override
    public void checkAdd(String name, BValue value, int flags, BFacets facets, Context cx) {
        // Only delegates, so adding children follows the superclass rules unchanged.
        super.checkAdd(name, value, flags, facets, cx);
    }

    public Iterator<BINavNode> iterateNavDescendants() {
        return null;
    }

    // Shares the network's lexicon, so device and network messages come from the same text keys.
    public static final Lexicon lex = BAbstractMqttDriverNetwork.lex;
    // Stays null until the first doConnect. Every use goes through isClientConnectedToBroker or
    // validation, except the subscription helpers, which run only after a connect or connection
    // check.
    private INiagaraMqttClient nMqttClient;

    public final BAbstractMqttDriverNetwork getMqttClientDriverNetwork() {
        // A device faulted for exceeding the device limit throws here. This blocks connect,
        // disconnect and client-id bookkeeping for that device; doConnect catches it and reports
        // the cause as its status.
        if (getStatus().isFault() && lex.get("exceededDeviceLimit").equals(getFaultCause())) {
            throw new IllegalStateException(getFaultCause());
        } else {
            return (BAbstractMqttDriverNetwork) getNetwork();
        }
    }

    /**
     * This method checks the connection status with the Broker
     *
     * @returns true if connected with the Broker
     */
    public boolean isClientConnectedToBroker() {
        // A device that has never connected reports false here rather than failing on the null
        // client.
        return (nMqttClient == null) ? false : nMqttClient.isConnected();
    }


    /**
     * This method sets the MQTT client on the points extension.
     */
    private void addMqttClientToChildren() {
        getPoints().setMqttClient(nMqttClient);
    }


    private static final Logger logger = Logger.getLogger("abstractMqttDriver.device");
    // Batch size for subscribe and unsubscribe requests, used by both helpers with a >= check.
    private int numberToBulkSubscribe = 500;

    /**
     * Parent legal types are the MQTTDriverNetwork and MQTTDeviceFolder
     */
    @Override
    public boolean isParentLegal(BComponent parent) {
        // Only a driver network or a device folder can hold this device.
        return parent instanceof BAbstractMqttDriverNetwork || parent instanceof BAbstractMqttDriverDeviceFolder;
    }

    /**
     * This call back increments the device count and puts the device in fault if the device limit is exceeded.
     */
    @Override
    public void started() throws Exception {
        super.started();
        // A non-null result is the message explaining that the limit was exceeded; null means the
        // device fits within the limit.
        String deviceLimit = BAbstractMqttDriverNetwork.incrementDeviceCount();
        if (deviceLimit != null) {
            if ((deviceLimit) != null) {
                logger.severe(deviceLimit);
                // configFatal faults the device, so atSteadyState skips connecting and
                // getMqttClientDriverNetwork throws for it.
                configFatal(deviceLimit);
                return;

            }
        }

    }

    /**
     * it executes if the property is Enabled and Healthy.
     * then it established the connections with the MQTT broker.
     *
     * @throws Exception
     */
    @Override
    public void atSteadyState() throws Exception {
        super.atSteadyState();
        // Disabled or faulted devices, including those over the device limit, never connect
        // automatically.
        if (!(isDisabled() || isFault())) doConnect();
    }

    @Override
    public void stopped() throws Exception {
        // The count is decremented whether or not a connection existed, which pairs with the
        // increment in started, even for devices over the limit.
        if (isClientConnectedToBroker()) doDisconnect();
        BAbstractMqttDriverNetwork.decrementDeviceCount();
        super.stopped();
    }

    // The given flag value goes to cleanSession, enableLWT, keepAlive and connectionTimeout. The
    // four last-will detail slots get 0 only when last will is enabled and the client is not
    // connected, and 1 otherwise. Example: enableLWT true while disconnected gives them 0; once
    // connected they get 1.
    public void enableAndDisableFields(int flag) {
        setFlags(cleanSession, flag);
        setFlags(enableLWT, flag);
        int lwtFlag = 1;
        if (getEnableLWT() && !isClientConnectedToBroker()) lwtFlag = 0;
        setFlags(topicForLWT, lwtFlag);
        setFlags(qosForLWT, lwtFlag);
        setFlags(retainedForLWT, lwtFlag);
        setFlags(messageForLWT, lwtFlag);
        setFlags(keepAlive, flag);
        setFlags(connectionTimeout, flag);

    }
}

/*
 * Runs one MQTT client connection from a driver device to a broker and keeps the subscriber points
 * below the device subscribed on it. started assigns a client ID when none is set and registers
 * with the network's device count; atSteadyState and doPing call doConnect, and stopped
 * disconnects and gives the count back. doConnect builds the client through MqttClientFactory,
 * connects, records the client ID on the network, restores point subscriptions and passes the
 * client to the points extension. Subscription changes walk the component tree for subscriber
 * points and send their topics to the client in batches of 500. Actions are queued on the
 * network's worker thread, and the client, the current MqttActions value and the topic cache are
 * the state that these steps share.
 */
package com.tridium.mqttClientDriver;

import com.tridium.mqttClientDriver.clients.INiagaraMqttClient;
import com.tridium.mqttClientDriver.clients.MqttClientValidationsDriverDevice;
import com.tridium.mqttClientDriver.clients.paho.MqttClientPaho;
import com.tridium.mqttClientDriver.point.BMqttClientDriverPointDeviceExt;
import com.tridium.mqttClientDriver.proxyExt.subscribers.BMqttClientAbstractSubscriberPoint;
import com.tridium.mqttClientDriver.util.BMqttConnectionType;
import com.tridium.mqttClientDriver.util.BMqttQualityOfService;
import com.tridium.mqttClientDriver.util.MqttActions;
import com.tridium.mqttClientDriver.util.MqttClientFactory;
import com.tridium.mqttClientDriver.util.MqttSubscriberTopics;
import com.tridium.mqttClientDriver.util.SupportedClientEnum;
import com.tridium.ndriver.BNDevice;
import com.tridium.ndriver.util.SfUtil;
import com.tridium.util.ComponentTreeCursor;

import java.util.ArrayList;
import java.util.logging.Logger;

import javax.baja.driver.util.BPollFrequency;
import javax.baja.nre.annotations.Facet;
import javax.baja.nre.annotations.NiagaraAction;
import javax.baja.nre.annotations.NiagaraActions;
import javax.baja.nre.annotations.NiagaraProperties;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.security.BPassword;
import javax.baja.security.BUsernameAndPassword;
import javax.baja.security.crypto.BSslTlsEnum;
import javax.baja.status.BStatus;
import javax.baja.sys.Action;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BString;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.LocalizableRuntimeException;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.IFuture;
import javax.baja.util.Invocation;
import javax.baja.util.Lexicon;

@NiagaraType
@NiagaraProperties({
        @NiagaraProperty(name = "pollFrequency", type = "BPollFrequency", defaultValue = "BPollFrequency.normal"),
        @NiagaraProperty(name = "points", type = "BMqttClientDriverPointDeviceExt", defaultValue = "new BMqttClientDriverPointDeviceExt()"),
        @NiagaraProperty(name = "messageForLWT", type = "String", defaultValue = "", facets = @Facet(name = "BFacets.MULTI_LINE", value = "BBoolean.TRUE")),
        @NiagaraProperty(name = "cleanSession", type = "boolean", defaultValue = "false"),
        @NiagaraProperty(name = "enableLWT", type = "boolean", defaultValue = "false"),
        @NiagaraProperty(name = "topicForLWT", type = "String", defaultValue = ""),
        @NiagaraProperty(name = "qosForLWT", type = "BMqttQualityOfService", defaultValue = "BMqttQualityOfService.FireAndForget"),
        @NiagaraProperty(name = "retainedForLWT", type = "boolean", defaultValue = "true"),
        @NiagaraProperty(name = "keepAlive", type = "int", defaultValue = "60"),
        @NiagaraProperty(name = "connectionTimeout", type = "int", defaultValue = "300"),
        @NiagaraProperty(name = "brokerIpAddress", type = "String", defaultValue = ""),
        @NiagaraProperty(name = "brokerPort", type = "int", defaultValue = "1883", facets = {@Facet(name = "BFacets.MIN", value = "0"), @Facet(name = "BFacets.MAX", value = "100000")}),
        @NiagaraProperty(name = "clientID", type = "String", defaultValue = "", flags = 64),
        @NiagaraProperty(name = "statusMessage", type = "String", defaultValue = "Disconnected"),
        @NiagaraProperty(name = "connectionType", type = "BMqttConnectionType", defaultValue = "BMqttConnectionType.UserLoginOverSSL"),
        @NiagaraProperty(name = "sslVersion", type = "BSslTlsEnum", defaultValue = "BSslTlsEnum.tlsv1", flags = 64),
        @NiagaraProperty(name = "usernameAndPassword", type = "BUsernameAndPassword", flags = 64, defaultValue = "new BUsernameAndPassword()"),
        @NiagaraProperty(name = "sendEnumAs", type = "boolean", defaultValue = "true", facets = {@Facet(name = "BFacets.TRUE_TEXT", value = "BString.make(\"TAG\")"), @Facet(name = "BFacets.FALSE_TEXT", value = "BString.make(\"ORDINAL\")")})

})
@NiagaraActions({
        @NiagaraAction(name = "connect", flags = 16),
        @NiagaraAction(name = "disconnect", flags = 16),
        @NiagaraAction(name = "subscribeAll", flags = 16),
        @NiagaraAction(name = "unsubscribeAll", flags = 16)

})
public class BAbstractMqttDriverDevice extends BNDevice implements IBaseMqttDevice {

    public static final Property status = newProperty(75, BStatus.ok, SfUtil.incl("ed.ro"));

    public static final Property pollFrequency = newProperty(0, BPollFrequency.normal, null);

    public BPollFrequency getPollFrequency() {
        return (BPollFrequency) get(pollFrequency);
    }

    public void setPollFrequency(BPollFrequency v) {
        set(pollFrequency, v, null);
    }

    public static final Property points = newProperty(0, new BMqttClientDriverPointDeviceExt(), null);

    public BMqttClientDriverPointDeviceExt getPoints() {
        return (BMqttClientDriverPointDeviceExt) get(points);
    }

    public void setPoints(BMqttClientDriverPointDeviceExt v) {
        set(points, v, null);
    }

    // Edited as multi-line text. It is cleared whenever a property change arrives while enableLWT
    // is false.
    public static final Property messageForLWT = newProperty(0, "", BFacets.make("multiLine", BBoolean.TRUE));

    public String getMessageForLWT() {
        return getString(messageForLWT);
    }

    public void setMessageForLWT(String v) {
        setString(messageForLWT, v, null);
    }

    // Flagged with the other connection settings by enableAndDisableFields, so it changes state
    // together with them on connect and disconnect.
    public static final Property cleanSession = newProperty(0, false, null);

    public boolean getCleanSession() {
        return getBoolean(cleanSession);
    }

    public void setCleanSession(boolean v) {
        setBoolean(cleanSession, v, null);
    }

    // Controls whether changed() opens the topic, QoS, retained and message slots for editing.
    // Setting it to false also resets the topic, QoS and message.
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

    // Uses the same connection-slot flag value as the broker address and port in
    // enableAndDisableFields.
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

    public static final Property brokerIpAddress = newProperty(0, "", null);

    public String getBrokerIpAddress() {
        return getString(brokerIpAddress);
    }

    public void setBrokerIpAddress(String v) {
        setString(brokerIpAddress, v, null);
    }

    // The facets limit the editor to ports 1 through 65535. The default of 1883 is used until it
    // is edited.
    public static final Property brokerPort = newProperty(0, 1883,
            BFacets.make(BFacets.make("min", 1), BFacets.make("max", 65535)));

    public int getBrokerPort() {
        return getInt(brokerPort);
    }

    public void setBrokerPort(int v) {
        setInt(brokerPort, v, null);
    }

    // Left empty by default. started() fills it with a generated ID before the device is counted,
    // and the network's unique-ID list holds it while the device is connected.
    public static final Property clientID = newProperty(64, "", null);

    public String getClientID() {
        return getString(clientID);
    }

    public void setClientID(String v) {
        setString(clientID, v, null);
    }

    // Written by doPing, doConnect and disconnectClient. After a ping it holds the ping text,
    // which replaces any error text that doConnect set a moment earlier.
    public static final Property statusMessage = newProperty(0, "Disconnected", null);

    public String getStatusMessage() {
        return getString(statusMessage);
    }

    public void setStatusMessage(String v) {
        setString(statusMessage, v, null);
    }

    // Decides the visibility of the credential and SSL slots in changed(). Any value other than
    // UserLoginOverSSL also clears the stored username and password.
    public static final Property connectionType = newProperty(0, BMqttConnectionType.UserLoginOverSSL, null);

    public BMqttConnectionType getConnectionType() {
        return (BMqttConnectionType) get(connectionType);
    }

    public void setConnectionType(BMqttConnectionType v) {
        set(connectionType, v, null);
    }

    public static final Property sslVersion = newProperty(64, BSslTlsEnum.tlsv1, null);

    public BSslTlsEnum getSslVersion() {
        return (BSslTlsEnum) get(sslVersion);
    }

    public void setSslVersion(BSslTlsEnum v) {
        set(sslVersion, v, null);
    }

    // Hidden when the connection type is not UserLoginOverSSL. When it is hidden, changed() also
    // resets it to an empty username and the default password.
    public static final Property usernameAndPassword = newProperty(64, new BUsernameAndPassword(), null);

    public BUsernameAndPassword getUsernameAndPassword() {
        return (BUsernameAndPassword) get(usernameAndPassword);
    }

    public void setUsernameAndPassword(BUsernameAndPassword v) {
        set(usernameAndPassword, v, null);
    }

    // The facets make the editor show true as TAG and false as ORDINAL.
    public static final Property sendEnumAs = newProperty(0, true,
            BFacets.make(BFacets.make("trueText", BString.make("TAG")),
            BFacets.make("falseText", BString.make("ORDINAL"))));

    public boolean getSendEnumAs() {
        return getBoolean(sendEnumAs);
    }

    public void setSendEnumAs(boolean v) {
        setBoolean(sendEnumAs, v, null);
    }

    public static final Action connect = newAction(16, null);

    // Invoking the connect action is handled by doConnect, by the Niagara do-prefix convention.
    // The same applies to the other three actions below.
    public void connect() {
        invoke(connect, null, null);
    }

    public static final Action disconnect = newAction(16, null);

    public void disconnect() {
        invoke(disconnect, null, null);
    }

    public static final Action subscribeAll = newAction(16, null);

    public void subscribeAll() {
        invoke(subscribeAll, null, null);
    }

    public static final Action unsubscribeAll = newAction(16, null);

    public void unsubscribeAll() {
        invoke(unsubscribeAll, null, null);
    }

    @Override
    public Type getType() {
        return TYPE;
    }

    public static final Type TYPE = Sys.loadType(BAbstractMqttDriverDevice.class);

    @Override
    public Type getNetworkType() {
        // Ties this device type to the MQTT network type it must live under.
        return BAbstractMqttDriverNetwork.TYPE;
    }

    @Override
    public void stopped() throws Exception {
        // Disconnects only when a live client exists, so the client ID is dropped from the network
        // list before shutdown. The device count is decremented in every case.
        if (isClientConnectedToBroker()) {
            doDisconnect();
        }
        BAbstractMqttDriverNetwork.decrementDeviceCount();
        super.stopped();
    }


    /**
     * Used to mark device ok or faulted and sets message.
     */
    public void doPing() {
        // When already connected, the message is the ok text. After a successful reconnect the
        // message is the "connected" text.
        String message = "";

        // An existing connection is only confirmed here and is not reconnected. The failure branch
        // runs only after a reconnect attempt in doConnect has also failed.
        if (isClientConnectedToBroker()) {
            message = lex.get("pingMessageOk");
            pingOk();
        } else {
            doConnect();
            if (isClientConnectedToBroker()) {
                message = lex.get("connected");
                pingOk();
            } else {
                message = lex.get("pingMessageFail");
                // pingFail may already have run inside doConnect. The status message set there is
                // replaced by the generic ping failure text on the next line.
                pingFail(message);
            }
        }
        setStatusMessage(message);
    }

    /**
     * This method will throw an exception if the fault cause says that max device limit has been reached.
     *
     * @return the network of this device
     * @throws IllegalStateException if the device limit has been exceeded
     */
    public final BAbstractMqttDriverNetwork getMqttClientDriverNetwork() throws IllegalStateException {
        // Only a fault whose cause matches the exceededDeviceLimit lexicon text stops here. Any
        // other fault still returns the network, so doConnect and doDisconnect throw only for the
        // device-limit case.
        if (getStatus().isFault()) {
            if (lex.get("exceededDeviceLimit").equals(getFaultCause())) {
                throw new IllegalStateException(getFaultCause());
            }
        }
        return (BAbstractMqttDriverNetwork) getNetwork();
    }

    public void doConnect() {
        // Both the device and its network must be enabled. A disabled device returns here without
        // touching the client, the flags or the status message.
        if (!getEnabled() || !getMqttClientDriverNetwork().getEnabled()) {
            return; // if this or network is disabled then don't connect
        }

        String message;
        // The action is marked CONNECT before validation, so the validator can see that a connect
        // is in progress.
        setCurrentMqttAction(MqttActions.CONNECT);

        // The validator is given the existing client, which is null before the first connect. When
        // it rejects the parameters the method returns without trying to connect.
        if (!MqttClientValidationsDriverDevice.getMqttClientValidationsInstance().validateConnectParams(this, nMqttClient)) {
            return;
        }

        try {
            // Instantiate client based on user selected configuration
            nMqttClient = MqttClientFactory.getClient(this);

            nMqttClient.connect();
            // The ID is recorded only after the broker has accepted the connection, so a failed
            // connect leaves the network list unchanged.
            getMqttClientDriverNetwork().addUniqueClientId(getClientID());

            // subscribe all points to be modified if valid
            modifySubscriptionOfAll(this, true, false);
            // Runs after subscribing, so the points extension receives the same client object that
            // now holds the subscriptions.
            addMqttClientToChildren();
            message = lex.get("connected");

            // Set enable and disable fields based on connection state
            enableAndDisableFields(1);
            setStatusMessage(message);
            pingOk();
        } catch (Exception e) {
            enableAndDisableFields(0);
            String messageProperty;
            logger.warning(getClientID() + " not Connected. Error: " + e.getMessage());
            // A LocalizableRuntimeException already carries a user-facing message, so that message
            // is shown. Any other error is shown as the generic couldNotConnect text.
            if (e instanceof LocalizableRuntimeException) {
                messageProperty = e.getMessage();
            } else {
                messageProperty = lex.get("couldNotConnect");
            }
            setStatusMessage(messageProperty);
            pingFail(messageProperty);
        } finally {
            setCurrentMqttAction(MqttActions.NONE);
        }
    }

    public void doSubscribeAll() {
        // Bulk mode subscribes points that are not yet flagged. It skips a point that is already
        // subscribed.
        modifyBulkSubscription(this, true);
    }

    public void doUnsubscribeAll() {
        // Bulk mode unsubscribes only the points that are currently flagged as subscribed.
        modifyBulkSubscription(this, false);
    }

    /**
     * bulk action method used by subscribe all and unsubscribe all actions
     *
     * @param comp      current component to check for subscriber points
     * @param subscribe flag to subscribe or not
     */
    public void modifyBulkSubscription(BComponent comp, boolean subscribe) {
        // Without a live client the request is only logged at fine level. No point flags change.
        if (!isClientConnectedToBroker()) {
            logger.fine(lex.get("clientNotConnected"));
            return;
        }
        try {
            // Points are flagged as they are collected. If sending the last batch throws here, the
            // points stay flagged and only a fine log records the failure.
            modifySubscriptionOfAll(comp, subscribe, true);
        } catch (Exception e) {
            logger.fine(e.getLocalizedMessage());
        }
    }

    public boolean isClientConnectedToBroker() {
        // A null client, before the first doConnect, counts as not connected. This lets every
        // caller use the method without checking for null.
        return (nMqttClient == null) ? false : nMqttClient.isConnected();
    }


    /**
     * Enables/Disables certain slots based on the passed in flag
     *
     * @param flag flags to set on the connection slots
     */
    private void enableAndDisableFields(final int flag) {

        // setFlags replaces the slot's flags with the value passed in. doConnect passes 1 after a
        // successful connect, and the disconnect and failure paths pass 0.
        setFlags(cleanSession, flag);
        setFlags(enableLWT, flag);

        // The LWT slots ignore the passed flag. They get 1 when LWT is off, and when LWT is on
        // they follow the connection: 1 if connected, 0 if not.
        int lwtFlag = 1;

        if (getEnableLWT()) {
            lwtFlag = (isClientConnectedToBroker() ? 1 : 0);
        }

        setFlags(topicForLWT, lwtFlag);
        setFlags(qosForLWT, lwtFlag);
        setFlags(retainedForLWT, lwtFlag);
        setFlags(messageForLWT, lwtFlag);

        setFlags(keepAlive, flag);
        setFlags(connectionTimeout, flag);
        setFlags(brokerIpAddress, flag);
        setFlags(brokerPort, flag);
        setFlags(connectionType, flag);

        // The 0x40 bit is kept in both states, as in the clientID declaration. So 1 becomes 65 and
        // 0 becomes 64.
        setFlags(clientID, flag | 0x40);

        // set flags for these props based on ssl auth value
        if (getConnectionType() == BMqttConnectionType.UserLoginOverSSL && !isClientConnectedToBroker()) {
            // 64 is used only when SSL login is selected and no client is connected. After a
            // successful connect, or for any other type, the slot gets 65.
            setFlags(usernameAndPassword, 64);
        } else {
            setFlags(usernameAndPassword, 65);
        }
        setFlags(sslVersion, flag);
    }

    public void doDisconnect() {
        // This guard lets the disconnect action do nothing on a disabled device. changed() calls
        // disconnectClient directly, because once enabled is false this check would always return.
        if (!getEnabled() || !getMqttClientDriverNetwork().getEnabled()) {
            return; // if this or network is disabled then don't disconnect
        }
        disconnectClient();

    }

    public void disconnectClient() {

        String message;
        // The ID removal and the flag reset happen before validation, so they take effect even
        // when the validator rejects the disconnect.
        setCurrentMqttAction(MqttActions.DISCONNECT);
        getMqttClientDriverNetwork().removeClientIdFromList(getClientID());
        enableAndDisableFields(0);

        if (!MqttClientValidationsDriverDevice.getMqttClientValidationsInstance().validateDisconnectParams(this, nMqttClient)) {
            return;
        }

        try {
            // Points are unsubscribed while the client is still connected. With isBulkOp false and
            // subscribe false, the walk selects points whose topic flag does not read as
            // subscribed.
            modifySubscriptionOfAll(this, false, false);
            nMqttClient.disconnect();
            message = lex.get("disconnected");
            setStatusMessage(message);
            // pingFail runs even on a clean disconnect, so the device shows as down until the next
            // successful connect or ping.
            pingFail(message);

        } catch (Exception e) {
            String messageProperty;
            if (e instanceof LocalizableRuntimeException) {
                messageProperty = e.getMessage();
            } else {
                messageProperty = lex.get("couldNotDisconnect");
            }

            setStatusMessage(messageProperty);
            pingFail(messageProperty);

        } finally {
            setCurrentMqttAction(MqttActions.NONE);
        }

    }

    @Override
    public void changed(Property prop, Context cx) {
        super.changed(prop, cx);
        // Only a change to enabled while the component is running starts or stops the connection.
        // The connect also needs the network to be enabled.
        if (prop == enabled) {
            if (isRunning()) {
                if (getEnabled() && !isClientConnectedToBroker() && getMqttClientDriverNetwork().getEnabled()) {
                    connect();
                } else if (!getEnabled() && isClientConnectedToBroker()) {
                    disconnectClient();
                }
            }
        }
        // This part runs on every property change, not only on connectionType. It reapplies the
        // credential and SSL slot flags each time.
        BMqttConnectionType ConnectionTypeEnum = (BMqttConnectionType) get(connectionType);
        if (ConnectionTypeEnum == BMqttConnectionType.UserLoginOverSSL) {
            // set username and password visibility on
            setFlags(usernameAndPassword, 64);
            setFlags(sslVersion, 0);
        } else {
            // set username and password visibility off
            setFlags(usernameAndPassword, 65);
            getUsernameAndPassword().setUsername("");
            getUsernameAndPassword().setPassword(BPassword.DEFAULT);
            // sslVersion gets flag 1 only for Anonymous. Every other non-login type gets 0, as
            // UserLoginOverSSL does.
            if (ConnectionTypeEnum != BMqttConnectionType.Anonymous) {
                setFlags(sslVersion, 0);
            } else {
                setFlags(sslVersion, 1);
            }
        }

        // Enable/ Disable and Reset fields for LWT
        if (getBoolean(enableLWT)) {
            setFlags(topicForLWT, 0);
            setFlags(qosForLWT, 0);
            setFlags(retainedForLWT, 0);
            setFlags(messageForLWT, 0);
        } else {
            setFlags(topicForLWT, 1);
            setFlags(qosForLWT, 1);
            setFlags(retainedForLWT, 1);
            setFlags(messageForLWT, 1);
            // Reset fields for LWT
            setTopicForLWT("");
            setQosForLWT(BMqttQualityOfService.FireAndForget);
            setMessageForLWT("");
        }
    }

    // Written at the start of connect and disconnect and set back to NONE in their finally blocks.
    // Other code can read it to see which operation is running.
    public void setCurrentMqttAction(MqttActions currentMqttAction) {
        this.currentMqttAction = currentMqttAction;
    }

    public MqttActions getCurrentMqttAction() {
        return currentMqttAction;
    }

    @Override
    public IFuture post(Action action, BValue arg, Context cx) {
        // Every posted action, including connect, runs on the network's worker thread. No future
        // is returned, so callers cannot wait for the result.
        getMqttClientDriverNetwork().getWorker().postAsync(new Invocation(this, action, arg, cx));
        return null;
    }

    /**
     * Modify subscription of all valid addresses of a BMqttClientAbstractSubscriberPoint
     *
     * @param comp       component to check for subscriber points
     * @param subscribe  flag to subscribe or unsubscribe
     * @param isBulkOp   flag to modify bulk subscription or not
     * @throws Exception if the client fails to subscribe or unsubscribe
     */
    private void modifySubscriptionOfAll(BComponent comp, boolean subscribe, boolean isBulkOp) throws Exception {
        // The topic cache is emptied at the start of every pass. subscribeTopics checks topics
        // against this cache, so each pass checks them from an empty state.
        subscriberMaps.clearSubscriberMap(); // clear curr list
        ArrayList<String> topics = new ArrayList<String>();
        // The QoS list exists only when subscribing. The unsubscribe paths never read it, so it
        // stays null for them.
        ArrayList<Integer> qosList = null;

        if (subscribe) {
            qosList = new ArrayList<Integer>();
        }

        // The cursor walks the whole subtree under comp and returns only subscriber points.
        // Calling it with this device covers every point under the device.
        ComponentTreeCursor cursor = new ComponentTreeCursor(comp, BMqttClientAbstractSubscriberPoint.TYPE, null);
        while (cursor.next(BMqttClientAbstractSubscriberPoint.class)) {
            BMqttClientAbstractSubscriberPoint subscriberChild = (BMqttClientAbstractSubscriberPoint) cursor.get();
            // A topic flag value of 1 is read as subscribed. Selection, with isBulkOp true:
            // subscribe takes unflagged points and unsubscribe takes flagged points. With it
            // false, the two cases take the opposite set.
            boolean pointSubscribed = (subscriberChild.getFlagsOfTopic() == 1)? true : false;
            if (subscribe && (isBulkOp ? !pointSubscribed : pointSubscribed)) {
                subscribeTopics(topics, qosList, subscriberChild);
            } else if (!subscribe && (isBulkOp ? pointSubscribed : !pointSubscribed)) {
                unsubscribeTopics(topics, subscriberChild);
            }
        }
        // Sends what is left after the 500-topic batches. For example, 1,200 selected points give
        // two batches during the walk and 200 topics here.
        modifyTopicsIfNotAdded(subscribe, topics, qosList);

    }

    /**
     * This is used to bulk add topics since you can send a topic array to subscribe or unsubscribe
     *
     * @param subscribe topic subscription
     * @param topics    list of topics
     * @param qosList   topic list QOS
     * @throws Exception if the client fails to subscribe or unsubscribe
     */
    private void modifyTopicsIfNotAdded(boolean subscribe, ArrayList<String> topics, ArrayList<Integer> qosList) throws Exception {
        // An empty list sends nothing. Unlike the batches sent during the walk, an exception here
        // is passed on to the caller.
        if (topics.size() > 0) { // add any remaining topics
            String[] topicsArray = topics.toArray(new String[topics.size()]);
            if (subscribe) {
                // The Integer list is copied into the int array the client call takes. Its order
                // matches the topic array index by index.
                int[] qosIntList = new int[qosList.size()];
                for (int i = 0; i < qosList.size(); i++) {
                    qosIntList[i] = qosList.get(i);
                }
                nMqttClient.subscribe(topicsArray, qosIntList);
            } else {
                nMqttClient.unsubscribe(topicsArray);
            }
        }
    }

    /**
     * Implements helper method to unsubscribing topics in a list and then remove from the list.
     * Checks for the number of topics in the list to a set maximum. If they exceed this then
     * they are sent to the client.
     *
     * @param topics          list to hold topics
     * @param subscriberChild child to modify subscription
     */
    private void unsubscribeTopics(ArrayList<String> topics, BMqttClientAbstractSubscriberPoint subscriberChild) {
        subscriberChild.addToBulkUnsubscribedList(topics);
        subscriberChild.unsetFlagsForTopicAndQos();

        // The batch is sent once 500 topics have collected, as for subscribe. Send failures are only
        // logged, and the point flags are already unset, so a failed batch is not retried.
        if (topics.size() >= numberToBulkSubscribe) { // if the limit is reached then unsubscribe them
            try {
                nMqttClient.unsubscribe(topics.toArray(new String[topics.size()]));
            } catch (Exception e) {
                logger.fine(e.getMessage());
            }
            topics.clear(); // Clear list
        }
    }


    /**
     * Implements helper method to subscribing topics in a list and then remove from the list.
     * Checks for the number of topics in the list to a set maximum. If they reach this then
     * they are sent to the client.
     *
     * @param topics          list to hold topics
     * @param qosList         list for Qos
     * @param subscriberChild child to modify subscription
     */
    private void subscribeTopics(final ArrayList<String> topics, final ArrayList<Integer> qosList, final BMqttClientAbstractSubscriberPoint subscriberChild) {

        // Each point adds one entry to the shared lists. The point's own methods decide which
        // topic and QoS values go in.
        String topic = subscriberChild.getTopic();

        // A topic the cache rejects is only logged at fine level. The point is not flagged and not
        // added to the batch.
        if (!subscriberMaps.isValidTopic(topic)) {
            logger.fine(topic + lex.get("invalidTopic"));
            return;
        }

        subscriberChild.addToBulkSubscribedLists(topics, qosList);
        // The point is flagged before its batch is sent. A batch that later fails leaves it
        // flagged as subscribed.
        subscriberChild.setFlagsForTopicAndQos();

        // The limit is checked after each addition. With a limit of 500, the 500th valid topic
        // sends the batch and both lists start over empty.
        if (topics.size() >= numberToBulkSubscribe) { // if the limit is reached then subscribe them
            checkAndBulkSubscribe(topics, qosList);
            // Both lists are cleared even when the send failed and was only logged, so those
            // topics are not retried in this pass.
            topics.clear(); // Clear list
            qosList.clear();
        }
    }

    /**
     * This will bulk subscribe the topics in the list
     *
     * @param topics  list to hold topics
     * @param qosList list for Qos
     */
    private void checkAndBulkSubscribe(final ArrayList<String> topics, final ArrayList<Integer> qosList) {
        // Guards against sending an empty subscribe request to the client.
        if (topics.size() == 0) {
            return; // no topics to add
        }

        int[] qosIntList = new int[qosList.size()];

        for (int j = 0; j < qosList.size(); j++) {
            qosIntList[j] = qosList.get(j);
        }

        try {
            // Failures are logged at fine level and not passed on, so one failed batch does not
            // stop the tree walk.
            nMqttClient.subscribe(topics.toArray(new String[topics.size()]), qosIntList);
        } catch (Exception e) {
            logger.fine(e.getMessage());
        }
    }

    @Override
    public void checkAdd(String name, BValue value, int flags, BFacets facets, Context cx) {
        super.checkAdd(name, value, flags, facets, cx);
    }

    private void addMqttClientToChildren() {
        // Gives the points extension the same client this device uses, so the points act on the
        // current connection.
        getPoints().setMqttClient(nMqttClient);
    }


    public SupportedClientEnum getSupportedClient() {
        return supportedClient;
    }

    public void setSupportedClient(SupportedClientEnum supportedClient) {
        // Ignored while connected, so a change of client library only takes effect on the next
        // doConnect.
        if (isClientConnectedToBroker()) {
            return;
        }

        this.supportedClient = supportedClient;
    }

    public boolean isParentLegal(BComponent parent) {
        // Devices may sit directly under the MQTT network or inside one of its device folders.
        return parent instanceof BAbstractMqttDriverNetwork || parent instanceof BAbstractMqttDriverDeviceFolder;
    }

    @Override
    public void started() throws Exception {
        // The generated ID is stored before the device limit check, so even a rejected device
        // keeps an ID.
        if (getClientID().isEmpty()) {
            setClientID(MqttClientPaho.generateClientId());
        }
        String deviceLimit = BAbstractMqttDriverNetwork.incrementDeviceCount();
        if(deviceLimit != null){
            logger.severe(deviceLimit);
            // A non-null result means the network refused the device. configFatal faults it, and
            // returning here skips super.started().
            configFatal(deviceLimit);
            return;
        }
        super.started();

    }


    @Override
    public void atSteadyState() throws Exception {
        super.atSteadyState();
        // A device that is disabled or faulted, for example by the device-limit check in started,
        // is not connected at steady state.
        if (!isDisabled() && !isFault()) {
            doConnect();
        }
    }

    // Gives other code the topic cache that subscription passes fill and check topics against.
    public MqttSubscriberTopics getSubscriberMap() {
        return subscriberMaps;
    }
    ////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////
    private INiagaraMqttClient nMqttClient;
    // Reads NONE except while doConnect or disconnectClient is running.
    private MqttActions currentMqttAction = MqttActions.NONE;
    // Read when MqttClientFactory builds the client. It can be changed only while disconnected.
    private SupportedClientEnum supportedClient = SupportedClientEnum.PAHO;
    // Subscriber Map point cache
    private MqttSubscriberTopics subscriberMaps = new MqttSubscriberTopics();


    private static final Logger logger = Logger.getLogger("abstractMqttDriver.device");
    // Shares the network's lexicon, so status and log texts come from one resource.
    public static final Lexicon lex = BAbstractMqttDriverNetwork.lex;

    // number of points allowed to subscribe to in bulk
    private int numberToBulkSubscribe = 500;

}

package com.tridium.mqttClientDriver.point;

import com.tridium.mqttClientDriver.BAbstractMqttDevice;
import com.tridium.mqttClientDriver.BAbstractMqttDriverDevice;
import com.tridium.mqttClientDriver.BAbstractMqttDriverNetwork;
import com.tridium.mqttClientDriver.clients.INiagaraMqttClient;
import com.tridium.mqttClientDriver.proxyExt.BMqttClientAbstractProxyExt;
import com.tridium.mqttClientDriver.proxyExt.subscribers.BMqttClientAbstractSubscriberPoint;
import com.tridium.util.ComponentTreeCursor;

import java.util.ArrayList;
import java.util.List;

import javax.baja.agent.AgentList;
import javax.baja.control.BControlPoint;
import javax.baja.driver.BDevice;
import javax.baja.driver.point.BPointDeviceExt;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BComponent;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

@NiagaraType
public class BMqttClientDriverPointDeviceExt
        extends BPointDeviceExt {
    public Type getType() {
        return TYPE;
    }

    public static final Type TYPE = Sys.loadType(BMqttClientDriverPointDeviceExt.class);

    private INiagaraMqttClient nMqttClient;

    public final BAbstractMqttDriverNetwork getMqttClientDriverNetwork() {
        return (BAbstractMqttDriverNetwork) getNetwork();
    }

    public final BDevice getMqttClientDriverDevice() {
        return getDevice();
    }

    public Type getDeviceType() {
        // The expected device type follows whichever of the two device base classes this extension
        // actually sits under.
        if (getDevice() instanceof BAbstractMqttDriverDevice) {
            return BAbstractMqttDriverDevice.TYPE;
        }
        return BAbstractMqttDevice.TYPE;
    }

    public Type getPointFolderType() {
        return BMqttClientDriverPointFolder.TYPE;
    }

    public Type getProxyExtType() {
        return BMqttClientAbstractProxyExt.TYPE;
    }

    public void setMqttClient(INiagaraMqttClient nMqttClient) {
        this.nMqttClient = nMqttClient;

        //When mqttClient is initialized, we need to assign it to all children.
        provideMqttClientToChildren();
    }

    /**
     * {@inheritDoc}
     * Removes the ndriver point manager from the agent list.
     */
    @Override
    public final AgentList getAgents(Context cx) {
        AgentList list = super.getAgents(cx);
        // Removes the ndriver point manager so it is not offered as a view on this extension.
        list.remove("ndriver:NPointManager");
        return list;
    }

    /**
     * Assigns {@code mqttClient} to all children in this device.
     */
    private void provideMqttClientToChildren() {
        // Walks the whole subtree, so nested folders and proxy extensions under control points all
        // receive the same client.
        BMqttClientDriverPointFolder.provideMqttClient(this, nMqttClient);
    }

    /**
     * {@inheritDoc}
     * Sets the {@code mqttClient} to the proxy extensions in case of ControlPoint is added
     * directly to the device without any PointFolders.
     * Sets {@code mqttClient} to the {@link BMqttClientDriverPointFolder}, if there is one added.
     */
    @Override
    public void added(Property property, Context context) {
        // A control point added directly under the extension gets its proxy initialized before the
        // client is handed over, so topic and qoS flags are cleared first.
        BValue value = get(property);

        if (value instanceof BControlPoint) {
            BComponent[] children = ((BControlPoint) value).getChildComponents();
            for (BComponent child : children) {
                if (child instanceof BMqttClientAbstractProxyExt) {
                    BMqttClientAbstractProxyExt proxyExt = (BMqttClientAbstractProxyExt) child;
                    proxyExt.initializePoint();
                    proxyExt.setMqttClient(nMqttClient);
                }
            }
        } else if (value instanceof BMqttClientDriverPointFolder) {
            BMqttClientDriverPointFolder bMqttClientDriverPointFolder = (BMqttClientDriverPointFolder) value;
            bMqttClientDriverPointFolder.setMqttClient(nMqttClient);
        }

        // The superclass call runs after the client is assigned so its handling already sees a
        // configured proxy.
        super.added(property, context);
    }

    /**
     * Finds all the ControlPoints that have subscribed to the specific topic
     *
     * @param topic             The topic on which a MQTTMessage arrived
     * @param onlyPerfectMatch  Indicates if we are looking only for the perfect match in topic we got from the broker, or even the wildcard possible matches
     * @return List of proxy extensions that have that topic in their subscription.
     */
    public List<BMqttClientAbstractSubscriberPoint> findThePointTopicIsSubscribedTo(String topic, boolean onlyPerfectMatch) {
        List<BMqttClientAbstractSubscriberPoint> listBMqttSubscribeExt = new ArrayList<>();
        ComponentTreeCursor cursor = new ComponentTreeCursor(this, BMqttClientAbstractSubscriberPoint.TYPE, null);

        while (cursor.next(BMqttClientAbstractSubscriberPoint.class)) {
            BMqttClientAbstractSubscriberPoint subscriberChild = (BMqttClientAbstractSubscriberPoint) cursor.get();

            if (subscriberChild == null) {
                continue;
            }

            String topicSubscribed = subscriberChild.getTopic();

            //checks if the topic on the point is subscribed.
            if ((subscriberChild.getFlagsOfTopic() & 1) == 0 || !subscriberChild.getEnabled()) {
                continue;
            }

            // In perfect-match mode the search stops at the first exact topic match, so the list
            // holds at most one point.
            if (onlyPerfectMatch && topicSubscribed.equals(topic)) {
                //we have filtered the subscribers or the topic we are looking for exists
                listBMqttSubscribeExt.add(subscriberChild);
                break;
            } else {
                // Wildcard mode collects every enabled, subscribed point whose topic pattern
                // matches, so several points may be returned.
                if (!onlyPerfectMatch && checkForTopicMatching(topicSubscribed, topic)) {
                    listBMqttSubscribeExt.add(subscriberChild);
                }
            }
        }

        return listBMqttSubscribeExt;
    }

    /**
     * Match the topic with the topic we are subscribed to.
     *
     * @param topicOfPoint               Topic to which point has subscribed to
     * @param topicWhereMessageArrived   Topic which came in the MQTT Message parameter
     *
     * @return True if the topic of the point, including its wildcards, matches the topic of the message
     *
     */
    private boolean checkForTopicMatching(String topicOfPoint, String topicWhereMessageArrived) {
        boolean singleMatching = false;
        boolean multiMatching = false;

        if (topicOfPoint.contains("+")) {
            singleMatching = true;
        }
        if (topicOfPoint.contains("#")) {

            multiMatching = true;
        }

        // A topic with no wildcard only matches by exact string equality.
        if ((!singleMatching && !multiMatching)) {
            return topicOfPoint.equals(topicWhereMessageArrived);
        }

        // Levels are compared one by one, e.g. "a/+/c" matches "a/b/c" and "a/#" matches "a/b/c",
        // but "a/+" does not match "a/b/c".
        String[] topicOfPointArr = topicOfPoint.split("/");
        String[] topicWhereMessageArrivedArr = topicWhereMessageArrived.split("/");
        final int topicWhereMessageArrivedLength = topicWhereMessageArrivedArr.length;

        for (int index = 0; index < topicOfPointArr.length; index++) {

            // The message topic ran out of levels before the pattern did, so "a/b/+" never matches
            // "a/b".
            if (index >= topicWhereMessageArrivedLength) {
                return "#".equals(topicOfPointArr[index]) && index == topicOfPointArr.length - 1;
            }

            // A literal equal to the pattern level also matches a level that is itself "+" or "#"
            // in the message topic.
            if (topicWhereMessageArrivedArr[index].equals(topicOfPointArr[index])) {
                continue;
            }

            if ("+".equals(topicOfPointArr[index])) {
                continue;
            }

            // "#" matches the rest of the topic at whatever level it appears, not only as the last
            // level.
            if ("#".equals(topicOfPointArr[index])) {
                return true;
            }

            return false;

        }

        // Every pattern level matched but the message topic has extra levels, e.g. "a/+" against
        // "a/b/c", which only "#" could cover.
        if (topicOfPointArr.length < topicWhereMessageArrivedLength) {
            return false;
        }
        return true;


    }
}

package com.tridium.mqttClientDriver.proxyExt.subscribers;

import com.tridium.mqttClientDriver.BAbstractMqttDevice;
import com.tridium.mqttClientDriver.BAbstractMqttDriverDevice;
import com.tridium.mqttClientDriver.clients.INiagaraMessage;
import com.tridium.mqttClientDriver.proxyExt.BMqttClientAbstractProxyExt;
import com.tridium.mqttClientDriver.util.MqttSubscriberTopics;

import java.util.ArrayList;
import java.util.logging.Logger;

import javax.baja.control.BControlPoint;
import javax.baja.naming.BOrd;
import javax.baja.nre.annotations.NiagaraAction;
import javax.baja.nre.annotations.NiagaraActions;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.status.BStatusValue;
import javax.baja.sys.Action;
import javax.baja.sys.BFacets;
import javax.baja.sys.BLink;
import javax.baja.sys.Context;
import javax.baja.sys.Knob;
import javax.baja.sys.LocalizableRuntimeException;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * This is the base class for MQTT subscriber points.
 *
 */
@NiagaraType
@NiagaraActions({
    // The subscribe and unsubscribe actions are invoked from changed when the enabled property
    // flips while running.
    @NiagaraAction(
        name = "subscribe",
        flags = 16
    ),
    @NiagaraAction(
        name = "unsubscribe",
        flags = 16
    )
})
public abstract class BMqttClientAbstractSubscriberPoint
    extends BMqttClientAbstractProxyExt
{

  /*
  -----------------------------------------------------------------------------------------
    begin block for microGen BMqttClientAbstractSubscriberPoint
  -----------------------------------------------------------------------------------------
   */
  /* Action "subscribe" */

  /** Slot for {@code subscribe} action. */
  public static final Action subscribe = newAction(16, null);

  /** Invoke the {@code subscribe} action. */
  public void subscribe() { invoke(subscribe, null, null); }

  /* Action "unsubscribe" */

  /** Slot for {@code unsubscribe} action. */
  public static final Action unsubscribe = newAction(16, null);

  /** Invoke the {@code unsubscribe} action. */
  public void unsubscribe() { invoke(unsubscribe, null, null); }

  public Type getType() { return TYPE; }
  public static final Type TYPE =  Sys.loadType(BMqttClientAbstractSubscriberPoint.class);

  /*
  -----------------------------------------------------------------------------------------
    end block for BMqttClientAbstractSubscriberPoint
  -----------------------------------------------------------------------------------------
   */

  /**
   * Saves the value of a received message into the point's status.
   * @param message the received message.
   */
  public abstract void saveValueToPoint(INiagaraMessage message);

  /**
   * Subscribe to the current topic specified in the topic's property.
   * @exception javax.baja.sys.LocalizableRuntimeException will be thrown if an error occurs
   */
  public void readSubscribed() throws Exception {

    String topicToSubscribe = getTopic();
    // flag bit 1 on the topic slot marks the point as subscribed
    if((getFlagsOfTopic() & 1) == 1)
    {
      logger.info(lex.get("pointAlreadySubscribed"));
      return;
    }

    // Throws rather than returning false for an empty topic or a topic already held by another
    // point.
    if(checkIfTopicShouldBeSubscribed(topicToSubscribe))
    {
      if(nMqttClient != null)
      {
        // The topic map and flags are updated only after the client call succeeds, so a throwing
        // subscribe leaves the point unmarked.
        nMqttClient.subscribe(topicToSubscribe, getQoS().getOrdinal());

        MqttSubscriberTopics topicsMap = getSubscriberMap();
        topicsMap.putTopic(topicToSubscribe,this);

        logger.fine("Subscribed to " + topicToSubscribe);

        // setFlags replaces all flags with 1, so other flags on these slots are cleared, and
        // marking topic and qoS lets the guard above see the subscription.
        setFlags(topic, 1);
        setFlags(qoS, 1);
      }
    }
  }

  // Collects this point into bulk lists without calling the client; setFlagsForTopicAndQos must be
  // called after the bulk subscribe succeeds.
  public void addToBulkSubscribedLists(ArrayList<String> topics, ArrayList<Integer> qosList)
  {
    String topicToSubscribe = getTopic();
    // The two lists grow in step, so index i of qosList is the QoS for index i of topics.
    if(checkIfTopicShouldBeSubscribed(topicToSubscribe))
    {
      if(nMqttClient != null)
      {
        topics.add(topicToSubscribe);
        qosList.add(getQoS().getOrdinal());
        logger.fine(lex.getText("subscribeTopic",new Object[]{topicToSubscribe}));
      }
    }
  }
  // Records the point in the topic map and marks it subscribed, completing a bulk subscribe.
  public void setFlagsForTopicAndQos()
  {
    MqttSubscriberTopics map = getSubscriberMap();
    map.putTopic(getTopic(), this);

    setFlags(topic, 1);
    setFlags(qoS, 1);
  }

  // Unlike the single unsubscribe, this neither checks the subscribed flag nor rejects an empty
  // topic.
  public void addToBulkUnsubscribedList(ArrayList<String> topics)
  {
    String topicToUnsubscribe = getTopic();

    if(nMqttClient != null)
    {
      topics.add(topicToUnsubscribe);
      logger.fine(lex.getText("unsubscribeTopic",new Object[]{topicToUnsubscribe}));
    }
  }

  // Clearing to 0 drops every flag on the topic and qoS slots, not just the subscribed bit.
  public void unsetFlagsForTopicAndQos()
  {
    setFlags(topic, 0);
    setFlags(qoS, 0);
  }
  /**
   * Unsubscribe to the current topic specified in the topic's property.
   * @exception javax.baja.sys.LocalizableRuntimeException will be thrown if an error occurs
   */
  public void readUnsubscribed() throws Exception {
    String topicToSubscribe = getTopic();

    // An unsubscribed point logs and returns, so repeated unsubscribes are harmless.
    if((getFlagsOfTopic() & 1) == 0) {
      logger.info(lex.get("pointAlreadyUnsubscribed"));
      return;
    }

    if(topicToSubscribe == null || "".equals(topicToSubscribe)) {
      throw new LocalizableRuntimeException("abstractMqttDriver", "unsubscribeErrorEmptyTopic");
    }
    else {
      // Without a client the flags stay set and no error is raised.
      if(nMqttClient != null) {
        nMqttClient.unsubscribe(topicToSubscribe);

        MqttSubscriberTopics topicsMap = getSubscriberMap();
        topicsMap.removeTopic(topicToSubscribe);

        logger.fine("Unsubscribed " + topicToSubscribe);
        setFlags(topic, 0);
        setFlags(qoS, 0);
      }
    }
  }
  /**
   * Invoked when the subscribe action has been called. Calls the readSubscribed method and handles the
   * acknowledgement of the point write.
   */
  public void doSubscribe()
  {
    try
    {
      readSubscribed();
      // writeOk also runs when readSubscribed returned early, for example with no client.
      writeOk(getWriteValue());
    }
    catch (Exception e)
    {
      writeFail(e.getLocalizedMessage());
      logger.warning(e.getLocalizedMessage());
    }
  }
  /**
   * Invoked when the unsubscribe action has been called. Calls the readUnsubscribed method and handles the
   * acknowledgement of the point write.
   */
  public void doUnsubscribe()
  {
    try
    {
      readUnsubscribed();
      writeOk(getWriteValue());
    }
    catch (Exception e)
    {
      writeFail(e.getLocalizedMessage());
      logger.warning(e.getLocalizedMessage());
    }
  }

  /**
   * Checks if the point can subscribe to the topic.
   * @param topic the topic that will be subscribed to.
   * @return <code>true</code> if the topic can be subscribed to, otherwise <code>false</code>
   */
  private boolean checkIfTopicShouldBeSubscribed(String topic)
  {

    // Null and the empty string both count as an empty topic.
    if(topic == null || "".equals(topic))
    {
      throw new LocalizableRuntimeException("abstractMqttDriver", "subscribeErrorEmptyTopic");
    }

    else if (checkIfTopicIsAlreadySubscribed(topic)) {
      throw new LocalizableRuntimeException("abstractMqttDriver", "clientAlreadySubscribed");
    }

    return true;
  }

  /**
   * Checks if the topic that the point tries to subscribe to is already subscribed.
   * @param topic the topic to subscribe to
   * @return <code>true</code> if the topic is already subscribed, otherwise false
   */
  private boolean checkIfTopicIsAlreadySubscribed(String topic)
  {

    MqttSubscriberTopics mapTopicToPoint = getSubscriberMap();

    return mapTopicToPoint.isTopicAlreadySubscribed(topic);
  }
  @Override
  public void changed(Property p, Context cx)
  {
    super.changed(p, cx);
    // Only reacts while running, so enabled changes during loading do not trigger subscribes.
    if(isRunning())
    {

      if(p == enabled)
      {
        if(getEnabled())
        {
          doSubscribe();
        }
        else if(!getEnabled())
        {
          doUnsubscribe();
        }
      }
    }
  }

  @Override
  public void stopped() throws Exception{
    // The topic is dropped from the map even when the broker unsubscribe is skipped.
    super.stopped();

    if((getFlagsOfTopic() & 1) == 0)
      return;

    MqttSubscriberTopics mapTopicToPoint = getSubscriberMap();

    mapTopicToPoint.removeTopic(getTopic());

    // The two device families expose the connected state and subscriber map through different
    // classes.
    if(getMqttClientDevice() instanceof BAbstractMqttDriverDevice)
    {
      if(nMqttClient != null && (((BAbstractMqttDriverDevice) getMqttClientDevice()).isClientConnectedToBroker()))
        nMqttClient.unsubscribe(getTopic());
    }
    else
    {
      if(nMqttClient != null && ((BAbstractMqttDevice) getMqttClientDevice()).isClientConnectedToBroker())
        nMqttClient.unsubscribe(getTopic());
    }
  }

  private MqttSubscriberTopics getSubscriberMap(){

    if(getMqttClientDevice() instanceof BAbstractMqttDriverDevice)
    {
      return ((BAbstractMqttDriverDevice) getMqttClientDevice()).getSubscriberMap();
    }
    else
    {
      // Any device that is not a BAbstractMqttDriverDevice is cast to BAbstractMqttDevice, so
      // another device type throws ClassCastException.
      return ((BAbstractMqttDevice)getMqttClientDevice()).getAuthenticator(true).getSubscriberMap();
    }
  }

  /**
   * Creates a link from the parent point's out slot to the local point's slot.
   *
   * @return <code>true</code> if the link was created, otherwise <code>false</code>
   */
  @Override
  public boolean addLink()
  {
    // The subscriber link runs the other way from the publisher: parent out feeds the local point.
    final String slotName = "out";
    final String subsPropertyName = "subscriberLink";

    final String localSlotName = getLocalPointSlot().getTag();
    final BControlPoint sourcePoint = getParentPoint();

    BOrd ord = getLocalPoint();

    if( !ord.equals(BOrd.NULL) )                    //check for null ord
    {
      //get the local point from the ord
      final BControlPoint targetPoint = (BControlPoint) ord.get(this);

      //create a new link from the parent point's out to the local point's slot
      BLink newLink = new BLink(sourcePoint.getHandleOrd(), slotName, localSlotName, true);

      Knob[] sourceKnobs = sourcePoint.getKnobs(sourcePoint.getSlot(slotName));

      //remove existing subscriber links from the source point's out slot
      for(Knob knob : sourceKnobs)
      {
        // Links named subscriberLink are removed from whichever component holds them, so only one
        // such link leaves the parent's out slot.
        if(subsPropertyName.equals(knob.getLink().getName())) {
          knob.getTargetComponent().remove(knob.getLink());
        }
      }

      try
      {
        // The link is stored on the target point, which is why removal goes through each knob's
        // target component.
        targetPoint.add(subsPropertyName, newLink, 2);
        newLink.activate();
      }
      catch(Exception e)
      {
        logger.info(BAbstractMqttDevice.lex.get("couldNotLink") + e.getMessage());
        return false;
      }

      //Sync Facets
      BFacets sourceFacets = sourcePoint.getFacets();
      // Facets are synced after linking here, so a failed link leaves the local point's facets
      // unchanged.
      targetPoint.setFacets(sourceFacets);

      BStatusValue sourceValue = (BStatusValue) sourcePoint.getOutStatusValue().newCopy();
      // Seeds the local slot with a copy of the current out value so it is current before the next
      // change.
      targetPoint.set(localSlotName, sourceValue, null);

      return true;
    }

    return false;
  }

  /**
   * Returns the flags of this point topic property.
   * @return the flags of this point topic property.
   */
  public int getFlagsOfTopic()
  {
    return getFlags(topic);
  }

  protected boolean isValidPayload(byte[] byteMsg){
    // Only null is rejected; an empty payload passes and is left to each subclass's parsing.
    if(byteMsg == null)
      return false;
    return true;
  }

  /**
   * The logger for the abstractMqttDriver.subscriber module.
   */
  protected final static Logger logger = Logger.getLogger("abstractMqttDriver.subscriber");


}

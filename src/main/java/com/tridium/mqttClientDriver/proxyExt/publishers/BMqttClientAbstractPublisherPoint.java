package com.tridium.mqttClientDriver.proxyExt.publishers;

import com.tridium.mqttClientDriver.BAbstractMqttDevice;
import com.tridium.mqttClientDriver.proxyExt.BMqttClientAbstractProxyExt;

import java.util.logging.Logger;

import javax.baja.control.BControlPoint;
import javax.baja.naming.BOrd;
import javax.baja.nre.annotations.NiagaraAction;
import javax.baja.nre.annotations.NiagaraProperties;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.status.BStatusValue;
import javax.baja.sys.Action;
import javax.baja.sys.BFacets;
import javax.baja.sys.BLink;
import javax.baja.sys.Context;
import javax.baja.sys.LocalizableRuntimeException;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * This is the base class for MQTT publisher points.
 *
 */
@NiagaraType
@NiagaraProperties({
                       // Both flags default to true, so a new publisher sends retained messages
                       // and publishes on every write until changed.
                       @NiagaraProperty(
                           name = "retained",
                           type = "boolean",
                           defaultValue = "true"
                       ),
                       @NiagaraProperty(
                           name = "publishMessageOnChange",
                           type = "boolean",
                           defaultValue = "true"
                       )
                   })
@NiagaraAction(
    name = "publish",
    flags = 16
)
public abstract class BMqttClientAbstractPublisherPoint
    extends BMqttClientAbstractProxyExt
{
  /*
  -----------------------------------------------------------------------------------------
    begin block for microGen BMqttClientAbstractPublisherPoint
  -----------------------------------------------------------------------------------------
   */
  /* Property "retained" */

  /** Slot for {@code retained} property. */
  public static final Property retained = newProperty(0, true, null);

  /** Get the {@code retained} property. */
  public boolean getRetained() { return getBoolean(retained); }

  /** Set the {@code retained} property. */
  public void setRetained(boolean v) { setBoolean(retained, v, null); }

  /* Property "publishMessageOnChange" */

  /** Slot for {@code publishMessageOnChange} property. */
  public static final Property publishMessageOnChange = newProperty(0, true, null);

  /** Get the {@code publishMessageOnChange} property. */
  public boolean getPublishMessageOnChange() { return getBoolean(publishMessageOnChange); }

  /** Set the {@code publishMessageOnChange} property. */
  public void setPublishMessageOnChange(boolean v) { setBoolean(publishMessageOnChange, v, null); }

  /* Action "publish" */

  /** Slot for {@code publish} action. */
  public static final Action publish = newAction(16, null);

  /** Invoke the {@code publish} action. */
  public void publish() { invoke(publish, null, null); }

  public Type getType() { return TYPE; }
  public static final Type TYPE =  Sys.loadType(BMqttClientAbstractPublisherPoint.class);

  /*
  -----------------------------------------------------------------------------------------
    end block for BMqttClientAbstractPublisherPoint
  -----------------------------------------------------------------------------------------
   */

  /**
   * Invoked when the publish action has been called. Publishes a message to the specified
   * topic and handles the acknowledgement of the point write.
   */
  public void doPublish()
  {
    // The message is built outside the try, so a failure here (for example a bad cast in a
    // subclass) escapes without writeFail being called.
    String message = getMessageToPublish();
    try
    {
      // Returns normally without sending when the type check fails or the point is disabled, so
      // writeOk still follows in those cases.
      publishMessageToTopic(message);
      BStatusValue out = getWriteValue();
      // The same value is acknowledged as both written and read, since the publisher has no broker
      // echo to read back.
      writeOk(out);
      readOk(out);
    }
    catch (Exception ex)
    {
      // Exceptions from the client surface here as the localized couldNotPublish runtime exception
      // thrown below.
      writeFail("Could not publish " + ex.getMessage());
      logger.warning(ex.getMessage());
    }
  }


  /**
   * Publishes the specified message to the client's topic. It sends the topic, the qos and the message.
   * The message is sent if the client is enabled, and if the type of the message is correct.
   * @param message the message to send
   */
  private void publishMessageToTopic(String message) {
    String topic = getTopic();
    // The QoS enum ordinal is passed straight through as the MQTT QoS level.
    int qos = getQoS().getOrdinal();

    // The type check runs first, so it is evaluated even for a disabled point.
    if(checkIfMessageIsOfCorrectType(message) && getEnabled())
      publishMessageToTopic(topic, qos, message);
  }

  /**
   * Publishes the message to the topic with the corresponding qos.
   * Nothing is sent if there is no client or the client is not connected.
   * @param topic The topic
   * @param qos The quality of service
   * @param message The message that will be published
   * @exception javax.baja.sys.LocalizableRuntimeException will be thrown if an error occurs
   */
  private void publishMessageToTopic(String topic, int qos, String message)
  {
    try
    {
      boolean retainedFlag = getRetained();
      // A missing or disconnected client is treated as an error, so callers report a failed write.
      if((nMqttClient == null) || !nMqttClient.isConnected())
        throw new LocalizableRuntimeException("abstractMqttDriver", "couldNotPublish");

      nMqttClient.publish(topic, qos, message, retainedFlag);
    }
    catch (Exception e)
    {
      logger.fine(e.getMessage());
      // The original exception text is logged only at fine level; callers see only the localized
      // message.
      throw new LocalizableRuntimeException("abstractMqttDriver", "couldNotPublish");
    }
  }

  @Override
  public boolean write(Context cx) throws Exception
  {
    // Built before the publishMessageOnChange test, so a cast failure throws from write even when
    // on-change publishing is off.
    String message = getMessageToPublish();
    if(getPublishMessageOnChange())
    {
      try
      {
        publishMessageToTopic(message);
        BStatusValue out = getWriteValue();
        writeOk(out);
        readOk(out);
      }
      catch (Exception ex)
      {
        writeFail(ex.getMessage());
        logger.warning(ex.getLocalizedMessage());
        return false;
      }
    }
    else
    {
      // With on-change publishing off every write is reported as failed; the publish action is
      // then the only way to send.
      writeFail("Could not publish.");
      return false;
    }
    return true;
  }

  /**
   * Creates a link from the local point's slot to the in15 slot of the parent point.
   *
   * @return <code>true</code> if the link was created, otherwise <code>false</code>
   */
  @Override
  public boolean addLink()
  {
    // The publisher feeds the parent point through its in15 input.
    final String targetSlot = "in15";
    final String pubPropertyName = "publisherLink";

    final String localSlotName = getLocalPointSlot().getTag();
    final BControlPoint targetPoint = getParentPoint();

    BOrd ord = getLocalPoint();

    // An unset local point ord means no link is made and false is returned.
    if( !ord.equals(BOrd.NULL) )                    //check for null ord
    {
      //get the local point from the ord
      final BControlPoint sourcePoint = (BControlPoint) ord.get(this);

      //Sync facets
      BFacets sourceFacets = sourcePoint.getFacets();
      // Facets flow from the local point to the parent, the reverse of the subscriber link.
      targetPoint.setFacets(sourceFacets);

      //create a new link from the local point's slot to the parent point's in15
      BLink newLink = new BLink(sourcePoint.getHandleOrd(), localSlotName, targetSlot, true);

      BLink[] targetLinks = targetPoint.getLinks(targetPoint.getSlot(targetSlot));

      //remove existing publisher links on the target slot
      for(BLink link : targetLinks)
      {
        // Only links named publisherLink are removed, so repeated calls replace the link instead
        // of stacking duplicates, and other links on in15 stay.
        if(pubPropertyName.equals(link.getName()))
          targetPoint.remove(link);
      }

      try
      {
        // The link is added under a fixed name so the removal loop above finds it next time.
        targetPoint.add(pubPropertyName, newLink, 2);
        newLink.activate();
      }
      catch(Exception e)
      {
        logger.info(BAbstractMqttDevice.lex.get("couldNotLink") + e.getMessage());
        return false;
      }


      BStatusValue sourceValue = (BStatusValue) sourcePoint.getOutStatusValue();
      // Seeds in15 with a copy of the source value so the parent does not wait for the next change
      // to be current.
      targetPoint.set(targetSlot, sourceValue.newCopy(), null);

      return true;
    }

    return false;
  }

  /**
   * Gets the message to publish to the topic
   * @return the message to publish to the topic
   */
  protected abstract String getMessageToPublish();

  /**
   * Checks if the value that will be sent is of the expected type.
   * @param message the message to check
   * @return <code>true</code> if the message is of the correct type, otherwise <code>false</code>
   */
  public abstract boolean checkIfMessageIsOfCorrectType(String message);

  /**
   * The logger for the abstractMqttDriver.publisher module.
   */
  protected final static Logger logger = Logger.getLogger("abstractMqttDriver.publisher");
}

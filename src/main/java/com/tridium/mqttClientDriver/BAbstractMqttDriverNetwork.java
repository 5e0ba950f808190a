package com.tridium.mqttClientDriver;

import com.tridium.mqttClientDriver.util.BMqttWorker;
import com.tridium.ndriver.BNNetwork;
import com.tridium.ndriver.poll.BNPollScheduler;
import com.tridium.nre.platform.PlatformUtil;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.HashSet;
import java.util.logging.Logger;

import javax.baja.agent.AgentList;
import javax.baja.license.Feature;
import javax.baja.nre.annotations.NiagaraAction;
import javax.baja.nre.annotations.NiagaraActions;
import javax.baja.nre.annotations.NiagaraProperties;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.Action;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.IFuture;
import javax.baja.util.Invocation;
import javax.baja.util.Lexicon;

/**
 * Network component for MQTT devices: holds a poll scheduler, a worker that runs posted actions,
 * and the set of client ids already used by its devices.
 */
@NiagaraType
@NiagaraProperties({
  @NiagaraProperty(
    name = "pollScheduler",
    type = "BNPollScheduler",
    defaultValue = "new BNPollScheduler()"
  ),
  @NiagaraProperty(
    name = "worker",
    type = "BMqttWorker",
    defaultValue = "new BMqttWorker()",
    flags = 4
  )
})
@NiagaraActions ({
  // Both actions carry flag 16, so invoking them goes through post, which hands them to the worker
  // instead of running them on the caller's thread.
  @NiagaraAction(
    name = "subscribeAll",
    flags = 16
  ),
  @NiagaraAction(
    name = "unsubscribeAll",
    flags = 16
  )
})
public class BAbstractMqttDriverNetwork
  extends BNNetwork
{

/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/
/*@ $com.tridium.mqttClientDriver.BAbstractMqttDriverNetwork(2979906276)1.0$ @*/

  //region Property "pollScheduler"

  /**
   * Slot for the {@code pollScheduler} property.
   * @see #getPollScheduler
   * @see #setPollScheduler
   */
  public static final Property pollScheduler = newProperty(0, new BNPollScheduler(), null);

  /**
   * Get the {@code pollScheduler} property.
   * @see #pollScheduler
   */
  public BNPollScheduler getPollScheduler() { return (BNPollScheduler)get(pollScheduler); }

  /**
   * Set the {@code pollScheduler} property.
   * @see #pollScheduler
   */
  public void setPollScheduler(BNPollScheduler v) { set(pollScheduler, v, null); }

  //endregion Property "pollScheduler"

  //region Property "worker"

  /**
   * Slot for the {@code worker} property.
   * @see #getWorker
   * @see #setWorker
   */
  public static final Property worker = newProperty(4, new BMqttWorker(), null);

  /**
   * Get the {@code worker} property.
   * @see #worker
   */
  public BMqttWorker getWorker() { return (BMqttWorker)get(worker); }

  /**
   * Set the {@code worker} property.
   * @see #worker
   */
  public void setWorker(BMqttWorker v) { set(worker, v, null); }

  //endregion Property "worker"

  //region Action "subscribeAll"

  /**
   * Slot for the {@code subscribeAll} action.
   * @see #subscribeAll()
   */
  public static final Action subscribeAll = newAction(16, null);

  /**
   * Invoke the {@code subscribeAll} action.
   * @see #subscribeAll
   */
  public void subscribeAll() { invoke(subscribeAll, null, null); }

  //endregion Action "subscribeAll"

  //region Action "unsubscribeAll"

  /**
   * Slot for the {@code unsubscribeAll} action.
   * @see #unsubscribeAll()
   */
  public static final Action unsubscribeAll = newAction(16, null);

  /**
   * Invoke the {@code unsubscribeAll} action.
   * @see #unsubscribeAll
   */
  public void unsubscribeAll() { invoke(unsubscribeAll, null, null); }

  //endregion Action "unsubscribeAll"

  //region Type

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BAbstractMqttDriverNetwork.class);

  //endregion Type

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

  @Override
  public String getNetworkName(){ return "AbstractMqttDriverNetwork"; }


  // Devices created under this network are placed in this folder type.
  @Override
  public Type getDeviceFolderType()
  {
    return BAbstractMqttDriverDeviceFolder.TYPE;
  }

  @Override
  public Type getDeviceType()
  {
    return BAbstractMqttDevice.TYPE;
  }

  // Final so subclasses cannot swap the license feature the network checks.
  @Override
  public final Feature getLicenseFeature()
  {
    return Sys.getLicenseManager().getFeature("tridium", "mqtt");
  }

  // Starts from the standard agent list and drops the device manager view; final so subclasses
  // keep that list.
  @Override
  public final AgentList getAgents(Context cx)
  {
    //Standard AgentList
    final AgentList list = super.getAgents(cx);

    //Remove unwanted Agents
    list.remove("ndriver:NDeviceManager");

    return list;
  }

   /**
   * This method adds the passed clientId of the device to the unique client list.
   * @param clientId - client name.
   * @return - returns true if the client was not yet in the list and has been added
   */
  public boolean addUniqueClientId(String clientId)
  {
    // HashSet.add returns false for a duplicate, so a caller can detect a client id that another
    // device already uses.
    return clientIdList.add(clientId);
  }

  /**
   * This method checks if the passed client name already exists in unique client list
   * @param clientId - client name
   * @return - returns true if the client already exists in the list
   */
  public boolean clientIdExists(String clientId)
  {
    // Instance state, so ids are unique per network, not across networks.
    return clientIdList.contains(clientId);
  }
  /**
   *This method delete the generated client Id from the client Id list.
   * @param clientId - client name
   * @return - returns true if the client existed in the list and has been removed
   */
  public boolean removeClientIdFromList(String clientId)
  {
    return clientIdList.remove(clientId);
  }

  // The lexicon value wins; if it is missing or not an integer, the system property is read, then
  // 25. A non-numeric entry logs a warning.
  private static int getDeviceLimit()
  {
    //Read the limit from the lexicon, falling back to the system property or the default
    String limitStr = lex.getText("mqtt.device.limit");
    int limit = 0;
    try
    {
      limit = Integer.parseInt(limitStr);
    } catch (Exception e)
    {
      // Integer.getInteger reads a system property, so it runs privileged; it also returns the
      // default when the property is absent or malformed.
      limit = AccessController.doPrivileged((PrivilegedAction<Integer>) () -> Integer.getInteger(MQTT_DEVICE_LIMIT_KEY, MQTT_DEVICE_LIMIT));
      logger.warning("The value passed for device limit is not in correct format");
    }
    return limit;
  }

  // Disconnects a removed device from its broker before the framework finishes removal; both
  // device base types are handled the same way.
  @Override
  public void removed(Property property, BValue oldValue, Context context)
  {
    // Uses oldValue, since the removed slot no longer resolves by property.
    BValue value = oldValue;
    if (value instanceof BAbstractMqttDevice)
    {
      BAbstractMqttDevice device = (BAbstractMqttDevice) value;
      if (device.isClientConnectedToBroker())
      {
        device.doDisconnect();
      }
    }

    if(value instanceof BAbstractMqttDriverDevice)
    {
      BAbstractMqttDriverDevice device = (BAbstractMqttDriverDevice) value;
      if (device.isClientConnectedToBroker())
      {
        device.doDisconnect();
      }
    }
    super.removed(property, oldValue, context);
  }

  @Override
  public void changed(Property property, Context context)
  {
    // Lets the base class apply the change first, then reacts only to the network enabled flag,
    // and only while running.
    super.changed(property, context);
    if(property == BNNetwork.enabled)
    {
      if(isRunning())
      {
        // Both device families follow the network's enabled flag.
        {
          for (BAbstractMqttDevice device : getChildren(BAbstractMqttDevice.class))
          {
            // Disabling drops every connected client; enabling reconnects only devices that are
            // themselves enabled and not yet connected.
            if(getEnabled() == false && device.isClientConnectedToBroker())
            {
              device.disconnectClient();
            }else if(getEnabled() && !device.isClientConnectedToBroker() && device.getEnabled())
            {
              device.doConnect();
            }
          }
        }
        {
          for (BAbstractMqttDriverDevice device : getChildren(BAbstractMqttDriverDevice.class))
          {
            if(getEnabled() == false && device.isClientConnectedToBroker())
            {
              device.disconnectClient();
            }else if(getEnabled() && !device.isClientConnectedToBroker() && device.getEnabled())
            {
              device.doConnect();
            }
          }
        }
      }
    }
  }
  //Subscribe all child devices
  public void doSubscribeAll()
  {
    // Goes through the shared interface so both device families are reached; a network with no
    // devices does nothing.
    IBaseMqttDevice[] devices = getChildren(IBaseMqttDevice.class);
    for(IBaseMqttDevice device: devices)
    {
      device.doSubscribeAll();
    }
  }

  //Unsubscribe all child devices
  public void doUnsubscribeAll()
  {
    IBaseMqttDevice[] devices = getChildren(IBaseMqttDevice.class);
    for(IBaseMqttDevice device: devices)
    {
      device.doUnsubscribeAll();
    }
  }

  // Every posted action goes to the worker, and callers get null instead of a future, so they
  // cannot wait on or read a result.
  @Override
  public IFuture post(Action action, BValue argument, Context cx)
  {
    //If the action is flagged async make the post go onto the MqttWorker
    getWorker().postAsync(new Invocation(this, action, argument, cx));
    return null;
  }

  /**
   * Increments device count if running on embedded
   * @return - A string with a limit exceeded message or null otherwise
   */
  public static String incrementDeviceCount()
  {
    // Counts devices only on embedded platforms; elsewhere the method always returns null.
    if(PlatformUtil.getPlatformProvider().isEmbedded())
    {
      synchronized (lock)
      {
        // The increment is locked, but the comparison below reads the counter outside the lock.
        // decrementDeviceCount takes a device off again when it stops.
        deviceCounter++;
      }

      // Compares against the fixed 25, not against getDeviceLimit; the 26th call returns the
      // message.
      if (deviceCounter > MQTT_DEVICE_LIMIT)
      {
        return lex.getText("exceededDeviceLimit", new Object[] { MQTT_DEVICE_LIMIT });
      }
    }
    return null;
  }

  /**
   * Decrements device count if running on embedded, for a device that stops
   */
  public static void decrementDeviceCount()
  {
    if(PlatformUtil.getPlatformProvider().isEmbedded())
    {
      synchronized (lock)
      {
        deviceCounter--;
      }
    }
  }


  // Not synchronized; callers share one set per network instance.
  private HashSet<String> clientIdList = new HashSet<>();
  private static final int MQTT_DEVICE_LIMIT = 25;
  private final static String MQTT_DEVICE_LIMIT_KEY = "mqtt.MQTT_DEVICE_LIMIT";

  public final static Lexicon lex = Lexicon.make("abstractMqttDriver");
  private static int deviceCounter = 0;
  private static final Object lock = new Object();
  protected static final Logger logger = Logger.getLogger("abstractMqttDriver.mqttClient");
}

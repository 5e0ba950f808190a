/*
 * Abstract Niagara component that stores MQTT broker settings (endpoint, client ID and port) as
 * component properties, along with per-instance action state and a subscriber topic holder.
 * Concrete subclasses supply the connection behaviour by overriding connect and disconnect, and
 * decide how an enable mask maps to their fields.
 */
package javax.baja.mqttClientDriver.authenticator;

import com.tridium.mqttClientDriver.BAbstractMqttDevice;
import com.tridium.mqttClientDriver.clients.INiagaraMqttClient;
import com.tridium.mqttClientDriver.util.MqttActions;
import com.tridium.mqttClientDriver.util.MqttSubscriberTopics;

import javax.baja.nre.annotations.Facet;
import javax.baja.nre.annotations.NiagaraProperties;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

@NiagaraType
@NiagaraProperties({
  @NiagaraProperty(
    name = "brokerEndpoint",
    type = "String",
    defaultValue = "",
    flags =  0
  ),
  @NiagaraProperty(
    name = "clientID",
    type = "String",
    defaultValue = "",
    flags =  64
  ),
  @NiagaraProperty(
    name = "brokerPort",
    type = "int",
    defaultValue = "1883",
    facets = {
      @Facet(
        name = "BFacets.MIN",
        value = "0"
      ),
      @Facet(
        name = "BFacets.MAX",
        value = "100000"
      )
    },
    flags =  0
  )
})
public abstract class BAbstractMqttAuthenticator extends BComponent {
  public String getBrokerEndpoint() {return getString(brokerEndpoint);}
  public void setBrokerEndpoint(String brokerEndpoint) {setString(BAbstractMqttAuthenticator.brokerEndpoint, brokerEndpoint, null);}
  public static final Property brokerEndpoint = newProperty(0, "", null);

  public String getClientID() {return getString(clientID);}
  public void setClientID(String clientID) {setString(BAbstractMqttAuthenticator.clientID, clientID, null);}
  // Unlike the other two properties, clientID is created with flag value 64, which matches its
  // annotation.
  public static final Property clientID = newProperty(64, "", null);

  public int getBrokerPort() {return getInt(brokerPort);}
  public void setBrokerPort(int brokerPort) {setInt(BAbstractMqttAuthenticator.brokerPort, brokerPort, null);}
  // Defaults to 1883, and the range 0 to 100000 is attached only as facet metadata, so
  // setBrokerPort passes any int straight through.
  public static final Property brokerPort = newProperty(0, 1883, BFacets.make(BFacets.make("min", 0), BFacets.make("max", 100000)));

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BAbstractMqttAuthenticator.class);

  // The action is kept in a plain Java field rather than a property slot, so it is per-instance
  // runtime state.
  public void setCurrentMqttAction(MqttActions mqttAction) {
    this.currentMqttAction = mqttAction;
  }
  public MqttActions getCurrentMqttAction() {
    return this.currentMqttAction;
  }
  public abstract void enableAndDisableFields(int enabledMask);
  // Returns the same instance on every call; callers share and mutate one topic holder per
  // authenticator.
  public MqttSubscriberTopics getSubscriberMap() {
    return this.subscriberMaps;
  }

  // This default throws, so a subclass that does not override it fails only when a connection is
  // attempted.
  public INiagaraMqttClient connect(BAbstractMqttDevice device) throws Exception {
    throw new RuntimeException("connect method should be overridden");
  }

  public void disconnect() throws Exception {
    throw new RuntimeException("disconnect method should be overridden");
  }

  // Starts as NONE until a caller sets an action.
  private MqttActions currentMqttAction = MqttActions.NONE;
  private MqttSubscriberTopics subscriberMaps = new MqttSubscriberTopics();
}

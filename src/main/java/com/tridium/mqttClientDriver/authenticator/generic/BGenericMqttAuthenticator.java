/*
 * Authenticator that connects a device to a generic MQTT broker through MqttClientPaho, with login
 * and SSL/TLS use chosen by connectionType. On start it fills an empty client id with a generated
 * one. connect stores the device, builds a single Paho client around this authenticator and
 * connects it if it is not already connected. changed keeps the credential and SSL version flags
 * in step with the connection type and blanks the credentials for types without login.
 * enableAndDisableFields reads the device stored by connect, so connect must run before it.
 */
package com.tridium.mqttClientDriver.authenticator.generic;

import com.tridium.mqttClientDriver.BAbstractMqttDevice;
import com.tridium.mqttClientDriver.clients.INiagaraMqttClient;
import com.tridium.mqttClientDriver.clients.paho.MqttClientPaho;
import com.tridium.mqttClientDriver.util.BMqttConnectionType;
import com.tridium.ndriver.BNDevice;

import javax.baja.mqttClientDriver.authenticator.BAbstractMqttAuthenticator;
import javax.baja.nre.annotations.Facet;
import javax.baja.nre.annotations.NiagaraProperties;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.security.BPassword;
import javax.baja.security.BUsernameAndPassword;
import javax.baja.security.crypto.BSslTlsEnum;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BFacets;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

@NiagaraType
@NiagaraProperties({
  @NiagaraProperty(
    name = "connectionType",
    type = "BMqttConnectionType",
    defaultValue = "BMqttConnectionType.UserLoginOverSSL",
    facets = {
      @Facet(value = "BFacets.SECURITY, BBoolean.TRUE)")
    }
  ),
  @NiagaraProperty(
    name = "sslVersion",
    type = "BSslTlsEnum",
    defaultValue = "BSslTlsEnum.tlsv1_2",
    flags = 64,
    facets = {
      @Facet(value = "BFacets.SECURITY, BBoolean.TRUE)")
    }
  ),
  @NiagaraProperty(
    name = "usernameAndPassword",
    type = "BUsernameAndPassword",
    defaultValue = "new BUsernameAndPassword()",
    flags = 64
  )
})
public class BGenericMqttAuthenticator extends BAbstractMqttAuthenticator implements IGenericConnectionOptions
{

/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/
/*@ $com.tridium.mqttClientDriver.authenticator.generic.BGenericMqttAuthenticator(4022798504)1.0$ @*/

  //region Property "connectionType"

  /**
   * Slot for the {@code connectionType} property.
   * @see #getConnectionType
   * @see #setConnectionType
   */
  public static final Property connectionType = newProperty(0, BMqttConnectionType.UserLoginOverSSL, BFacets.make("security", BBoolean.TRUE));

  /**
   * Get the {@code connectionType} property.
   * @see #connectionType
   */
  public BMqttConnectionType getConnectionType() { return (BMqttConnectionType)get(connectionType); }

  /**
   * Set the {@code connectionType} property.
   * @see #connectionType
   */
  public void setConnectionType(BMqttConnectionType v) { set(connectionType, v, null); }

  //endregion Property "connectionType"

  //region Property "sslVersion"

  /**
   * Slot for the {@code sslVersion} property.
   * @see #getSslVersion
   * @see #setSslVersion
   */
  public static final Property sslVersion = newProperty(64, BSslTlsEnum.tlsv1_2, BFacets.make("security", BBoolean.TRUE));

  /**
   * Get the {@code sslVersion} property.
   * @see #sslVersion
   */
  public BSslTlsEnum getSslVersion() { return (BSslTlsEnum)get(sslVersion); }

  /**
   * Set the {@code sslVersion} property.
   * @see #sslVersion
   */
  public void setSslVersion(BSslTlsEnum v) { set(sslVersion, v, null); }

  //endregion Property "sslVersion"

  //region Property "usernameAndPassword"

  /**
   * Slot for the {@code usernameAndPassword} property.
   * @see #getUsernameAndPassword
   * @see #setUsernameAndPassword
   */
  public static final Property usernameAndPassword = newProperty(64, new BUsernameAndPassword(), null);

  /**
   * Get the {@code usernameAndPassword} property.
   * @see #usernameAndPassword
   */
  public BUsernameAndPassword getUsernameAndPassword() { return (BUsernameAndPassword)get(usernameAndPassword); }

  /**
   * Set the {@code usernameAndPassword} property.
   * @see #usernameAndPassword
   */
  public void setUsernameAndPassword(BUsernameAndPassword v) { set(usernameAndPassword, v, null); }

  //endregion Property "usernameAndPassword"

  //region Type

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BGenericMqttAuthenticator.class);

  //endregion Type

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/
  @Override
  public INiagaraMqttClient connect(BAbstractMqttDevice device) throws Exception
  {
    // Kept for enableAndDisableFields, which has no other reference to the device.
    this.device = device;
    if(mqttClientPaho == null)
    {
      mqttClientPaho = new MqttClientPaho(this);
    }

    // A client that is already connected is returned untouched, so repeated connects share one
    // session.
    if(mqttClientPaho != null && !mqttClientPaho.isConnected())
    {
      mqttClientPaho.connect();
    }
    return mqttClientPaho;
  }

  @Override
  public void disconnect() throws Exception
  {
    if(mqttClientPaho != null)
    {
      mqttClientPaho.disconnect();
    }
  }

  @Override
  public void started() throws Exception
  {
    super.started();
    // Ensures a client id exists before any connect, since the client reads it through
    // getClientID.
    if(getClientID().isEmpty())
    {
      setClientID(MqttClientPaho.generateClientId());
    }
  }
  @Override
  public void changed(Property property, Context context)
  {
    super.changed(property, context);
    // Runs after any property change. Example: switching to Anonymous sets credentials to 65,
    // empties the username, resets the password and sets sslVersion to 1; returning to
    // UserLoginOverSSL restores 64 and 0.
    if(get(connectionType) == BMqttConnectionType.UserLoginOverSSL)
    {
      setFlags(usernameAndPassword,64);
      setFlags(sslVersion,0);
    }else
    {
      // Every non-login type drops stored credentials, so a username and password never outlive
      // the switch away from UserLoginOverSSL.
      setFlags(usernameAndPassword,65);
      getUsernameAndPassword().setUsername("");
      getUsernameAndPassword().setPassword(BPassword.DEFAULT);
      // Among the non-login types, only Anonymous gets sslVersion flag 1; the rest keep 0.
      if(get(connectionType) != BMqttConnectionType.Anonymous)
      {
        setFlags(sslVersion,0);
      }else
      {
        setFlags(sslVersion,1);
      }
    }
  }

  @Override
  public void enableAndDisableFields(int flag)
  {
    // device is null until connect has run, so calling this earlier throws.
    device.enableAndDisableFields(flag);
    setFlags(brokerEndpoint,flag);
    setFlags(brokerPort,flag);
    setFlags(connectionType,flag);
    // OR-ing 0x40 keeps bit 64 on the client id whatever flag is passed; for example, flag 1 gives
    // 65 and flag 0 gives 64.
    setFlags(clientID,flag | 0x40);
    // The flag argument is ignored for the credentials: they get 64 only with UserLoginOverSSL and
    // no live broker connection, and 65 in every other case.
    if(getConnectionType() == BMqttConnectionType.UserLoginOverSSL && !((BAbstractMqttDevice)getDevice()).isClientConnectedToBroker())
    {
      setFlags(usernameAndPassword,64);
    }else
    {
      setFlags(usernameAndPassword,65);
    }

    setFlags(sslVersion,flag);
  }
  @Override
  public BNDevice getDevice()
  {
    return (BNDevice) getParent();
  }
  @Override
  public String getCertificateAlias()
  {
    // Certificate aliases are not part of this connection path, so callers reading
    // IBasicMqttOptions must allow null here.
    return null;
  }

  private BAbstractMqttDevice device;
  private INiagaraMqttClient mqttClientPaho;
}

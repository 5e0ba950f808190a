/*
 * Authenticator that connects a device to an AWS IoT broker, with the client certificate chosen by
 * alias. connect builds a single MqttClientAwsIoT around this authenticator, which supplies the
 * endpoint, port, client id and alias, and connects it only when it is not already connected.
 * disconnect closes that same client. The certificateAlias property uses certificate-alias field
 * editors in Workbench and in the web UI. enableAndDisableFields pushes one flag value to the
 * parent device and to the connection properties together.
 */
package com.tridium.mqttClientDriver.authenticator.aws;

import com.tridium.mqttClientDriver.BAbstractMqttDevice;
import com.tridium.mqttClientDriver.authenticator.IBasicMqttOptions;
import com.tridium.mqttClientDriver.clients.INiagaraMqttClient;
import com.tridium.mqttClientDriver.clients.aws.MqttClientAwsIoT;
import com.tridium.ndriver.BNDevice;

import javax.baja.mqttClientDriver.authenticator.BAbstractMqttAuthenticator;
import javax.baja.nre.annotations.Facet;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BFacets;
import javax.baja.sys.BString;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

@NiagaraType
@NiagaraProperty(
  name = "certificateAlias",
  type = "String",
  defaultValue = "",
  facets = {
    @Facet("BFacets.make(BFacets.FIELD_EDITOR, BString.make(\"workbench:CertificateAliasFE\"))"),
    @Facet("BFacets.make(BFacets.UX_FIELD_EDITOR, BString.make(\"webEditors:CertificateAliasEditor\"))")
  }
)
public class BAwsMqttAuthenticator extends BAbstractMqttAuthenticator implements IBasicMqttOptions
{

/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/
/*@ $com.tridium.mqttClientDriver.authenticator.aws.BAwsMqttAuthenticator(2288009828)1.0$ @*/

  //region Property "certificateAlias"

  /**
   * Slot for the {@code certificateAlias} property.
   * @see #getCertificateAlias
   * @see #setCertificateAlias
   */
  public static final Property certificateAlias = newProperty(0, "",BFacets.make(BFacets.make(BFacets.FIELD_EDITOR, BString.make("workbench:CertificateAliasFE")),BFacets.make(BFacets.UX_FIELD_EDITOR, BString.make("webEditors:CertificateAliasEditor"))));

  /**
   * Get the {@code certificateAlias} property.
   * @see #certificateAlias
   */
  public String getCertificateAlias() { return getString(certificateAlias); }

  /**
   * Set the {@code certificateAlias} property.
   * @see #certificateAlias
   */
  public void setCertificateAlias(String v) { setString(certificateAlias, v, null); }

  //endregion Property "certificateAlias"

  //region Type

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BAwsMqttAuthenticator.class);

  //endregion Type

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

  @Override
  public INiagaraMqttClient connect(BAbstractMqttDevice device) throws Exception
  {
    // The client is created on first use and kept in the field, so every later connect and
    // disconnect acts on the same instance.
    if(mqttAwsClient == null)
    {
      mqttAwsClient = new MqttClientAwsIoT(this);
    }

    // Skipping connect on a live client lets repeated calls return the existing session, while a
    // client left by disconnect is reconnected here.
    if(mqttAwsClient != null && !mqttAwsClient.isConnected())
    {
      mqttAwsClient.connect();
    }
    return mqttAwsClient;
  }

  @Override
  public void disconnect() throws Exception
  {
    // If connect never ran there is no client, and this does nothing; the client is kept so the
    // next connect can reuse it.
    if(mqttAwsClient != null)
    {
      mqttAwsClient.disconnect();
    }
  }
  @Override
  public void enableAndDisableFields(int flag)
  {
    // getDevice casts the parent, so this authenticator must sit under a BAbstractMqttDevice;
    // otherwise the cast throws.
    BAbstractMqttDevice device = (BAbstractMqttDevice) getDevice();
    device.enableAndDisableFields(flag);
    // The same flag goes on endpoint, port, client id and alias, so all four lock or unlock
    // together with the device.
    setFlags(brokerEndpoint,flag);
    setFlags(brokerPort,flag);
    setFlags(clientID,flag);
    setFlags(certificateAlias,flag);
  }

  @Override
  public BNDevice getDevice()
  {
    return (BNDevice) getParent();
  }
  private MqttClientAwsIoT mqttAwsClient;
}

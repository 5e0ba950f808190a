package com.tridium.mqttClientDriver.proxyExt.publishers;

import javax.baja.nre.annotations.NiagaraType;
import javax.baja.status.BStatusEnum;
import javax.baja.status.BStatusValue;
import javax.baja.sys.BEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * This class implements a MQTT Enum publisher point.
 *
 */
@NiagaraType
public class BMqttEnumObjectPublishExt extends BMqttClientAbstractPublisherPoint {

  /*
  -----------------------------------------------------------------------------------------
    begin block for microGen BMqttEnumObjectPublishExt
  -----------------------------------------------------------------------------------------
   */

  public Type getType() { return TYPE; }
  public static final Type TYPE =  Sys.loadType(BMqttEnumObjectPublishExt.class);

  /*
  -----------------------------------------------------------------------------------------
    end block for BMqttEnumObjectPublishExt
  -----------------------------------------------------------------------------------------
   */

  /**
   * Gets the selected enum value (tag or ordinal based on the 'sendEnumAs' property of the device)
   * @return the selected enum value (tag or ordinal based on the 'sendEnumAs' property of the device)
   */
  @Override
  protected String getMessageToPublish() {
    String selectedVal = "";
    // Only the exact string "true" selects tags; any other value sends the ordinal.
    boolean sendTag = "true".equals(getDevice().get("sendEnumAs").toString());

    BStatusValue statusValue = getWriteValue();
    BEnum statusEnum = ((BStatusEnum) statusValue).getEnum();

    if(sendTag) {
      selectedVal = statusEnum.getTag();
    }
    else {
      // Ordinal mode sends the integer as decimal text, for example ordinal 3 becomes "3".
      selectedVal = Integer.toString(statusEnum.getOrdinal());
    }
    return selectedVal;
  }

  /**
   * Checks if the value that will be sent is of the expected type.
   * If the device's 'sendEnumAs' property is set to true any message is accepted, otherwise
   * the message needs to be a number.
   * @param message the message to check
   * @return <code>true</code> if the message is of the correct type, otherwise <code>false</code>
   */
  @Override
  public boolean checkIfMessageIsOfCorrectType(String message) {
    boolean sendAsTag = "true".equals(getDevice().get("sendEnumAs").toString());

    if(!sendAsTag) {
      try {
        // In ordinal mode the message must parse as a number; a null message throws and is
        // rejected. In tag mode any message, including null, passes.
        Double.parseDouble(message);
      }
      catch (Exception e) {
        return false;
      }
    }
    return true;
  }
}

package com.tridium.mqttClientDriver.proxyExt.subscribers;

import com.tridium.mqttClientDriver.clients.INiagaraMessage;

import java.util.logging.Level;

import javax.baja.nre.annotations.NiagaraType;
import javax.baja.status.BStatusEnum;
import javax.baja.sys.BDynamicEnum;
import javax.baja.sys.BEnumRange;
import javax.baja.sys.LocalizableRuntimeException;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * This class implements a MQTT Enum subscriber point.
 *
 */
@NiagaraType
public class BMqttEnumObjectSubscribeExt extends BMqttClientAbstractSubscriberPoint {

  /*
  -----------------------------------------------------------------------------------------
    begin block for microGen BMqttEnumObjectSubscribeExt
  -----------------------------------------------------------------------------------------
   */

  public Type getType() { return TYPE; }
  public static final Type TYPE =  Sys.loadType(BMqttEnumObjectSubscribeExt.class);

  /*
  -----------------------------------------------------------------------------------------
    end block for BMqttEnumObjectSubscribeExt
  -----------------------------------------------------------------------------------------
   */

  /**
   * Save the value of the subscribed message to the point as an enum.
   * If the device's 'sendEnumAs' property is set to tag then the saved message, must be a
   * valid tag of the enum.
   *
   * @param message the message that was received
   */
  @Override
  public void saveValueToPoint(INiagaraMessage message) {
    byte[] byteMsg = message.getMessagePayload();
    if (!isValidPayload(byteMsg)) {
      logger.warning("Invalid message.");
      return;
    }

    String msg = new String(message.getMessagePayload());
    // Tag mode is chosen only when sendEnumAs reads exactly "true", matching the publisher.
    boolean sendTag = "true".equals(getDevice().get("sendEnumAs").toString());

    BDynamicEnum enumValue = null;
    BEnumRange enumRange = null;
    int ordinal = 0;

    try {

      // Assumes the point facets carry an enum range under "range"; if missing, the null leads to
      // the generic invalid format failure below.
      enumRange = (BEnumRange) getPointFacets().getFacet("range");
      if(sendTag) {
        if (!enumRange.isTag(msg)) { //check if message is an enum tag
          throw new LocalizableRuntimeException("abstractMqttDriver", "invalidEnumData");
        }
        // Tag mode example: in a range with tag "on" at ordinal 1, the message "on" stores ordinal
        // 1.
        ordinal = enumRange.tagToOrdinal(msg);
      }
      else {
        // Ordinal mode needs a plain integer; "1.0" throws NumberFormatException and lands in the
        // generic handler.
        ordinal = Integer.parseInt(msg);
        if (!enumRange.isOrdinal(ordinal)) {
          throw new LocalizableRuntimeException("abstractMqttDriver", "invalidEnumData");
        }
      }
      enumValue = BDynamicEnum.make(ordinal, enumRange);
      BStatusEnum val = new BStatusEnum(enumValue);
      readOk(val);
    }

    catch(LocalizableRuntimeException lre) {
      // Invalid tags or out-of-range ordinals report the invalidEnumData message, separate from
      // parse errors.
      readFail(lre.getMessage());
      logger.fine(lre.getMessage());
    }
    catch (Exception e) {
      String exceptionMessage = lex.get("invalidEnumSubscriberFormat");
      readFail(exceptionMessage);
      logger.warning(exceptionMessage + e.getMessage());

      if(logger.isLoggable(Level.FINE))
        e.printStackTrace();

    }
  }
}

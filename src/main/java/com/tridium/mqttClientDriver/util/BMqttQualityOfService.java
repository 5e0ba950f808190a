/*
 * Fixes MQTT quality of service to three levels whose ordinals equal the protocol QoS numbers 0, 1
 * and 2, so an ordinal is the QoS number itself. The make methods rebuild an instance from an
 * ordinal or tag through the shared range. The display tag override shows a readable name with the
 * level number in brackets. Fire and forget is the default.
 */
package com.tridium.mqttClientDriver.util;

import javax.baja.nre.annotations.NiagaraEnum;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.nre.annotations.Range;
import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Enum that specifies the quality of service for the MQTT message.
 * <li>
 * {@code FireAndForget}, QoS level 0.
 * </li>
 * <li>
 * {@code AtLeastOnce}, QoS level 1.
 * </li>
 * <li>
 * {@code ExactlyOnce}, QoS level 2.
 * </li>
 * 
 *
 */        

@NiagaraType

@NiagaraEnum (
   range = {
     @Range (value = "FireAndForget",
       flags = {},
       facets = {}
     ),
     @Range (value = "AtLeastOnce",
       flags = {},
       facets = {}),
     @Range (value = "ExactlyOnce",
       flags = {},
       facets = {})
   }
 )

public final class BMqttQualityOfService
  extends BFrozenEnum
{

////////////////////////////////////////////////////////////////
// Static Ordinal Definitions
////////////////////////////////////////////////////////////////

  public static final int FIRE_AND_FORGET = 0;
  // The ordinal order matches the range tags, so ordinal 2 stands for ExactlyOnce, the QoS 2
  // level.
  public static final int AT_LEAST_ONCE = 1;
  public static final int EXACTLY_ONCE = 2;

////////////////////////////////////////////////////////////////
// Frozen Enum Instance Definitions
////////////////////////////////////////////////////////////////

  public static final BMqttQualityOfService FireAndForget = new BMqttQualityOfService(FIRE_AND_FORGET);
  public static final BMqttQualityOfService AtLeastOnce = new BMqttQualityOfService(AT_LEAST_ONCE);
  public static final BMqttQualityOfService ExactlyOnce = new BMqttQualityOfService(EXACTLY_ONCE);

  public static BMqttQualityOfService make(int ordinal)
  {
    // Any instance reaches the shared range, so FireAndForget is only a handle; make(1) returns
    // AtLeastOnce.
    return (BMqttQualityOfService)FireAndForget.getRange().get(ordinal, false);
  }

  public static BMqttQualityOfService make(String tag)
  {
    return (BMqttQualityOfService)FireAndForget.getRange().get(tag);
  }

  private BMqttQualityOfService(int ordinal) { super(ordinal); }

  // The default is level 0, the lightest delivery guarantee of the three.
  public static final BMqttQualityOfService DEFAULT = FireAndForget;

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BMqttQualityOfService.class);


  @Override
  public String getDisplayTag(Context cx)
  {
    int ordinal = getOrdinal();
    // Maps the ordinal to the label shown to users. The default branch covers FIRE_AND_FORGET, so
    // ordinal 0 gives "Fire And Forget (0)".
    switch (ordinal)
    {    
      case AT_LEAST_ONCE:
        return "Atleast Once (1)";
        
      case EXACTLY_ONCE:
        return "Exactly Once (2)";
        
      default:
        return "Fire And Forget (0)";
    }
  }
  
}

/*
 * Interface for a video event source, which reports the type of event it raises and the topic on
 * which it fires events.
 */
package com.tridium.videoDriver.event;

import com.tridium.videoDriver.enums.BVideoEventTypesEnum;

import javax.baja.sys.BInterface;
import javax.baja.sys.Sys;
import javax.baja.sys.Topic;
import javax.baja.sys.Type;

public interface BIVideoEventSource extends BInterface
{
   public BVideoEventTypesEnum getEventTypeEnum();
   public Topic getVideoEventTopic();
   
   public static final Type TYPE = Sys.loadType(BIVideoEventSource.class);
}

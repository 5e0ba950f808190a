package com.tridium.videoDriver.event;

import javax.baja.sys.Action;
import javax.baja.sys.BVector;
import javax.baja.sys.Sys;
import javax.baja.sys.Topic;
import javax.baja.sys.Type;

/**
 * Retrieves video events and reports the result through its topics.
 */
public class BVideoEventRecall
        extends BVector
{
  /*-
  class BVideoEventRecall
  {
    actions
    {
      retrieveEvents( param: BRetrieveActionParam )
    }

    topics
    {
      retrieveOk( event: BRetrieveTopicEvent )
      retrieveFailed( event: BRetrieveActionParam ) 
    }
  }
  -*/
/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

////////////////////////////////////////////////////////////////
// Action "retrieveEvents"
////////////////////////////////////////////////////////////////

  /**
   * Slot for the {@code retrieveEvents} action.
   * @see com.tridium.videoDriver.event.BVideoEventRecall#retrieveEvents(BRetrieveActionParam param)
   */
  public static final Action retrieveEvents = newAction(16, new BRetrieveActionParam(), null);
  
  /**
   * Invoke the {@code retrieveEvents} action.
   * @see com.tridium.videoDriver.event.BVideoEventRecall#retrieveEvents
   */
  public void retrieveEvents(BRetrieveActionParam param) { invoke(retrieveEvents, param, null); }

////////////////////////////////////////////////////////////////
// Topic "retrieveOk"
////////////////////////////////////////////////////////////////

  /**
   * Slot for the {@code retrieveOk} topic.
   * @see com.tridium.videoDriver.event.BVideoEventRecall#fireRetrieveOk
   */
  public static final Topic retrieveOk = newTopic(0, null);
  
  /**
   * Fire an event for the {@code retrieveOk} topic.
   * @see com.tridium.videoDriver.event.BVideoEventRecall#retrieveOk
   */
  public void fireRetrieveOk(BRetrieveTopicEvent event) { fire(retrieveOk, event, null); }

////////////////////////////////////////////////////////////////
// Topic "retrieveFailed"
////////////////////////////////////////////////////////////////

  /**
   * Slot for the {@code retrieveFailed} topic.
   * @see com.tridium.videoDriver.event.BVideoEventRecall#fireRetrieveFailed
   */
  public static final Topic retrieveFailed = newTopic(0, null);
  
  /**
   * Fire an event for the {@code retrieveFailed} topic.
   * @see com.tridium.videoDriver.event.BVideoEventRecall#retrieveFailed
   */
  public void fireRetrieveFailed(BRetrieveActionParam event) { fire(retrieveFailed, event, null); }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////
  
  @Override
  public Type getType() { return TYPE; }

  /** Static type singleton for BVideoEventRecall. */
  public static final Type TYPE = Sys.loadType(BVideoEventRecall.class);
  
/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

  /**
   *  Handler for the retrieveEvents action.  Does nothing here; subclasses
   *  provide the driver-specific retrieval.
   */
  public void doRetrieveEvents(BRetrieveActionParam param)
  {
  }
  
  /**
   *  Wraps the retrieved events in a BRetrieveTopicEvent, naming them e0, e1, ...,
   *  and fires it on the retrieveOk topic.
   */
  public void eventListRetrieved(BVideoEvent[] eventList, BRetrieveActionParam retrieveActionParam)
  {
    // A new topic event is built on each call, so each retrieval fires its own list together with
    // the parameter that requested it.
    BRetrieveTopicEvent retrieveTopicEvent = new BRetrieveTopicEvent();
    retrieveTopicEvent.setRetrieveParam(retrieveActionParam);
    BVector eventVector = retrieveTopicEvent.getEventList();
    for (int i=0; i<eventList.length; ++i)
    {
      // Slot names follow array order, for example three events give e0, e1 and e2; a null element
      // reaches add unchanged.
      eventVector.add("e" + i, eventList[i]);
    }
    // Fired even when eventList is empty, so listeners see a finished retrieval with no events; a
    // null array throws before the fire.
    fireRetrieveOk(retrieveTopicEvent);
  }

}

package com.tridium.event.sources;

import javax.baja.event.BEvent;
import javax.baja.event.BEventService;
import javax.baja.event.BEventSource;
import javax.baja.history.BHistoryEvent;
import javax.baja.history.BHistoryService;
import javax.baja.history.HistoryEventListener;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Bridge between HistoryService and EventService. 
 * Listens for HistoryEvents from BHistoryService and sends them to EventService. 
 *
 */
public class BHistoryEventSource extends BEventSource implements HistoryEventListener 
{
  ////////////////////////////////////////////////////////////////
  // Construction
  ////////////////////////////////////////////////////////////////
  @Override
  public Type getType() { return TYPE; }

  public static final Type TYPE = Sys.loadType(BHistoryEventSource.class);

  ////////////////////////////////////////////////////////////////
  // Service Overrides
  ////////////////////////////////////////////////////////////////
  @Override
  public void started() 
  {
    //Listens for history events
    BHistoryService hs = (BHistoryService)Sys.getService(BHistoryService.TYPE);
    // Registers only when the database exists and is open. Otherwise it warns and receives no
    // history events until the next start.
    if(hs.getDatabase() != null && hs.getDatabase().isOpen())
      hs.getDatabase().addHistoryEventListener(this);
    else
      BEventService.log.warning("HistoryEventSource unable to access history database.");
  }

  @Override
  public void stopped() 
  {
    //Stops listening for history events
    BHistoryService hs = (BHistoryService)Sys.getService(BHistoryService.TYPE);
    // Removal needs only a database, not an open one, so a listener added while open is removed
    // after a close.
    if(hs.getDatabase() != null)
      hs.getDatabase().removeHistoryEventListener(this);
 }

  /**
   * Method that takes incoming HistoryEvent from the HistoryEventListener
   * and puts it into the EventService's processing queue.
   */
  public void historyEvent(BHistoryEvent evt) 
  {
    BEvent event = new BEvent();
    // A clone is stored so the routed BEvent does not share the incoming history event.
    event.setValue((BHistoryEvent)evt.clone());
    process(event);
  }
}

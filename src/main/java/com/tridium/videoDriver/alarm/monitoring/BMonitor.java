package com.tridium.videoDriver.alarm.monitoring;

import java.util.logging.Logger;

import javax.baja.naming.BOrd;
import javax.baja.sys.Action;
import javax.baja.sys.BComponent;
import javax.baja.sys.BIMixIn;
import javax.baja.sys.BObject;
import javax.baja.sys.BValue;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * The base class for a monitor.  
 * It provides the mechanism for signaling the monitored action (signalNotification),
 * keeps the last value signaled, and raises the notification type
 * defined by the derived monitor. <p>
 * <p>
 * A signaled value is only accepted when the monitor is enabled and the
 * monitor source is of the type defined by getMonitorSourceType(). <p>
 */
public abstract class BMonitor extends BComponent implements BIMixIn
{

// @formatter:off
/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/
/*! DO NOT EDIT THIS SECTION !*/

  //////////////////////////////////////////////////////////////////////////
  // Enabled Property
  //////////////////////////////////////////////////////////////////////////
    
  /**
   * This flag indicates whether this monitor is enabled.  It is convenient
   * to disable temporarily a monitor without having to remove the 
   * monitor or its link. 
   * @see #getEnabled
   * @see #setEnabled
   */
  public static final Property enabled = newProperty(0, true, null);
    
  /**
   * This flag indicates whether this monitor is enabled.  It is convenient
   * to disable temporarily a monitor without having to remove the 
   * monitor or its link. 
   * @see #enabled
   */
  public boolean getEnabled() { return getBoolean(enabled); }
    
  /**
   * This flag indicates whether this monitor is enabled.  It is convenient
   * to disable temporarily a monitor without having to remove the 
   * monitor or its link. 
   * @see #enabled
   */
  public void setEnabled(boolean v) { setBoolean(enabled,v,null); }
    
  //////////////////////////////////////////////////////////////////////////
  // SourceToMonitor Property
  //////////////////////////////////////////////////////////////////////////
    
  /**
   * This is the Ord of the object that is to be monitored.
   * @see #getSourceToMonitor
   * @see #setSourceToMonitor
   */
  public static final Property sourceToMonitor = newProperty(0, BOrd.DEFAULT, null);
    
  /**
   * This is the Ord of the object that is to be monitored.
   * @see #sourceToMonitor
   */
  public BOrd getSourceToMonitor() { return (BOrd)get(sourceToMonitor); }
    
  /**
   * This is the Ord of the object that is to be monitored.
   * @see #sourceToMonitor
   */
  public void setSourceToMonitor(BOrd v) { set(sourceToMonitor,v,null); }
    
  //////////////////////////////////////////////////////////////////////////
  // LastValueSignaled Property
  //////////////////////////////////////////////////////////////////////////
    
  /**
   * This is the last value passed to signalNotification().
   * @see #getLastValueSignaled
   * @see #setLastValueSignaled
   */
  public static final Property lastValueSignaled = newProperty(4, new BComponent(), null);
    
  /**
   * This is the last value passed to signalNotification().
   * @see #lastValueSignaled
   */
  public BValue getLastValueSignaled() { return (BValue)get(lastValueSignaled); }
    
  /**
   * This is the last value passed to signalNotification().
   * @see #lastValueSignaled
   */
  public void setLastValueSignaled(BValue v) { set(lastValueSignaled,v,null); }

  //////////////////////////////////////////////////////////////////////////
  // signalNotification Action
  //////////////////////////////////////////////////////////////////////////
    
  /**
   * Signals a value to this monitor.  If the monitor is enabled and its
   * source is valid, the value is stored as the last value signaled and a
   * notification is raised.
   */
  public static final Action signalNotification = newAction(4, new BComponent(), null);
    
  /**
   * Signals a value to this monitor.  If the monitor is enabled and its
   * source is valid, the value is stored as the last value signaled and a
   * notification is raised.
   */
  public void signalNotification(BValue parameter) { invoke(signalNotification,parameter,null); }

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/
// @formatter:on

  //////////////////////////////////////////////////////////////////////////
  // Type
  //////////////////////////////////////////////////////////////////////////
  public Type getType()
  {
    return TYPE;
  }

  public static final Type TYPE = Sys.loadType(BMonitor.class);

  //////////////////////////////////////////////////////////////////////////////////
  // Actions 
  //////////////////////////////////////////////////////////////////////////////////
  public void doSignalNotification(BValue item)
  {
    if (!getEnabled()) return; 
    
    if (monitorSourceValid()) 
    {
      setLastValueSignaled(item.newCopy());
      raiseNotification();
    }
    else
    {
      log.info("The monitor source type is invalid for use with this "+
               "monitor ("+ getType().toString()+")");            
    }    
  }
  
  //////////////////////////////////////////////////////////////////////////////////
  // Public 
  //////////////////////////////////////////////////////////////////////////////////

  
  private boolean monitorSourceValid()
  {
    BObject monitorSource = getMonitorSource();
    if (monitorSource == null) return false;
    return monitorSource.getType().is(getMonitorSourceType());
  }
  
  /**
   * This method returns the monitor source as defined in the SourceToMonitor
   * property.
   * @return the monitor source BObject, or null if the SourceToMonitor
   * ord is null.
   */
  public BObject getMonitorSource()
  {
    if (getSourceToMonitor().isNull()) return null;
    return getSourceToMonitor().get(this);
  }
  
  private void raiseNotification()
  {
    Type notType = getNotificationType();
    if (!notType.is(BMonitorNotification.TYPE)) return;
    BMonitorNotification notification = (BMonitorNotification)notType.getInstance();
    notification.setMonitorOrd(getHandleOrd());
    notification.raise(true);
  }
  
  /**
   * @return the monitor source type used for validation of the 
   * monitor source.
   */
  protected abstract Type getMonitorSourceType();
  
  /**
   * @return the notification type to generate
   */
  protected abstract Type getNotificationType();
    
  //////////////////////////////////////////////////////////////////////////////////
  // Private 
  //////////////////////////////////////////////////////////////////////////////////

  private Logger      log                          = Logger.getLogger("monitor");
}

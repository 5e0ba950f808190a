/*
 * Holds event sources in a folder that accepts only an event service or another such folder as
 * parent and rejects other folders as children. While running, it blocks adding or renaming an
 * event source to a name the event service already resolves to a non-default source. checkAdd and
 * checkRename share this name test before deferring to BFolder.
 */
package com.tridium.event;

import javax.baja.alarm.BAlarmClass;
import javax.baja.event.BEventService;
import javax.baja.event.BEventSource;
import javax.baja.naming.BOrd;
import javax.baja.naming.BOrdList;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BIcon;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.IllegalNameException;
import javax.baja.sys.LocalizableRuntimeException;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BFolder;

/**
 * BEventSourceFolder is used as a container for BEventSources.
 * 
 */
public class BEventSourceFolder  
  extends BFolder
{
  
  
////////////////////////////////////////////////////////////////
// Overrides
//  //////////////////////////////////////////////////////////////// 

   @Override
   public Type getType() { return TYPE; }
   public static final Type TYPE = Sys.loadType(BEventSourceFolder.class);     

   /**
    * Verifies that the name is valid.
    */
   @Override
   public void checkAdd(String name, BValue value, int flags, BFacets facets, Context cx) 
   {
      if( isRunning() &&  value.getType().is(BEventSource.TYPE))  
      {
         if(name != null)
         {
            // Looks up the event service by ord on each check, and only while the folder is
            // running.
            BEventService service = (BEventService)BOrd.make("service:event:EventService").get(this);
            BEventSource eventSource = service.getEventSource(name);    
              
            // Rejects the name "defaultSource" itself, and any name for which the service returns
            // a source not named "defaultSource". For example, adding "pump" passes when the
            // lookup returns "defaultSource", but throws when it returns a source named "pump".
            if(name.equals("defaultSource") || !eventSource.getName().equals("defaultSource"))
              throw new LocalizableRuntimeException("event", "DuplicateEventSource", new String[]{name});
            
         }  
      }  
      
      // Base folder checks still run after the name test passes. They also run for values that are
      // not event sources, and whenever the folder is not running.
      super.checkAdd(name, value, flags, facets, cx);
      
   }
   
   /**
    * Verifies that the name is valid.
    */
   @Override
   public void checkRename(Property prop, String to, Context cx) 
   {
      // This check runs only when the renamed property's type is BEventSource, as in checkAdd.
      if( isRunning() && prop.getType().is(BEventSource.TYPE))
      {
         BEventService service = (BEventService)BOrd.make("service:event:EventService").get(this);
         BEventSource eventSource = service.getEventSource(to);
          
         // Same rule as checkAdd, but a failure here throws IllegalNameException instead of
         // LocalizableRuntimeException.
         if(to.equals("defaultSource") || !eventSource.getName().equals("defaultSource"))
            throw new IllegalNameException("event", "DuplicateEventSource", new String[]{to});
      
      }
      
      super.checkRename(prop, to, cx);
   }
   
   

/**
* Only a BEventService or a BEventSourceFolder can be a parent.
*/

public boolean isParentLegal(BComponent c)
{

   if(  (c instanceof BEventService) || (c instanceof BEventSourceFolder)) return true;
   else return false;
}

/**
 * Folders other than a BEventSourceFolder can not be a child.
 */

public boolean isChildLegal(BComponent c)
{
    
  // Plain folders are refused, while BEventSourceFolder and non-folder components fall through to
  // the base rule.
  if(c.getType().is(BFolder.TYPE) && !c.getType().is(BEventSourceFolder.TYPE) ) return false;
  else return super.isChildLegal(c);
      
}

/**
 * Get the icon.
 */
public BIcon getIcon() { return icon; }

/**
 * Layers the event badge over the standard folder image.
 */
private static final BIcon icon =  BIcon.make(BOrdList.make(new BOrd[]{BOrd.make("module://icons/x16/folder.png"),  BOrd.make("module://event/icons/eventBadge.png") }));   
 
}

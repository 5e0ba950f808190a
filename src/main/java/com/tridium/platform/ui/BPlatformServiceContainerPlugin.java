package com.tridium.platform.ui;

import com.tridium.platform.BPlatformServiceContainer;
import com.tridium.platform.BSystemPlatformService;

import javax.baja.agent.AgentFilter;
import javax.baja.agent.AgentList;
import javax.baja.sys.BComponentEvent;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.util.BTitlePane;
import javax.baja.workbench.view.BWbComponentView;
import javax.baja.workbench.view.BWbView;

public class BPlatformServiceContainerPlugin
   extends BWbComponentView
{
/*
* @returns BType
*/
   public Type getType() { return TYPE; }

/**
* Static initializer for the type.
*/
   public static final Type TYPE = Sys.loadType(BPlatformServiceContainerPlugin.class);

  /* The child view */
  private BWbView view = null;

/*
* 
* @param value
* @param contextIn
*/
protected void doLoadValue(BObject value, Context contextIn) throws Exception  
{
  //Register for component events on the value
  BPlatformServiceContainer container = (BPlatformServiceContainer)value;
  // Events are registered on the container so that they can be passed on to the child view.
  registerForComponentEvents(container, 5);
  
  //Now if we don't have any children load the default view
  BSystemPlatformService[] kids = (BSystemPlatformService[])container.getChildren(BSystemPlatformService.class);
  // With no platform service children, the container's own default view is shown, leaving this
  // plugin out of the agent list so it does not load itself.
  if (kids.length == 0)
  {
     AgentList agents = value.getAgents(contextIn).filter(AgentFilter.is(BWbView.TYPE));
     agents.remove(getType().getTypeInfo().getAgentInfo());
     setContent(new BTitlePane(getTypeDisplayName(contextIn), view = (BWbView)agents.getDefault().getInstance()));
     view.loadValue(value, contextIn);
     view.activated();
  }
  else
  {
     // Otherwise the default view of the first child service is shown, and its modifications mark
     // this plugin modified.
     setContent(new BTitlePane(getTypeDisplayName(contextIn), 
                               view=(BWbView)
                               kids[0].getAgents(contextIn).filter(
                                  AgentFilter.is(BWbView.TYPE)).getDefault().getInstance()));
     view.loadValue(kids[0], contextIn);
     view.activated();

     // Forward on any changes
     linkTo(view, BWbView.pluginModified, setModified);
  }
}

/*
* 
* @param value
* @param contextIn
* @return BObject
*/
protected BObject doSaveValue(BObject value, Context contextIn) throws Exception  
{
  // Saving is handed to the child view, and the container itself is returned unchanged.
  view.saveValue(contextIn);
  return value;
}
/*
* Forward on to the view
*/
public final void activated()
{
  super.activated();

  // The child view exists only after a value has been loaded.
  if(view != null)
     view.activated();
}
/*
* Forward to the view
*/
public final void deactivated()
{
  super.deactivated();

  if (view != null)
     view.deactivated();

}

/**
 * Handle a component event for the child plugin
 * @param evt - the component event.
 */
public void handleComponentEvent(BComponentEvent evt)
{
   // Component events are passed on only when the child view is itself a component view.
   if (view != null && view instanceof BWbComponentView)
   {
      ((BWbComponentView)view).handleComponentEvent(evt);
   }
}

}

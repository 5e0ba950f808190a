package com.tridium.exporttags.tags;

import com.tridium.exporttags.BNiagaraExportTag;
import com.tridium.nv.NiagaraVirtualUtil;

import javax.baja.category.BCategoryMask;
import javax.baja.job.BJob;
import javax.baja.nd.BINiagaraStation;
import javax.baja.nre.util.TextUtil;
import javax.baja.sys.Action;
import javax.baja.sys.BComponent;
import javax.baja.sys.BLink;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Subscriber;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BFolder;
import javax.baja.util.BWsAnnotation;

/**
 * BComponentTag is used to export a component, child hierarchy, and optional action information.
 *
 */
public final class BComponentTag
  extends BNiagaraExportTag
{
  
/*+------------------------------------------------------------------------+
  | BComponentTag CLASS LITERALS                                                 |
  +------------------------------------------------------------------------+*/
    
  /**
   * @return TYPE.
   */
  public Type getType()  { return TYPE; }
  public static final Type TYPE = Sys.loadType(BComponentTag.class);

/*+------------------------------------------------------------------------+
  | IMPLEMENTATION METHODS                                                          |
  +------------------------------------------------------------------------+*/
  
  /**
   * @return The object type that the created folder will reference.
   */
  protected Type getFolderType() { return BFolder.TYPE; }

  
  /**
   * Performs the join operation including copying the target's property values and subscribing to the target.
   */
  protected void doJoin(BINiagaraStation remote, BJob job, Subscriber subscriber, BCategoryMask mask, Context cx) throws Exception 
  {
    //Get our target.
    BComponent target = getParent().asComponent();
    
    //Subscribe for changes on both the component and its parents.
    subscriber.subscribe(target);
    // The target must have a parent component, since that parent is subscribed as well.
    subscriber.subscribe(target.getParent().asComponent());
    
    //Find or create the instance under the target parent, named after the component.
    newComp = (BComponent)NiagaraVirtualUtil.findInstance(getTargetParent(), target.getName(), target.getType());

    //Copy unhidden, unreadonly properties to the new target component.
    Property[] targetProps = target.getPropertiesArray();
    // Links, annotations, export tags, hidden and readonly properties are skipped; excluding
    // BNiagaraExportTag keeps this tag and its siblings out of the copy.
    for (int i = 0; i < targetProps.length; i++)
    {
      if (!targetProps[i].getType().is(BLink.TYPE) && 
          !targetProps[i].getType().is(BWsAnnotation.TYPE) &&
          !targetProps[i].getType().is(BNiagaraExportTag.TYPE) &&
          !Flags.isHidden(target, targetProps[i]) &&
          !Flags.isReadonly(target, targetProps[i]))
      {
        //If the property is frozen, the instance should exist and must be set.
        if (targetProps[i].isFrozen())
          newComp.set(targetProps[i], target.get(targetProps[i]).newCopy(true), cx);
        //If the property is dynamic, the instance may not exist.
        else
        {
          // A dynamic property is looked up by name, because the new component's slot is a
          // different Property object from the target's.
          Property p = newComp.getProperty(targetProps[i].getName());
          if (p == null)
          {
            // Values are copied with newCopy so the target's own values are not placed under a
            // second parent.
            newComp.add(targetProps[i].getName(), target.get(targetProps[i]).newCopy(true), cx);
          }
          else
          {
            newComp.set(p, target.get(targetProps[i]).newCopy(true), cx);
          }
        }
      }
    }
    
    //Update the display name on the target parent.
    updateTargetDisplayName(getTargetParent(), target.getName(), target);
    // newComp is kept in a field because doPostJoin reads it; doPostJoin relies on doJoin having
    // run first on this tag.
    addTarget(target.getName(), newComp, cx);
  }
  
  
  /**
   * Performs any post-copy work necessary.  Subscriptions are already setup.
   */
  protected void doPostJoin(BINiagaraStation remote, BJob job, Subscriber subscriber, BCategoryMask mask, Context cx) 
    throws Exception
  {
    //Look for a postJoin Action on the component and execute it if found.
    Action a = newComp.getAction("postJoin");
    // Components without a postJoin action get no post-join step.
    if(a == null)
      return;
    
    //Invoke the action and add the results to the job's log for display.
    BValue retVal = newComp.invoke(a, null, cx);
    // A null result means there is nothing to log.
    if(retVal == null)
      return;
    
    // Multi-line results are split on newlines and trimmed, giving one job log entry per line.
    String[] logEntries = TextUtil.splitAndTrim(retVal.toString(), '\n');
    for(int j = 0; j < logEntries.length; j++)
    {
      job.log().message(logEntries[j]);
    }
  }
  
  //Used across calls to preserve the component reference.
  private BComponent newComp;
}

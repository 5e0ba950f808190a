/*
 * An action with no parameter and no return value. When invoked on a component, it calls reload on
 * each direct child of type BNiagaraVirtualPxView. It then raises a notification whose title and
 * message come from the module lexicon.
 */
package com.tridium.nd.ui.px;

import javax.baja.sys.BAction;
import javax.baja.sys.BComponent;
import javax.baja.sys.BString;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BNotification;
import javax.baja.util.Lexicon;

/**
 * BReloadVirtualPxAction reloads every BNiagaraVirtualPxView child
 * of the target and raises a notification for the user.
 */
public class BReloadVirtualPxAction
  extends BAction
{

////////////////////////////////////////////////////////////////
// Property
////////////////////////////////////////////////////////////////

  // Type

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BReloadVirtualPxAction.class);

  /**
   * Returning null declares that the action takes no argument, and invoke does not read arg.
   */
  @Override
  public Type getParameterType() { return null; }

  @Override
  public BValue getParameterDefault() { return null; }
  
////////////////////////////////////////////////////////////////
// Action
////////////////////////////////////////////////////////////////

  @Override
  public BValue invoke(BComponent target, BValue arg) throws Exception
  {   
    // Only direct children of this type are reloaded; other children of the target are left alone.
    BNiagaraVirtualPxView[] nvPxViews = (BNiagaraVirtualPxView[])target.getChildren(BNiagaraVirtualPxView.class);
    
    for (BNiagaraVirtualPxView nvPxView : nvPxViews)
      nvPxView.reload();

    // now notify user that reload may have completed
    try
    {
      // Any exception while building or raising the notification is caught and dropped, so the
      // reloads already done still end in a normal return.
      BNotification notify = new BNotification();
      notify.add("title", notifyTitle);
      notify.add("message", notifyMsg);
      notify.raise(false);
    }
    catch (Exception e)
    {
    }

    return null; 
  }

  @Override
  public Type getReturnType() 
  { 
    return null;
  }

  /**
   * Static fields initialize in textual order, so TYPE is already set when its module is used here
   * to load the lexicon; both strings are then resolved once, at class load.
   */
  private static Lexicon lex = Lexicon.make(TYPE.getModule(), (Context)null);
  private static BString notifyTitle = BString.make(lex.get("virtual.reloadPx.title"));
  private static BString notifyMsg = BString.make(lex.get("virtual.reloadPx.message"));
}

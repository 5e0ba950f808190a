/*
 * Edits an auto-logoff settings object with three child editors: an enabled flag, a use-default
 * flag and a logoff period. Each child's changes mark this editor modified, and the two flags also
 * fire actions that recompute which children are read-only. The use-default editor is editable
 * only while enabled is on. The period is editable only while enabled is on and use-default is
 * off, and every child is read-only whenever this editor is. Loading copies each property, with
 * its slot facets, into its child; saving writes each child back into the same object and returns
 * it.
 */
package com.tridium.workbench.user;

import com.tridium.workbench.fieldeditors.BBooleanFE;
import com.tridium.workbench.fieldeditors.BRelTimeFE;

import javax.baja.nre.annotations.AgentOn;
import javax.baja.nre.annotations.NiagaraAction;
import javax.baja.nre.annotations.NiagaraActions;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.Action;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BComplex;
import javax.baja.sys.BObject;
import javax.baja.sys.BValue;
import javax.baja.sys.BasicContext;
import javax.baja.sys.Context;
import javax.baja.sys.Flags;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BLabel;
import javax.baja.ui.pane.BGridPane;
import javax.baja.user.BAutoLogoffSettings;
import javax.baja.util.Lexicon;
import javax.baja.workbench.fieldeditor.BWbFieldEditor;

/**
 * BAutoLogoffSettingsFE manages an <code>BAutoLogoffSettings</code> object.
 */
@NiagaraType(agent = @AgentOn(types = { "baja:AutoLogoffSettings" }))
@NiagaraActions(
{
  @NiagaraAction(name = "useDefaultModified"),
  @NiagaraAction(name = "enabledModified")
})
public class BAutoLogoffSettingsFE
  extends BWbFieldEditor
{
////////////////////////////////////////////////////////////////
// Actions
////////////////////////////////////////////////////////////////

  /**
   * The useDefaultModified event. The useDefault input changed.
   * An event of this type has no value or arg.
   */
  public void useDefaultModified()
  {
    // Invoking the action slot makes the framework call doUseDefaultModified.
    invoke(useDefaultModified, null, null);
  }
  
  /**
   * Callback for a 'useDefaultModified' action.
   */
  public void doUseDefaultModified() throws Exception
  {
    // disable logoff period if use default is selected
    logoffPeriod.setReadonly(((BBoolean)useDefault.saveValue()).getBoolean() || isReadonly());
  }

  /** Slot for the {@code useDefaultModified} action. */
  public static final Action useDefaultModified = newAction(0, null);

  /**
   * The enabledModified event. The enabled input changed.
   * An event of this type has no value or arg.
   */
  public void enabledModified()
  {
    invoke(enabledModified, null, null);
  }
  
  /**
   * Callback for a 'enabledModified' action.
   */
  public void doEnabledModified() throws Exception
  {
    // disable useDefaultPeriod input and logoffPeriod 
    // if autoLogoffEnabled is not selected
    boolean enabledValue = ((BBoolean)enabled.saveValue()).getBoolean();
    boolean def = ((BBoolean)useDefault.saveValue()).getBoolean();
    // For example, with enabled on, use-default on and this editor writable, use-default stays
    // editable and the period becomes read-only.
    useDefault.setReadonly(!enabledValue || isReadonly());
    logoffPeriod.setReadonly(!enabledValue || def || isReadonly());
  }

  /** Slot for the {@code enabledModified} action. */
  public static final Action enabledModified = newAction(0, null);

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BAutoLogoffSettingsFE.class);

////////////////////////////////////////////////////////////////
// Constructor
////////////////////////////////////////////////////////////////

  /**
   * Default constructor
   */
  public BAutoLogoffSettingsFE()
  {
    // Two columns give one row per setting: the label on the left and its editor on the right, for
    // three rows in all.
    BGridPane pane = new BGridPane(2);
    enabled = new BBooleanFE();
    useDefault = new BBooleanFE();
    logoffPeriod = new BRelTimeFE();

    pane.add(null, new BLabel(lex.getText("autoLogoffSettingsFE.autoLogoffEnabled")));
    pane.add(null, enabled);
    pane.add(null, new BLabel(lex.getText("autoLogoffSettingsFE.useDefaultAutoLogoffPeriod")));
    pane.add(null, useDefault);
    pane.add(null, new BLabel(lex.getText("autoLogoffSettingsFE.autoLogoffPeriod")));
    pane.add(null, logoffPeriod);

    setContent(pane);
    // Both links fire on the same pluginModified event, so changing the enabled flag marks the
    // editor modified and also reruns enabledModified.
    linkTo(null, enabled,      BBooleanFE.pluginModified,   setModified);
    linkTo(null, enabled,      BBooleanFE.pluginModified,   enabledModified);
    linkTo(null, enabled,      BBooleanFE.actionPerformed,  actionPerformed);
    // Changing use-default likewise marks the editor modified and reruns useDefaultModified to
    // update the period's read-only state.
    linkTo(null, useDefault,   BBooleanFE.pluginModified,   setModified);
    linkTo(null, useDefault,   BBooleanFE.pluginModified,   useDefaultModified);
    linkTo(null, useDefault,   BBooleanFE.actionPerformed,  actionPerformed);
    linkTo(null, logoffPeriod, BRelTimeFE.pluginModified,   setModified);
    linkTo(null, logoffPeriod, BRelTimeFE.actionPerformed,  actionPerformed);
  }

////////////////////////////////////////////////////////////////
// BWbFieldEditor
////////////////////////////////////////////////////////////////

  /**
   * Sets the read-only state of the plug-in.
   */
  protected void doSetReadonly(boolean readonly)
  {
    // These defaults apply if reading a child fails: use-default off and enabled on. The read-only
    // state then depends only on the readonly argument.
    boolean def = false;
    boolean ena = true;
    try
    {
      def = ((BBoolean)useDefault.saveValue()).getBoolean();
      ena = ((BBoolean)enabled.saveValue()).getBoolean();
    }
    catch (Exception e) 
    { 
      // ignore 
    }
    
    enabled.setReadonly(readonly);
    useDefault.setReadonly(!ena || readonly);
    // For example, enabled off makes both use-default and the period read-only, even when this
    // editor itself is writable.
    logoffPeriod.setReadonly(def || !ena || readonly);
  }

  /**
   * Load the underlying widget with the property.
   */
  protected void doLoadValue(BObject value, Context cx)
  {
    BAutoLogoffSettings autoLogoff = (BAutoLogoffSettings)value;    

    BComplex parent = autoLogoff.getParent();
    if (parent != null)
    {
      // The read-only state follows the parent's flags on the slot holding these settings. A
      // settings object with no parent keeps the current state. This runs before the children are
      // loaded, so doSetReadonly still sees their previous values.
      setReadonly(Flags.isReadonly(parent, autoLogoff.getPropertyInParent()));
    }

    // Each child gets a context carrying that property's slot facets, so it is configured by the
    // same facets as the property.
    enabled.loadValue(BBoolean.make(autoLogoff.getAutoLogoffEnabled()),
      new BasicContext(cx, autoLogoff.getSlotFacets(BAutoLogoffSettings.autoLogoffEnabled)));

    useDefault.loadValue(BBoolean.make(autoLogoff.getUseDefaultAutoLogoffPeriod()),
      new BasicContext(cx, autoLogoff.getSlotFacets(BAutoLogoffSettings.useDefaultAutoLogoffPeriod)));

    logoffPeriod.loadValue(autoLogoff.getAutoLogoffPeriod(),
      new BasicContext(cx, autoLogoff.getSlotFacets(BAutoLogoffSettings.autoLogoffPeriod)));

    // readonly state defaults
    if (!autoLogoff.getAutoLogoffEnabled())
    {
      // This block only sets children read-only and never clears the flag, so it tightens whatever
      // state doSetReadonly left.
      useDefault.setReadonly(true);
      logoffPeriod.setReadonly(true);
    }
    else if (autoLogoff.getUseDefaultAutoLogoffPeriod())
    {
      logoffPeriod.setReadonly(true);
    }
  }

  /**
   * Save the value from the underlying widget.
   */
  protected BObject doSaveValue(BObject value, Context cx)
    throws Exception
  {
    BAutoLogoffSettings autoLogoff = (BAutoLogoffSettings)value;
    autoLogoff.getParentComponent();

    // Each child's value is written into the settings object passed in, using the caller's
    // context. The same instance is returned, changed in place, rather than a new copy.
    autoLogoff.set(BAutoLogoffSettings.autoLogoffEnabled, 
      (BValue)enabled.saveValue(cx), cx);
    autoLogoff.set(BAutoLogoffSettings.useDefaultAutoLogoffPeriod, 
      (BValue)useDefault.saveValue(cx), cx);
    autoLogoff.set(BAutoLogoffSettings.autoLogoffPeriod, 
      (BValue)logoffPeriod.saveValue(cx), cx);
      
    return autoLogoff;
  }

///////////////////////////////////////////////////////////////
// Attributes
///////////////////////////////////////////////////////////////

  private BBooleanFE enabled;
  private BBooleanFE useDefault;
  private BRelTimeFE logoffPeriod;
  
///////////////////////////////////////////////////////////////
// Statics
///////////////////////////////////////////////////////////////

  private static Lexicon lex = Lexicon.make("wbutil");
}

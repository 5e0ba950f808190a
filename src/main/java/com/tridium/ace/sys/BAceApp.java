package com.tridium.ace.sys;

import com.tridium.ace.component.BAceComponent;
import com.tridium.ace.component.ExecOrder;
import com.tridium.driver.util.DrUtil;

import javax.baja.nre.annotations.NiagaraAction;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.Action;
import javax.baja.sys.BFacets;
import javax.baja.sys.BIcon;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BAceApp is the top level component of an Ace application (object id 0), the "App" type of the
 * core.sys kit. It holds the app's components and orders their execution.
 */
@NiagaraType
@NiagaraProperty(
  name = "autoForceOrder",
  type = "boolean",
  defaultValue = "false"
)
@NiagaraProperty(
  name = "objectId",
  type = "int",
  defaultValue = "0",
  flags = 73,
  override = true
)
@NiagaraAction(
  name = "forceExeOrder"
)
public class BAceApp
  extends BAceComponent
{
/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

  /**
   * Slot for the {@code autoForceOrder} property.
   * When true, the execution order of every component is recomputed as the app is saved.
   * @see #getAutoForceOrder
   * @see #setAutoForceOrder
   */
  public static final Property autoForceOrder = newProperty(0, false, null);

  /**
   * Slot for the {@code objectId} property: the app is object 0 of its runtime.
   */
  public static final Property objectId = newProperty(73, 0, BFacets.make("min", 0));

  public boolean getAutoForceOrder() { return getBoolean(autoForceOrder); }

  public void setAutoForceOrder(boolean v) { setBoolean(autoForceOrder, v, null); }

  /**
   * Slot for the {@code forceExeOrder} action: recompute the execution order of every component.
   */
  public static final Action forceExeOrder = newAction(0, null);

  public void forceExeOrder() { invoke(forceExeOrder, null, null); }

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BAceApp.class);

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

  @Override
  public String getAceTypeName() { return "App"; }

  @Override
  public String getAceKitName() { return "core.sys"; }

  @Override
  public boolean isAceApp() { return true; }

  /**
   * The app's name: its slot name, or "App" at the root of a space (an open app file).
   */
  @Override
  public String getAceComponentName()
  {
    String n = getName();
    return n != null ? n : "App";
  }

  /**
   * The number of Ace components in the app (the app itself not counted).
   */
  public int getComponentCnt()
  {
    return DrUtil.getDecendantsByClass(this, BAceComponent.class).length;
  }

  /**
   * Recompute the execution order of every component.
   */
  public void doForceExeOrder()
  {
    ExecOrder.sort(this, true);
  }

  /**
   * Give an execution order to the components that have none yet.
   */
  public void autoOrder()
  {
    ExecOrder.sort(this, false);
  }

  @Override
  public BIcon getIcon() { return icon; }

  private static final BIcon icon = BIcon.std("application.png");
}

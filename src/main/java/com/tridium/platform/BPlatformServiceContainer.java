package com.tridium.platform;

import javax.baja.nav.BINavNode;
import javax.baja.nre.annotations.NiagaraAction;
import javax.baja.nre.annotations.NiagaraActions;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.nre.util.Array;
import javax.baja.sys.Action;
import javax.baja.sys.BComponent;
import javax.baja.sys.BIService;
import javax.baja.sys.BIcon;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BIRestrictedComponent;
import javax.baja.util.BServiceContainer;

/**
 * BPlatformServiceContainer
 *
 * This class holds the platform services and
 * hosts actions to call against these services.
 */
@NiagaraType
@NiagaraActions
({
  @NiagaraAction(name="sendThreadDumpToConsole"),
  @NiagaraAction(name="requestGarbageCollection"),
  @NiagaraAction(name="restartStation", flags = 128)
})
public class BPlatformServiceContainer
  extends BComponent
  implements BIService,
             BIRestrictedComponent
{
/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

  //region Action "sendThreadDumpToConsole"
  
  /**
   * Slot for the {@code sendThreadDumpToConsole} action.
   * @see #sendThreadDumpToConsole()
   */
  public static final Action sendThreadDumpToConsole = newAction(0, null);
  
  /**
   * Invoke the {@code sendThreadDumpToConsole} action.
   * @see #sendThreadDumpToConsole
   */
  public void sendThreadDumpToConsole() { invoke(sendThreadDumpToConsole, null, null); }
  
  //endregion Action "sendThreadDumpToConsole"
  
  //region Action "requestGarbageCollection"
  
  /**
   * Slot for the {@code requestGarbageCollection} action.
   * @see #requestGarbageCollection()
   */
  public static final Action requestGarbageCollection = newAction(0, null);
  
  /**
   * Invoke the {@code requestGarbageCollection} action.
   * @see #requestGarbageCollection
   */
  public void requestGarbageCollection() { invoke(requestGarbageCollection, null, null); }
  
  //endregion Action "requestGarbageCollection"
  
  //region Action "restartStation"
  
  /**
   * Slot for the {@code restartStation} action.
   * @see #restartStation()
   */
  public static final Action restartStation = newAction(128, null);
  
  /**
   * Invoke the {@code restartStation} action.
   * @see #restartStation
   */
  public void restartStation() { invoke(restartStation, null, null); }
  
  //endregion Action "restartStation"
  
  //region Type
  
  @Override
  public Type getType() { return TYPE; }
  /**
   * Type constructor for BPlatformServiceContainer.
   */
  public static final Type TYPE = Sys.loadType(BPlatformServiceContainer.class);
  
  //endregion Type

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/


  @Override
  public Type[] getServiceTypes()
  {
    // Registers under its own type so Sys.getService(BPlatformServiceContainer.TYPE) finds it when
    // platform.bog is saved.
    return new Type[] { TYPE };
  }

  @Override
  public void serviceStarted() throws Exception
  {
  }

  @Override
  public void serviceStopped() throws Exception
  {
  }

  // May only sit in a service container. Its children may only be platform services.
  public boolean isParentLegal(BComponent parent)
  {
    return parent instanceof BServiceContainer;
  }

  public boolean isChildLegal(BComponent child)
  {
    return child instanceof BPlatformService;
  }

  @Override
  public final void checkParentForRestrictedComponent(BComponent parent, Context cx)
  {
    // Uses the shared BIRestrictedComponent check with this container as the restricted component.
    // Subclasses cannot change it.
    BIRestrictedComponent.checkParentForRestrictedComponent(parent, this);
  }
  
  /////////////////////////////////////////////////////////////////////
  // Action methods
  /////////////////////////////////////////////////////////////////////

  public void doSendThreadDumpToConsole()
    throws Exception
  {
    // The three actions forward to the system platform service. The cast assumes the service
    // registered under that type is a BSystemPlatformService.
    BSystemPlatformService svc = (BSystemPlatformService) Sys.getService(BSystemPlatformService.TYPE);
    svc.sendThreadDumpToConsole();
  }

  public void doRequestGarbageCollection()
    throws Exception
  {
    BSystemPlatformService svc = (BSystemPlatformService) Sys.getService(BSystemPlatformService.TYPE);
    svc.requestGarbageCollection();
  }

  public void doRestartStation()
          throws Exception
  {
    BSystemPlatformService svc = (BSystemPlatformService) Sys.getService(BSystemPlatformService.TYPE);
    svc.restartStation();
  }

  /**
   * The system platform service is not shown as a nav child.
   *
   * @return the nav children without the system platform service
   */
  public BINavNode[] getNavChildren()
  {
    // The system platform service stays a real child and is only left out of navigation.
    Array<BINavNode> result = new Array<BINavNode>(BINavNode.class);
    BINavNode[] fromSuper = super.getNavChildren();

    for (BINavNode aFromSuper : fromSuper) {
      if (!(aFromSuper instanceof BSystemPlatformService)) {
        result.add(aFromSuper);
      }
    }
    // trim returns an array sized to the kept nodes, so the cast is to the element type given
    // above.
    return (BINavNode[]) result.trim();

  }
  
  @Override
  public BIcon getIcon() { return icon; }
  private static final BIcon icon = BIcon.std("platform.png");

}

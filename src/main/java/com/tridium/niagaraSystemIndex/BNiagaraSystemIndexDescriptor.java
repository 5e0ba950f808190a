package com.tridium.niagaraSystemIndex;

import com.tridium.fox.sys.BFoxClientConnection;
import com.tridium.nd.BNiagaraStation;
import com.tridium.systemIndex.BSystemIndexDescriptor;

import javax.baja.driver.util.BDescriptorState;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.Action;
import javax.baja.sys.BComponent;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.IllegalChildException;
import javax.baja.sys.IllegalParentException;
import javax.baja.sys.Property;
import javax.baja.sys.SlotCursor;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BIRestrictedComponent;
import javax.baja.util.IFuture;
import javax.baja.util.Invocation;

/**
 * BNiagaraSystemIndexDescriptor
 */
@NiagaraType
public abstract class BNiagaraSystemIndexDescriptor
  extends BSystemIndexDescriptor
  implements BIRestrictedComponent, BFoxClientConnection.Interest 
{
  /*-
  abstract class BNiagaraSystemIndexDescriptor
  -*/
  
/*-<editor-fold desc="Type">-*/
  
  /**
   * Niagara runtime Type.
   */
  @Override
  public Type getType() { return TYPE; }
  
  /**
   * The static Type instance.
   */
  public static final Type TYPE = Sys.loadType(BNiagaraSystemIndexDescriptor.class);

/*-</editor-fold>-*/

/*-<editor-fold desc="Overriding post() actions">-*/

  /**
   * Posts an Action for asynchronous invocation.  When the system index
   * service is operational, the default executor is used; otherwise the
   * invocation is posted to the NiagaraStation's worker.
   */
  @Override
  protected IFuture postExecute(Action action, BValue arg, Context cx)
  {
    // Defaults to the station worker when the service cannot be reached or queried.
    boolean useDefaultExecutor = false;
    try
    {
      useDefaultExecutor = getSystemIndexService().isOperational();
    }
    catch (Exception e)
    {
      // catch exception if we can't access the executor
    }

    if (useDefaultExecutor)
    {
      return super.postExecute(action, arg, cx);
    }

    try
    {
      BNiagaraStation station = (BNiagaraStation) getDevice();
      // Posting to the station worker gives no future, so callers receive null on this path.
      station.getWorker().postAsync(new Invocation(this, action, arg, cx));
      return null;
    }
    catch (Exception e)
    {
      // A failed post is recorded as an execution failure unless the descriptor is idle; the
      // exception is still rethrown.
      if (getState() != BDescriptorState.idle)
      {
        executeFail(e);
      }
      throw e;
    }
  }

/*-</editor-fold>-*/

/*-<editor-fold desc="BIRestrictedMixIn">-*/
  /**
   * Check the parent type and ensure that we aren't a duplicate of this type.
   */
  @Override
  public final void checkParentForRestrictedComponent(BComponent parent, Context cx)
  {
    // Only a system index device extension may hold this descriptor.
    if (!parent.getType().is(BNiagaraSystemIndexDeviceExt.TYPE))
    {
      throw new IllegalParentException("baja", "IllegalParentException.parentAndChild",
        new Object[] { parent.getType(), getType() });
    }
    
    SlotCursor<Property> slots = parent.getProperties();
    // Any other slot of the same concrete class is a duplicate; this descriptor itself is skipped
    // so re-checking an installed one passes.
    while(slots.next(getClass()))
    {
      if (slots.get() != this)
      {
        throw new IllegalChildException("niagaraSystemIndex", "niagaraSystemIndex.duplicateStationIndexer", new Object[] { getType() });
      }
    }
  }
  
/*-</editor-fold>-*/
}

package com.tridium.nd.sysdef;

import com.tridium.nd.BNiagaraNetwork;
import com.tridium.util.BRetryableAction;

import javax.baja.nd.BStationRole;
import javax.baja.nre.annotations.Facet;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BFacets;
import javax.baja.sys.BRelTime;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Retryable action that persists its parent provider station through a SysDef provider session and
 * schedules syncs when anything changed.
 */
@NiagaraType
@NiagaraProperty(
  name = "delay",
  type = "BRelTime",
  defaultValue = "BRelTime.makeSeconds(2)",
  facets = @Facet("BFacets.make(\"min\", BRelTime.makeSeconds(1))")
)
@NiagaraProperty(
  name = "retryInterval",
  type = "BRelTime",
  defaultValue = "BRelTime.makeSeconds(30)",
  facets = @Facet("BFacets.make(\"min\", BRelTime.makeSeconds(15))")
)
public class BPersistTask extends BRetryableAction
{

/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

////////////////////////////////////////////////////////////////
// Property "delay"
////////////////////////////////////////////////////////////////

  /**
   * Slot for the <code>delay</code> property.
   * @see #getDelay
   * @see #setDelay
   */
  public static final Property delay = newProperty(0, BRelTime.makeSeconds(2), BFacets.make("min", BRelTime.makeSeconds(1)));

  /**
   * Get the property value of <code>delay</code>.
   * @see #delay
   */
  public BRelTime getDelay() { return (BRelTime)get(delay); }

  /**
   * Set the property value of <code>delay</code>.
   * @see #delay
   */
  public void setDelay(BRelTime v) { set(delay, v, null); }

////////////////////////////////////////////////////////////////
// Property "retryInterval"
////////////////////////////////////////////////////////////////

  /**
   * Slot for the <code>retryInterval</code> property.
   * @see #getRetryInterval
   * @see #setRetryInterval
   */
  public static final Property retryInterval = newProperty(0, BRelTime.makeSeconds(30), BFacets.make("min", BRelTime.makeSeconds(15)));

  /**
   * Get the property value of <code>retryInterval</code>.
   * @see #retryInterval
   */
  public BRelTime getRetryInterval() { return (BRelTime)get(retryInterval); }

  /**
   * Set the property value of <code>retryInterval</code>.
   * @see #retryInterval
   */
  public void setRetryInterval(BRelTime v) { set(retryInterval, v, null); }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BPersistTask.class);

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/


  protected void doExecution() throws Exception
  {
    ProviderSession session = null;
    try
    {
      // Assumes the parent is a BProviderStation whose own parent is the BNiagaraNetwork.
      BNiagaraNetwork network = (BNiagaraNetwork)getParent().getParent();
      session = network.getSysDefProvider().createSession( "persist", null );
      BResolveBits updated = session.persist( (BProviderStation)getParent() );
      // Syncs in both directions only if persist reported changed bits; NONE means nothing needs
      // pushing.
      if ( !updated.equals( BResolveBits.NONE ) )
      {
        network.scheduleSync( BStationRole.subordinate );
        network.scheduleSync( BStationRole.supervisor );
      }
    }
    finally
    {
      // The session is closed even when persist throws; it is null only if createSession failed.
      if ( session != null )
        session.close();
    }
  }

}

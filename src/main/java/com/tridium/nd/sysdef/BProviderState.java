/*
 * A frozen enum of five provider lifecycle states with ordinals 0 to 4, where running is the
 * default. make resolves an instance from an ordinal or a tag through running's range, and each
 * is* predicate compares only the ordinal.
 */
package com.tridium.nd.sysdef;

import javax.baja.nre.annotations.NiagaraEnum;
import javax.baja.nre.annotations.Range;
import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

@NiagaraEnum(
  range = {
    @Range("running"),
    @Range("stopping"),
    @Range("stopped"),
    @Range("starting"),
    @Range("unrecoverableError")
  },
  defaultValue = "running"
)
public final class BProviderState extends BFrozenEnum
{

/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

  public static final int RUNNING = 0;
  public static final int STOPPING = 1;
  public static final int STOPPED = 2;
  public static final int STARTING = 3;
  public static final int UNRECOVERABLE_ERROR = 4;

  public static final BProviderState running = new BProviderState(RUNNING);
  public static final BProviderState stopping = new BProviderState(STOPPING);
  public static final BProviderState stopped = new BProviderState(STOPPED);
  public static final BProviderState starting = new BProviderState(STARTING);
  public static final BProviderState unrecoverableError = new BProviderState(UNRECOVERABLE_ERROR);

  public static BProviderState make(int ordinal)
  {
    return (BProviderState)running.getRange().get(ordinal, false);
  }

  public static BProviderState make(String tag)
  {
    return (BProviderState)running.getRange().get(tag);
  }

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BProviderState.class);

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

  private BProviderState(int ordinal)
  {
    super(ordinal);
  }
  
  // DEFAULT is the same instance as running, so comparing either by identity gives the same
  // result.
  public static final BProviderState DEFAULT = running;

  public final boolean isRunning() { return getOrdinal() == RUNNING; }
  public final boolean isStopping() { return getOrdinal() == STOPPING; }
  public final boolean isStopped() { return getOrdinal() == STOPPED; }
  public final boolean isStarting() { return getOrdinal() == STARTING; }
  public final boolean isUnrecoverable() { return getOrdinal() == UNRECOVERABLE_ERROR; }
}

package com.tridium.bacnetOws;

import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BThreadPoolWorker;
import javax.baja.util.Queue;
import javax.baja.util.ThreadPoolWorker;
import javax.baja.util.Worker;

/**
 * BBacnetThreadPoolWorker is a pool of worker threads of the BACnet
 * workstation network (its writes go through one), named by a prefix.
 */
@NiagaraType
public class BBacnetThreadPoolWorker
  extends BThreadPoolWorker
{
  public BBacnetThreadPoolWorker() {}

  public BBacnetThreadPoolWorker(String name)
  {
    this.name = name;
  }

  /** The worker, with its queue, made on first use. */
  public synchronized Worker getWorker()
  {
    if (worker == null) worker = new ThreadPoolWorker(new Queue());
    return worker;
  }

  /** The workers' threads are named by the prefix. */
  protected String getWorkerThreadName() { return name; }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BBacnetThreadPoolWorker.class);

  private String name = "BnWkr";
  private ThreadPoolWorker worker;
}

/*
 * Contract for a named queue of BValue items, with immediate and timed dequeue and peek, bulk
 * filtering that keeps or drops matches, and an explicit load step.
 */
package com.tridium.orion.priv.util;

import java.util.List;

import javax.baja.nre.util.IFilter;
import javax.baja.sys.BValue;

public interface IPersistentQueue
{
  public String getQueueName();

  public boolean isEmpty();

  public int size();

  public void clear();

  public void enqueue(BValue o);

  public BValue dequeue();

  public BValue dequeue(long queueTimeout)
    throws InterruptedException;

  public List<BValue> filter(IFilter filter,  boolean keep);

  public BValue peek();

  public BValue peek(long queueTimeout)
    throws InterruptedException;  

  public void load();  
}

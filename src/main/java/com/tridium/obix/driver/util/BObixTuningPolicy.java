/*
 * Adds a poll frequency property to the standard driver tuning policy, so oBIX proxies sharing the
 * policy share one polling rate.
 */
package com.tridium.obix.driver.util;

import javax.baja.driver.point.BTuningPolicy;
import javax.baja.driver.util.BPollFrequency;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BObixTuningPolicy is a tuning policy with the poll frequency
 * of the oBIX proxies that use it.
 */
@NiagaraType
@NiagaraProperty(name = "pollFrequency", type = "driver:PollFrequency", defaultValue = "BPollFrequency.normal")
public class BObixTuningPolicy
  extends BTuningPolicy
{
  /**
   * No facets and a default of normal, as the annotation declares.
   */
  public static final Property pollFrequency = newProperty(0, BPollFrequency.normal, null);
  public BPollFrequency getPollFrequency() { return (BPollFrequency)get(pollFrequency); }
  public void setPollFrequency(BPollFrequency v) { set(pollFrequency, v, null); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BObixTuningPolicy.class);
}

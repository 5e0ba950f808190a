/*
 * Declares the Niagara interface for a component that holds an IO status blob and per-column
 * counts. It parses status from received bytes and exposes digital inputs by column and analog
 * inputs by channel.
 */
package com.tridium.nrio.components;

import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BBlob;
import javax.baja.sys.BInterface;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

@NiagaraType
public interface BINrioIoStatus extends BInterface
{
  Type TYPE = Sys.loadType(BINrioIoStatus.class);

  BBlob getIoStatus();
  public void setIoStatus(BBlob status);

  //Clear the Total and Di counts
  void doClearTotals();

  //Read the IO Status from the given bytes
  boolean readIoStatus(byte[] bytes, int length, int device);

  void updateCounts(int count, long value);
  void addTotalCount(int hspNuColms, long l);
  void setCountHighSpeedDi(int hspCol, long l);
  boolean getDi(int col);
  int getAi(int channel);
  public void setTotalCounts(int col, long l);
  public long getTotalCounts(int column);
  public long getDiCounts(int column);
  /**
   * Delegates to the blob from getIoStatus, so it needs that blob to be set.
   */
  default byte[] copyBytes() { return getIoStatus().copyBytes(); }

  /**
   * Defaults to 8; implementations may override it.
   */
  default int getMaxUiInstance() { return 8; }
  
  boolean hasFirstUpdate();
}

package com.tridium.ddf.comm.defaultComm;

import com.tridium.ddf.comm.IDdfDataFrame;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * The unsolicited manager of a driver that takes no unsolicited frames: it runs no thread and drops
 * what it is given.
 */
public class BDdfNullUnsolicitedMgr
  extends BDdfUnsolicitedMgr
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BDdfNullUnsolicitedMgr.class);

  public void processUnsolicitedFrame(IDdfDataFrame unsolicitedFrame)
  {
  }
}

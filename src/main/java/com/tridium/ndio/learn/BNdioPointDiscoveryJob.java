/*
 * A job that lists a board's points from the counts stored on the board rather than by querying
 * hardware. It must be built with the board's point device extension, whose parent is taken as the
 * board; run clears old entries, then adds one BNdioPointEntry per universal input, boolean output
 * and analog output, reporting progress at 33, 67 and 100 percent.
 */
package com.tridium.ndio.learn;

import com.tridium.ndio.BNdioBoard;
import com.tridium.ndio.enums.BNdioIoTypeEnum;
import com.tridium.ndio.point.BNdioPointDeviceExt;

import javax.baja.job.BSimpleJob;
import javax.baja.log.Log;
import javax.baja.sys.BComponent;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Discovers points on an ndio board.
 *
 */
public class BNdioPointDiscoveryJob extends BSimpleJob
{

  public Type getType() { return TYPE; }    
  public static final Type TYPE = Sys.loadType(BNdioPointDiscoveryJob.class);

  
  public BNdioPointDiscoveryJob()
  {
    super();
  }
  
  public BNdioPointDiscoveryJob(BNdioPointDeviceExt ext)
  {
    this.ext = ext;
  } 

////////////////////////////////////////////////////////////////
// Run 
////////////////////////////////////////////////////////////////

  public void run(Context cx)
  {
    // The no-argument constructor leaves ext null, so a job created that way fails here before
    // touching anything.
    if(ext==null)
      throw new IllegalStateException("Must submit thru ndioPointDeviceExt.submitDiscoveryJob()");

    log().start("Point discovery");
    
    // clear out old entries
    removeAll();

    progress(0);

    BComponent container = new BComponent();

    // The cast assumes the extension sits directly under a BNdioBoard.
    BNdioBoard board = (BNdioBoard)ext.getParent();
    
    // first discover universal inputs
    BNdioPointEntry entry;
    int i;
    for (i = 0; i < board.getUiCount(); i++)
    {
      // Addresses and child names are 1-based: with a uiCount of 2 the job adds universalInput1
      // and universalInput2 at addresses 1 and 2.
      entry = new BNdioPointEntry(BNdioIoTypeEnum.universalInput, i+1);
      add("universalInput"+(i+1), entry);
      log().success("Identified universal input @ "+(i+1));
    }
    
    progress(33);
    for (i = 0; i < board.getBoCount(); i++)
    {
      entry = new BNdioPointEntry(BNdioIoTypeEnum.booleanOutput, i+1);
      add("booleanOutput"+(i+1), entry);
      log().success("Identified boolean output @ "+(i+1));
    }
    progress(67);    
    for (i = 0; i < board.getAoCount(); i++)
    {
      entry = new BNdioPointEntry(BNdioIoTypeEnum.analogOutput, i+1);
      add("analogOutput"+(i+1), entry);
      log().success("Identified analog output @ "+(i+1));
    }
   progress(100);
    
    log().success("Discovery done");

  }

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////
  
  static final Log log = Log.getLog("ndio");
  
  private BNdioPointDeviceExt ext = null;
}

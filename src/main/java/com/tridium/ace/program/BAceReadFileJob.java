/*
 * Background job that reads one named file from one device and keeps its contents as a blob for
 * the getData action. The device ord in the parameters is resolved against the network, the file
 * is read through the device's readFile, and a read failure is logged and marks the job failed.
 */
package com.tridium.ace.program;

import com.tridium.ace.BAceDevice;
import com.tridium.ace.BAceNetwork;
import com.tridium.ace.datatypes.BAceReadFileParams;

import javax.baja.job.BSimpleJob;
import javax.baja.nre.annotations.NiagaraAction;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.Action;
import javax.baja.sys.BBlob;
import javax.baja.sys.BString;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

@NiagaraType
@NiagaraAction(
  name = "getData",
  returnType = "BBlob",
  flags = 4
)
public class BAceReadFileJob extends BSimpleJob {

  /**
   * Slot for the <code>getData</code> action.
   *
   * @see #getData()
   */
  public static final Action getData = newAction(4, null);


  /**
   * Invokes the <code>getData</code> action.
   *
   * @see #getData
   */
  public BBlob getData() {
    return (BBlob)
      invoke(getData, null, null);
  }


  /**
   * The <code>Type</code> for this class.
   */
  public Type getType() {
    return TYPE;
  }

  
  public static final Type TYPE = Sys.loadType(BAceReadFileJob.class);
  
  public BAceReadFileJob()
  {
    
  }
  
  public BAceReadFileJob(BAceNetwork ace, BAceReadFileParams param)
  {
    this.ace = ace;
    this.param = param;
  }

  public void run(Context cx) throws Exception
  {
    String fileName = param.getAppFileName();
    // Resolves the ord from the parameters against the network given at construction.
    BAceDevice dev = (BAceDevice)param.getDev().resolve(ace).getComponent();
    if (dev != null)
    {
      try
      {
        blob = dev.readFile(BString.make(fileName));
        log().message("Uploaded " + dev.getDisplayName(null));
      }
      catch(Throwable e)
      {
        log().failed("Failed to upload " + dev.getDisplayName(null), e);
        // failed(e) records the job failure; blob stays unset, so getData then returns null.
        failed(e);
      }
    }
    else
    {
      // A device that resolves to null fails the job by throwing rather than through failed.
      throw new Exception("Failed to upload: device is null");
    }
  }
  
  /**
   * Returns the contents read by run, or null before a successful read.
   */
  public BBlob doGetData()
  {
    return blob;
  }
  
  private BBlob blob;
  private BAceNetwork ace;
  private BAceReadFileParams param;
  
}

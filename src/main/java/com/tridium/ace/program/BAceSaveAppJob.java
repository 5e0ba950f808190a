/*
 * Runs a job that asks one device to save its application and marks the job failed when the save
 * returns false or throws.
 */
package com.tridium.ace.program;

import com.tridium.ace.BAceDevice;

import javax.baja.job.BSimpleJob;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.Lexicon;

/**
 * Job for saving the application on a device.
 */
@NiagaraType
public class BAceSaveAppJob extends BSimpleJob
{

  /**
   * The <code>Type</code> for this class.
   */

  public Type getType() 
  { 
    return TYPE; 
  }

  
  public static final Type TYPE = Sys.loadType(BAceSaveAppJob.class);
  
  public BAceSaveAppJob()
  {
  }
  
  /**
   * Only this constructor sets dev; with the no-arg constructor run fails on a
   * NullPointerException.
   */
  public BAceSaveAppJob(BAceDevice dev)
  {
    this.dev = dev;
  }
  
  public void run(Context cx) throws Exception
  {
    try
    {
      if (dev.implSaveApp())
        log().success(LEX.get("ace.saveApp.complete"));
      else
      {
        // A false result is both logged and thrown, so the catch below ends the job through
        // failed(e).
        log().failed(LEX.get("ace.saveApp.failed"));
        throw new Exception(LEX.get("ace.saveApp.failed"));
      }
    }
    catch (Throwable e)
    {
      e.printStackTrace();
      failed(e);
     }
    
  }
    
  private static final Lexicon LEX = Lexicon.make("ace");
  private BAceDevice dev;
}

/*
 * Runs a background job that sends one application binary to a list of devices on an ACE network.
 * When the download parameters ask for it, run first decodes the binary to check that it has a
 * catalog, that its component count is within the license limit and that all its types load. The
 * type-check result is kept so the getMissingModules action can return it later. Each listed
 * device then has any App child removed, gets the file written and is restarted under its lock.
 * The errors and successes flags collected along the way decide how the job ends.
 */
package com.tridium.ace.program;

import com.tridium.ace.BAceDevice;
import com.tridium.ace.BAceNetwork;
import com.tridium.ace.app.App;
import com.tridium.ace.component.AceUtil;
import com.tridium.ace.component.BAceComponent;
import com.tridium.ace.datatypes.BAceDownloadParams;
import com.tridium.ace.json.JAppReader;
import com.tridium.ace.kit.Catalog;
import com.tridium.ace.sys.BAceApp;
import com.tridium.ace.util.LicenseUtil;
import com.tridium.driver.util.StringUtil;

import java.io.ByteArrayInputStream;
import java.util.HashMap;
import java.util.Map;

import javax.baja.job.BSimpleJob;
import javax.baja.naming.BOrd;
import javax.baja.nre.annotations.NiagaraAction;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.Action;
import javax.baja.sys.BString;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Job for downloading an application to multiple devices.
 */
@NiagaraType
@NiagaraAction(
  name = "getMissingModules",
  returnType = "BString",
  flags = 4
)
public class BAceAppDownloadJob extends BSimpleJob {

  /**
   * Slot for the <code>getMissingModules</code> action.
   *
   * @see #getMissingModules()
   */
  public static final Action getMissingModules = newAction(4, null);


  /**
   * Invokes the <code>getMissingModules</code> action.
   *
   * @see #getMissingModules
   */
  public BString getMissingModules() {
    return (BString)
      invoke(getMissingModules, null, null);
  }


  /**
   * The <code>Type</code> for this class.
   */
  public Type getType() {
    return TYPE;
  }

  
  public static final Type TYPE = Sys.loadType(BAceAppDownloadJob.class);

  public BAceAppDownloadJob()
  {
  }

  /**
   * Only this constructor sets ace and param; with the no-arg constructor run throws a
   * NullPointerException on param, which the outer catch turns into a "Download failed" result.
   */
  public BAceAppDownloadJob(BAceNetwork ace, BAceDownloadParams param)
  {
    this.ace = ace;
    this.param = param;
  }

  public void run(Context cx) throws Exception
  {
    try
    {
      // The bytes are read into fresh ByteArrayInputStreams for each decode step, because each
      // decode consumes its stream.
      byte[] bin  = param.getData().copyBytes();

      if (param.getCheckMissingModules())
      {
        // perform pre-checks
        JAppReader aceAppReader = new JAppReader(true);
        Catalog catalog = aceAppReader.decodeCatalog(new ByteArrayInputStream(bin));

        if (catalog == null)
        {
            errors = true;
            throw new Exception("catalog does not exist");
        }

        App app = aceAppReader.decode(new ByteArrayInputStream(bin), catalog);
        Map<Integer,BAceComponent> aceComponents = new HashMap<>();
        BAceApp aceApp = aceAppReader.buildComponentTree(app, aceComponents, catalog);

        // check component count
        int limit = LicenseUtil.getComponentLimit();
        // The limit check uses the tree built from the binary, so a failing application reaches no
        // device at all.
        if (aceApp.getComponentCnt() > limit)
        {
          errors = true;
          throw new Exception("There are more components than license permits");   
        }

        // verify types
        unloadedModules = aceAppReader.verifyTypes();
        // Only a result longer than one character counts as missing modules; an empty or
        // one-character string passes.
        if (unloadedModules.length() > 1)
        {
          errors = true;
          throw new Exception("missing modules");
        }
      }

      // A bad ord or a target that is not a BAceDevice throws here, inside the outer try, so no
      // device is downloaded at all.
      BAceDevice[] devs = getDevices(param.getAddressList());

      for (BAceDevice dev : devs)
      {
        // Null entries count as neither success nor error.
        if (dev == null) continue; 
       
        try
        {
          // clean up existing App comp
          if (dev.get("App") != null)
          {
            dev.remove("App");
            // Waits on the device's network after the removal, so the removal is processed before
            // the new file is written.
            AceUtil.asyncWait(dev.getAceNetwork());
          }
          
          // Writing and restarting under dev.lock keeps BAceViewApp's save-and-read, which holds
          // the same lock, from running between the two steps.
          synchronized (dev.lock)
          {
            AceFileUtil.writeFile(dev, param.getFileName(), bin);
            dev.implRestart();
          }
          dev.getPoints().implForceUpdate();
          log().message("Downloaded " + dev.getDisplayName(null));
          successes = true;
        }
        catch (Throwable e)
        {
          // A failure on one device is logged and flagged, and the loop goes on to the next
          // device.
          log().failed("Failed to download " + dev.getDisplayName(null), e);
          errors = true;
        }
      }
    }
    catch (Throwable e) { log().failed("General download failure", e); errors = true; }

    // The outer catch logs and flags an error, so this decides the job result: errors with no success fail it,
    // mixed results report partial failure, and all successes end normally.
    if ((errors) && (!successes)) { throw new Exception("Download failed"); }
    else if ((errors) && (successes)) { throw new Exception("Download completed with failures"); }
  }
  
  private BAceDevice[] getDevices(String s)
    throws Exception
  {
    // The address string is split into ords using BOrd.NULL as the element type, and each ord is
    // resolved relative to the network.
    BOrd[] ords = (BOrd[])StringUtil.getSimpleArray(s, BOrd.NULL);
    BAceDevice[] devs = new BAceDevice[ords.length];
    for (int i=0; i<ords.length; i++)
      devs[i] =  (BAceDevice)ords[i].resolve(ace).getComponent();

    return devs;
  }
  
  public BString doGetMissingModules()
  {
    // This returns null until the pre-check has run verifyTypes, and can return an empty string if
    // nothing is missing.
    if (unloadedModules == null)
      return null;
    return BString.make(unloadedModules);
  }
  
  private BAceNetwork ace;
  private BAceDownloadParams param;
  
  /**
   * Both flags can end up true, for example when two devices succeed and one throws, which yields
   * "Download completed with failures".
   */
  private boolean errors = false;
  private boolean successes = false;
  
  private String    unloadedModules = null;

}

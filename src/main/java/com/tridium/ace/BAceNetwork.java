package com.tridium.ace;

import com.tridium.ace.app.App;
import com.tridium.ace.component.BAceComponent;
import com.tridium.ace.datatypes.BAceDownloadParams;
import com.tridium.ace.datatypes.BAceReadFileParams;
import com.tridium.ace.json.JAppReader;
import com.tridium.ace.json.JComponent;
import com.tridium.ace.kit.AceSlot;
import com.tridium.ace.kit.Catalog;
import com.tridium.ace.kit.CatalogKit;
import com.tridium.ace.kit.KitRegistry;
import com.tridium.ace.program.BAceAppDownloadJob;
import com.tridium.ace.program.BAceReadFileJob;
import com.tridium.ace.sys.BAceApp;
import com.tridium.ace.util.LicenseUtil;
import com.tridium.ndriver.BNNetwork;
import com.tridium.ndriver.comm.NComm;
import com.tridium.ndriver.datatypes.BAddress;
import com.tridium.ndriver.datatypes.BCommConfig;
import com.tridium.ndriver.poll.BNPollScheduler;
import com.tridium.util.CompUtil;

import java.io.ByteArrayInputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import javax.baja.agent.AgentList;
import javax.baja.license.Feature;
import javax.baja.naming.BOrd;
import javax.baja.nre.annotations.NiagaraAction;
import javax.baja.nre.annotations.NiagaraActions;
import javax.baja.nre.annotations.NiagaraProperties;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.Action;
import javax.baja.sys.Context;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.Lexicon;

/**
 * The base AceNetwork.
 *
 */
@NiagaraType
@NiagaraProperties({
  @NiagaraProperty(name = "pollScheduler", type = "BNPollScheduler", defaultValue = "new BNPollScheduler()"),
  @NiagaraProperty(name = "commConfig", type = "BCommConfig", defaultValue = "new BCommConfig()")
})
@NiagaraActions({
  @NiagaraAction(name = "downloadApp", parameterType="BAceDownloadParams", defaultValue ="new BAceDownloadParams()", returnType="baja:Ord", flags=Flags.HIDDEN),
  @NiagaraAction(name = "uploadApp", parameterType="BAceReadFileParams", defaultValue ="new BAceReadFileParams()", returnType="baja:Ord", flags=Flags.HIDDEN)
})
public abstract class BAceNetwork extends BNNetwork
{
/*-  class BAceNetwork definition  -*/
////////////////////////////////////////////////////////////////
// Property "pollScheduler"
////////////////////////////////////////////////////////////////
  
  /**
   * Poll scheduler for handling poll requests which are prioritized, 
   * subscribed or asynchronous poll requests.
   * @see #getPollScheduler
   * @see #setPollScheduler
   */
  public static final Property pollScheduler = newProperty(0, new BNPollScheduler(), null);
  
  /**
   * Get the poll scheduler for handling poll requests which are 
   * prioritized, subscribed or asynchronous poll requests.
   * @see com.tridium.ndriver.poll.BNPollScheduler
   * @see #pollScheduler
   */
  public BNPollScheduler getPollScheduler() { return (BNPollScheduler)get(pollScheduler); }

  /**
   * Set the poll scheduler for handling poll requests which are 
   * prioritized, subscribed or asynchronous poll requests.
   * @see com.tridium.ndriver.poll.BNPollScheduler
   * @see #pollScheduler
   */
  public void setPollScheduler(BNPollScheduler p) { set(pollScheduler, p, null); }

////////////////////////////////////////////////////////////////
// Property "commConfig"
////////////////////////////////////////////////////////////////
  
  /**
   * Manages comm related parameters for the network.
   * @see #getCommConfig
   * @see #setCommConfig
   */
  public static final Property commConfig = newProperty(0, new BCommConfig(), null);
  
  /**
   * Get the manages comm related parameters for the network.
   * @see com.tridium.ndriver.datatypes.BCommConfig
   * @see #commConfig
   */
  public BCommConfig getCommConfig() { return (BCommConfig)get(commConfig); }

  /**
   * Set the manages comm related parameters for the network.
   * @see com.tridium.ndriver.datatypes.BCommConfig
   * @see #commConfig
   */
  public void setCommConfig(BCommConfig v) { set(commConfig, v, null); }

////////////////////////////////////////////////////////////////
// Action "downloadApp"
////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the {@code downloadApp} action.
   * @see #downloadApp(BAceDownloadParams parameter)
   */
  public static final Action downloadApp = newAction(Flags.HIDDEN, new BAceDownloadParams(), null);
  
  /**
   * Invoke the {@code downloadApp} action.
   * @see #downloadApp
   */
  public BOrd downloadApp(BAceDownloadParams parameter) { return (BOrd)invoke(downloadApp, parameter, null); }

////////////////////////////////////////////////////////////////
// Action "uploadApp"
////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the {@code uploadApp} action.
   * @see #uploadApp(BAceReadFileParams parameter)
   */
  public static final Action uploadApp = newAction(Flags.HIDDEN, new BAceReadFileParams(), null);
  
  /**
   * Invoke the {@code uploadApp} action.
   * @see #uploadApp
   */
  public BOrd uploadApp(BAceReadFileParams parameter) { return (BOrd)invoke(uploadApp, parameter, null); }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////
  
  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BAceNetwork.class);
  
  public static final String NETWORK_NAME = "AceNetwork";

/*+  class BAceNetwork definition  +*/
  @Override
  public String getNetworkName()
  {
    return NETWORK_NAME;
  }

  @Override
  public Type getDeviceFolderType()
  {
    return BAceDeviceFolder.TYPE;
  }

  @Override
  public Type getDeviceType()
  {
    return BAceDevice.TYPE;
  }

  @Override
  public final Feature getLicenseFeature()
  {
    return Sys.getLicenseManager().getFeature("tridium", "ace");
  }
  
  @Override
  public final void started() throws Exception
  {
    super.started();
    // A fatal fault during startup means aceNetworkStarted is never called.
    if (isFatalFault())
    {
      return;
    }
    aceNetworkStarted();
  }

  /**
   * <p>The networkStarted callback is called after the network has successfully started.</p>
   * This callback signals that the Ace network and all of its children have
   * been successfully started. Therefore now communications with devices
   * may occur. This callback may assume that all children have already been started
   * before being called.
   */
  public void aceNetworkStarted() throws Exception
  {
  }

  @Override
  public void serviceStarted() throws Exception
  {
    super.serviceStarted();
    // The result is ignored here. A mismatch is reported only through the log entries written by
    // the check.
    if (!checkAceAppSame())
    {
    }
  }

  /**
   * Check the station has not been configured with more ace components than the license limit.
   * The check needs to be done once the station has started so the tree can be walked.
   */
  @Override
  public final void stationStarted() throws Exception
  {
    // Posted to the async thread so the tree walk runs off the station-start callback, once the
    // whole tree exists.
    postAsync(new Runnable()
    {
      @Override
      public void run()
      {
        checkAceComponentCount();
      }
    });
  }

  /**
   * This walks through the tree to ensure our ace components count does not exceed the license
   * limit
   */
  public final void checkAceComponentCount()
  {
    BAceDevice[] devs = (BAceDevice[]) CompUtil.getDescendants(this, BAceDevice.class);
    for (BAceDevice dev : devs)
    {
      // Devices with no app.ace file are skipped.
      byte[] appEmb = dev.implReadFile("app.ace");
      if (appEmb != null)
      {
        int compCnt = 0;
        try
        {
          // The image is decoded twice, catalog first and then the app against that catalog, each
          // time from a fresh stream over the same bytes.
          JAppReader aceAppReader = new JAppReader(true);
          Catalog catalog =  aceAppReader.decodeCatalog(new ByteArrayInputStream(appEmb));
          App app = aceAppReader.decode(new ByteArrayInputStream(appEmb), catalog);
          Map<Integer, BAceComponent> aceComponents = new HashMap<Integer, BAceComponent>();
          BAceApp aceApp = aceAppReader.buildComponentTree(app, aceComponents, catalog);
          compCnt = aceApp.getComponentCnt();
        }
        catch (Exception e)
        {
          // An undecodable app ends the whole check, so devices after this one are not checked.
          log().info(LEX.getText("ace.invalidappbinfile"));
          return;
        }

        int limit = LicenseUtil.getComponentLimit();
        // The check is strictly greater: with a limit of 100, 100 components pass and 101 is
        // fatal. The first device over the limit ends the walk.
        if (compCnt > limit)
        {
          configFatal(LEX.getText("ace.compCountIllegal", new Object[]{limit}));
          return;
        }
      }
    }
  }

  public BOrd doDownloadApp(BAceDownloadParams params)
  {
    return new BAceAppDownloadJob(this, params).submit(null);
  }

  //Uploads an application from a JACE
  public BOrd doUploadApp(BAceReadFileParams params)
  {
    return new BAceReadFileJob(this, params).submit(null);
  }

  protected boolean useAutoManager()
  {
    // Defaults to false.
    return false;
  }

  @Override
  public final AgentList getAgents(Context cx)
  {
    AgentList list = super.getAgents(cx);
    // The generic ndriver device manager is hidden from this network's views.
    list.remove("ndriver:NDeviceManager");
    return list;
  }

  public abstract KitRegistry getNetworkKitRegistry();

  public boolean checkAceAppSame()
  {
    try
    {
      // Checks that every non-action slot of the App type in the core.sys kit has a BAceApp
      // property of the same name whose pId facet equals the slot id.
      KitRegistry kr = getNetworkKitRegistry();
      CatalogKit ct = kr.get("core.sys");
      JComponent jc = (JComponent) ct.type("App");

      //walk catalog file
      List<AceSlot> slots = jc.getSlots();

      BAceApp app = new BAceApp();
      int slotId = 0;
      int pId = 0;
      //walk slots and compare each slotId to the pId facet of the matching BAceApp property
      for (AceSlot slot : slots)
      {
        boolean isAction = slot.getFacets().toFacets().getb("action",false);
        // Actions are checked separately against fixed ids in checkAppActionsSame.
        if (isAction)
          continue;
        String propName = slot.getName();
        Property prop = app.getProperty(propName); // check module public interface
        slotId = slot.getSlotId();
        if (prop == null)
        {
          log().severe("BAceApp missing property:"+propName);
          return false;
        }
        // A property without a pId facet gets -1, which matches no slot id except -1.
        pId = prop.getFacets().geti("pId", -1);
        if (slotId != pId)
        {
          log().severe("BAceApp missing property:"+propName+":"+slotId);
          return false;
        }
      }
      return checkAppActionsSame( jc);
    }
    catch (Exception e)
    {
      // any exception will cause the function to fail.
      log().severe("BAceApp check failed:"+e);
      return false;
    }
  }
  
  private boolean checkAppActionsSame(JComponent jc)
  {
    // Parallel arrays matched by index: "save" must be slot 29 and "scanOnce" slot 35. Any change
    // must be made to both arrays.
    String[] actions = {"save","quit", "restart", "reboot", "pause", "resume", "scanOnce"};
    int[] appSlotId = {29,30, 31, 32, 33, 34, 35};
    
    for (int i = 0; i < actions.length; i++)
    {
      Integer slotIdx = jc.getSlotIndex(actions[i]);
      if (slotIdx == null)
      {
        log().severe("App missing action:"+actions[i]);
        return false;
      }
      // This comparison unboxes slotIdx, which is safe because null was rejected above.
      if (slotIdx != appSlotId[i])
      {
        log().severe("App action mismatch:"+actions[i]+" catalog id="+slotIdx+" App id="+appSlotId[i]);
        return false;
      }
    }
    return true;
  }

  public NComm ncomm()
  {
    // Requires the comm config's comm to be an NComm, otherwise the cast throws.
    return (NComm)getCommConfig().comm();
  }
  public BAceDevice getDevice(BAddress adr)
  {
    // The base network resolves no address. The IPC network overrides this to return its local
    // device.
    return null;
  }

  /** Log used for Cov related activity. */
  public static java.util.logging.Logger COV_LOG = java.util.logging.Logger.getLogger("AceCov");

  /** Log for read write activity. */
  public static java.util.logging.Logger RD_WR_LOG = java.util.logging.Logger.getLogger("AceRdWr");

  /**
   * Lexicon for AceNetwork
   */
  public static Lexicon LEX = Lexicon.make(BAceNetwork.class);
}

/*
 * Reads the application from a device and rebuilds it as the device's App child component. Under
 * the device lock, run has the device save its application and then reads app.ace. It decodes the
 * catalog and application from those bytes, builds the component tree and checks it against the
 * license limit. It then replaces the App child with a copy of the tree. Next it recreates the
 * links between the copied components and marks as read-only the properties behind writable
 * points. The type-check result is kept for the getMissingModules action.
 */
package com.tridium.ace.program;

import com.tridium.ace.BAceDevice;
import com.tridium.ace.app.App;
import com.tridium.ace.app.Link;
import com.tridium.ace.component.BAceComponent;
import com.tridium.ace.component.BAceLink;
import com.tridium.ace.json.JAppReader;
import com.tridium.ace.kit.Catalog;
import com.tridium.ace.point.BAceProxyExt;
import com.tridium.ace.sys.BAceApp;
import com.tridium.ace.util.LicenseUtil;
import com.tridium.driver.util.DrUtil;
import com.tridium.ndriver.BNNetwork;
import com.tridium.ndriver.comm.NComm;
import com.tridium.ndriver.datatypes.BAddress;
import com.tridium.util.CompUtil;

import java.io.ByteArrayInputStream;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import javax.baja.job.BSimpleJob;
import javax.baja.nre.annotations.NiagaraAction;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.Action;
import javax.baja.sys.BString;
import javax.baja.sys.BajaRuntimeException;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Slot;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.Lexicon;

/**
 * Job for reading the application from a device and building its component tree.
 */
@NiagaraType
@NiagaraAction(
  name = "getMissingModules",
  returnType = "BString",
  flags = 4
)
public class BAceViewApp extends BSimpleJob
{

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
  public BString getMissingModules()
  {
    return (BString)
    invoke(getMissingModules, null, null);
  }

  /**
   * The <code>Type</code> for this class.
   */

  public Type getType()
  {
    return TYPE;
  }

  public static final Type TYPE = Sys.loadType(BAceViewApp.class);

  public BAceViewApp()
  {
  }

  /**
   * dev is dereferenced at once, so a null device throws here; with the no-arg constructor every
   * field stays null and run fails.
   */
  public BAceViewApp(BAceDevice dev)
  {
    this.dev = dev;
    this.comm = dev.getAceNetwork().ncomm();
    this.adr = dev.getAddress();
    this.catalog = dev.loadCatalog();
  }

  @Override
  public void run(Context cx) throws Exception
  {
    try
    {
      byte[] appEmb;

      // Saving and reading together under dev.lock keeps BAceAppDownloadJob's write-and-restart,
      // which holds the same lock, out of the gap between them.
      synchronized (dev.lock)
      {
        // Save to persistent storage
        if (!dev.implSaveApp())
        {
          throw new BajaRuntimeException("Can't save app");
        }

        appEmb = dev.implReadFile("app.ace");
        if (appEmb == null)
        {
          throw new BajaRuntimeException("Can't read app.ace");
        }
      }

      log().message(LEX.get("ace.viewApp.read"));

      // build component tree
      JAppReader aceAppReader = new JAppReader(true);

      // This local catalog, decoded from the file just read, shadows the catalog field loaded in
      // the constructor.
      Catalog catalog = aceAppReader.decodeCatalog(new ByteArrayInputStream(appEmb));

      App app = aceAppReader.decode(new ByteArrayInputStream(appEmb), catalog);
      Map<Integer,BAceComponent> aceComponents = new HashMap<>();
      BAceApp aceApp = aceAppReader.buildComponentTree(app, aceComponents, catalog);

      // check component count
      int limit = LicenseUtil.getComponentLimit();
      if (aceApp.getComponentCnt() > limit)
      {
        throw new Exception("There are more components than license permits");
      }

      // cleanup existing App
      if (dev.get("App") != null)
      {
        // The removal uses the BNNetwork.noWrite context, the same one used for the add and for
        // the links added below.
        dev.remove("App", BNNetwork.noWrite);
      }

      // deploy new App
      Property appProp = dev.add("App", aceApp.newCopy(true), 2, BNNetwork.noWrite);
      Hashtable<Integer, BAceComponent> compMap = new Hashtable<>();
      BAceComponent[] cps = (BAceComponent[])CompUtil.getDescendants(dev.get(appProp).asComponent(), BAceComponent.class);
      for (BAceComponent cp : cps)
      {
       // Keys are the object ids that the links in processLinks refer to; if two components share
       // an id, the later one replaces the earlier.
       compMap.put(cp.getObjectId(), cp);
      }

      processLinks(app, compMap);
      processReadonly(compMap);

      // verify types
      String modules = aceAppReader.verifyTypes();
      // The same length rule as the download job applies; if the result is one character or less,
      // unloadedModules stays null.
      if (modules.length() > 1)
      {
        unloadedModules = BString.make(modules);
      }

      log().success(LEX.get("ace.viewApp.complete"));
    }
    catch (Throwable e)
    {
      e.printStackTrace();
      failed(e);
    }
  }

  /**
   * Walks every proxy extension under the device's points. Extensions whose parent point is not
   * writable are skipped. For the rest, the property named by propId on the component with the
   * matching compId is made read-only. For example, an extension with compId 5 on a writable point
   * locks that property on component 5. Ids with no component in the map are ignored.
   */
  private void processReadonly(Hashtable<Integer, BAceComponent> compMap)
  {
    BAceProxyExt[] exts = (BAceProxyExt[])DrUtil.getDecendantsByClass(dev.getPoints(), BAceProxyExt.class);
    for (BAceProxyExt ext : exts)
    {
      if (!ext.getParentPoint().isWritablePoint()) { continue; }
      BAceComponent ac = compMap.get(ext.getCompId());
      if (ac != null)
      {
        ac.setReadonly(ext.getPropId(), true);
      }
    }
  }

  /**
   * For each link, both ends are looked up by component id and slot name. Each missing piece is
   * logged on its own line, and the link is skipped if any piece is missing. Otherwise a BAceLink
   * from the source's handle ord and slot to the target slot is added, unnamed, to the target
   * component and then activated.
   */
  private void processLinks(App aceApp, Hashtable<Integer, BAceComponent> compMap) throws Exception
  {
    for (Link lnk : aceApp.getLinks())
    {
      BAceComponent srcComp = compMap.get(Integer.valueOf(lnk.getFromComponentId()));
      BAceComponent tgtComp = compMap.get(Integer.valueOf(lnk.getToComponentId()));

      Slot sourceSlot = (srcComp == null) ? null : srcComp.getProperty(lnk.getFromSlotName());
      Slot targetSlot = (tgtComp == null) ? null : tgtComp.getProperty(lnk.getToSlotName());

      if (srcComp == null)
      {
        log().message("missing srcComp for link " + linkToString(lnk));
      }
      if (tgtComp == null)
      {
        log().message("missing tgtComp for link " + linkToString(lnk));
      }
      if (sourceSlot == null)
      {
        log().message("missing sourceSlot for link " + linkToString(lnk));
      }
      if (targetSlot == null)
      {
        log().message("missing targetSlot for link " + linkToString(lnk));
      }

      if ((srcComp == null) || (tgtComp == null) || (sourceSlot == null) || (targetSlot == null)) continue;

      BAceLink newLink = new BAceLink(srcComp.getHandleOrd(), sourceSlot.getName(), targetSlot.getName());
      tgtComp.add(null, newLink, BNNetwork.noWrite);
      newLink.activate();
    }
  }

  String linkToString(Link lnk)
  {
    // For example, a link from component 3 slot "out" to component 7 slot "in" reads "3:out to
    // 7:in".
    return Integer.toString(lnk.getFromComponentId()) + ":" + lnk.getFromSlotName() + " to " + Integer.toString(lnk.getToComponentId()) + ":" + lnk.getToSlotName();
  }

  public BString doGetMissingModules()
  {
    // This returns null unless the last run found a type-check result longer than one character.
    return unloadedModules;
  }

  private static final Lexicon LEX = Lexicon.make("ace");
  private BAceDevice dev;
  private NComm comm;
  private BAddress adr;
  private Catalog catalog;
  private BString  unloadedModules = null;

}

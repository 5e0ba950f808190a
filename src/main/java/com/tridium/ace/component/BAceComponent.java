/*
 * Abstract base for Niagara components that mirror objects on an ACE device, keeping property
 * slots that carry a "pId" facet in step with the device's numbered properties. Local edits to
 * such slots flow from changed() to the device's write worker. Values read back through forceRead
 * or updateValue are applied by setProp under the noWrite context, so they are not written back
 * out. Adding, renaming and removing child components and links is checked here (name length,
 * depth, singleton, catalog match, licence count) and then forwarded to AceUtil. Links between
 * typed slots become BAceLink objects after doCheckLink validates their primitive types, and COV
 * registration goes through the device's covReg().
 */
package com.tridium.ace.component;

import com.tridium.ace.BAceDevice;
import com.tridium.ace.BAceNetwork;
import com.tridium.ace.datatypes.BAcePrimitive;
import com.tridium.ace.datatypes.BExeParam;
import com.tridium.ace.datatypes.BIAceInteger;
import com.tridium.ace.enums.BAcePrimitiveTypeEnum;
import com.tridium.ace.enums.BAceSlotTypeEnum;
import com.tridium.ace.kit.ACE;
import com.tridium.ace.kit.AceType;
import com.tridium.ace.kit.CatalogKit;
import com.tridium.ace.kit.KitRegistry;
import com.tridium.ace.message.AceConst;
import com.tridium.ace.message.AceObjPropValue;
import com.tridium.ace.sys.BAceApp;
import com.tridium.ace.sys.BAceAppFile;
import com.tridium.ace.sys.BAceSpace;
import com.tridium.ace.util.LicenseUtil;
import com.tridium.ace.util.Meta;
import com.tridium.driver.util.DrUtil;
import com.tridium.ndriver.BNNetwork;
import com.tridium.sys.Nre;

import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.baja.agent.AgentList;
import javax.baja.nre.annotations.Facet;
import javax.baja.nre.annotations.NiagaraAction;
import javax.baja.nre.annotations.NiagaraActions;
import javax.baja.nre.annotations.NiagaraProperties;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.nre.util.IntHashMap;
import javax.baja.space.BSpace;
import javax.baja.spy.SpyWriter;
import javax.baja.status.BStatus;
import javax.baja.status.BStatusBoolean;
import javax.baja.status.BStatusEnum;
import javax.baja.status.BStatusNumeric;
import javax.baja.status.BStatusString;
import javax.baja.status.BStatusValue;
import javax.baja.sys.Action;
import javax.baja.sys.BBlob;
import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.BDynamicEnum;
import javax.baja.sys.BEnumRange;
import javax.baja.sys.BFacets;
import javax.baja.sys.BIEnum;
import javax.baja.sys.BLink;
import javax.baja.sys.BString;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Flags;
import javax.baja.sys.IllegalNameException;
import javax.baja.sys.LinkCheck;
import javax.baja.sys.LocalizableRuntimeException;
import javax.baja.sys.Property;
import javax.baja.sys.Slot;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BWsAnnotation;
import javax.baja.util.ICoalesceable;
import javax.baja.util.Lexicon;

/**
 * BAceComponent is an abstract class from which all ACE component must ultimately
 * derive.
 *
 */
@NiagaraType
@NiagaraProperties
({
  // Default -1 marks an object id that has not been assigned yet; initOfflineComponent fills it
  // from the handle only while it is still negative.
  @NiagaraProperty(
    name = "objectId",
    type = "int",
    defaultValue = "-1",
    flags = 73,
    facets = {@Facet(name = "BFacets.MIN", value  = "0")}
  ),
  @NiagaraProperty(
    name = "meta",
    type = "int",
    defaultValue = "0",
    flags = 1,
    facets = {@Facet(name = "\"pId\"", value = "0"),
      @Facet(name = "\"type\"", value = "\"s32\""),
        @Facet(name = "\"config\"", value = "true")}
  ),
  @NiagaraProperty(
    name = "exeParam",
    type = "BExeParam",
    defaultValue = "BExeParam.DEFAULT",
    flags = 73,
    facets = {@Facet(name = "\"pId\"", value = "1"),
      @Facet(name = "\"type\"", value = "\"u8\""),
        @Facet(name = "\"config\"", value = "true")}
  ),
  @NiagaraProperty(
    name = "loaded",
    flags = 6,
    type = "boolean",
    defaultValue = "false"
  )
})
@NiagaraActions
({
  // forceRead reads every property back from the device, and viewChanged re-checks COV
  // registration for this component and its direct children.
  @NiagaraAction(
    name = "forceRead"
  ),
  @NiagaraAction(
    name = "viewChanged",
    flags = 4
  )
})
public abstract class BAceComponent
  extends BComponent implements AceConst, ICoalesceable
{
  // Property ids 0 and 1 are the meta and exeParam slots shared by every component, matching their
  // "pId" facets above.
  public static final int SLOT_META = 0;
  public static final int SLOT_EXE_PARAM = 1;
  // Property ids below this count are common base slots, so isMatchingType and getEnumRangeProps
  // skip them.
  public static final int COMPONENT_SLOT_CNT = 2;

  public static final int MINIMUM_EXEC_ORDER = 1;

  /*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

  //region Property "objectId"

  /**
   * Slot for the {@code objectId} property.
   * @see com.tridium.ace.component.BAceComponent#getObjectId
   * @see com.tridium.ace.component.BAceComponent#setObjectId
   */
  public static final Property objectId = newProperty(73, -1, BFacets.make("min", 0));

  /**
   * Get the {@code objectId} property.
   * @see com.tridium.ace.component.BAceComponent#objectId
   */
  public int getObjectId() { return getInt(objectId); }

  /**
   * Set the {@code objectId} property.
   * @see com.tridium.ace.component.BAceComponent#objectId
   */
  public void setObjectId(int v) { setInt(objectId, v, null); }

  //endregion Property "objectId"

  //region Property "meta"

  /**
   * Slot for the {@code meta} property.
   * @see com.tridium.ace.component.BAceComponent#getMeta
   * @see com.tridium.ace.component.BAceComponent#setMeta
   */
  public static final Property meta = newProperty(1, 0, BFacets.make(BFacets.make(BFacets.make("pId", 0), BFacets.make("type", "s32")),BFacets.make("config",true)));

  /** Get the {@code meta} property.
   * @see com.tridium.ace.component.BAceComponent#meta
   */
  public int getMeta() { return getInt(meta); }

  /**
   * Set the {@code meta} property.
   * @see com.tridium.ace.component.BAceComponent#meta
   */
  public void setMeta(int v) { setInt(meta, v, null); }

  //endregion Property "meta"

  //region Property "exeParam"

  /**
   * Slot for the {@code exeParam} property.
   * @see com.tridium.ace.component.BAceComponent#getExeParam
   * @see com.tridium.ace.component.BAceComponent#setExeParam
   */
  public static final Property exeParam = newProperty(73, BExeParam.DEFAULT, BFacets.make(BFacets.make(BFacets.make("pId", 1), BFacets.make("type", "u8")),BFacets.make("config",true)));

  /**
   * Get the {@code exeParam} property.
   * @see com.tridium.ace.component.BAceComponent#exeParam
   */
  public BExeParam getExeParam() { return (BExeParam)get(exeParam); }

  /**
   * Set the {@code exeParam} property.
   * @see com.tridium.ace.component.BAceComponent#exeParam
   */
  public void setExeParam(BExeParam v) { set(exeParam, v, null); }

  //endregion Property "exeParam"

  //region Property "loaded"

  /**
   * Slot for the {@code loaded} property.
   * @see com.tridium.ace.component.BAceComponent#getLoaded
   * @see com.tridium.ace.component.BAceComponent#setLoaded
   */
  public static final Property loaded = newProperty(6, false, null);

  /**
   * Get the {@code loaded} property.
   * @see com.tridium.ace.component.BAceComponent#loaded
   */
  public boolean getLoaded() { return getBoolean(loaded); }

  /**
   * Set the {@code loaded} property.
   * @see com.tridium.ace.component.BAceComponent#loaded
   */
  public void setLoaded(boolean v) { setBoolean(loaded, v, null); }

  //endregion Property "loaded"

  //region Action "forceRead"

  /**
   * Slot for the {@code forceRead} action.
   * @see com.tridium.ace.component.BAceComponent#forceRead()
   */
  public static final Action forceRead = newAction(0, null);

  /**
   * Invoke the {@code forceRead} action.
   * @see com.tridium.ace.component.BAceComponent#forceRead
   */
  public void forceRead() { invoke(forceRead, null, null); }

  //endregion Action "forceRead"

  //region Action "viewChanged"

  /**
   * Slot for the {@code viewChanged} action.
   * @see com.tridium.ace.component.BAceComponent#viewChanged()
   */
  public static final Action viewChanged = newAction(4, null);

  /**
   * Invoke the {@code viewChanged} action.
   * @see com.tridium.ace.component.BAceComponent#viewChanged
   */
  public void viewChanged() { invoke(viewChanged, null, null); }

  //endregion Action "viewChanged"

  //region Type

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BAceComponent.class);

  //endregion Type

  /*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

  // bit masks
  public static final int LEVEL_BIT_SHIFT = 6;
  // exeParam packs the execution order into bits 0-5 and the level into bits 6-7, so it fits the
  // u8 type. For example, toExeParam(2, 5) = 5 | (2 << 6) = 133. getLevel(133) = (133 >> 6) & 3 =
  // 2, and getExecOrder(133) = 133 & 63 = 5.
  public static final int LEVEL_MASK = 3;
  public static final int ORDER_MASK = 63;
  // 3 << 6 = 192, the mask of the two level bits inside a packed exeParam.
  public static final int LEVEL_BITS = LEVEL_MASK << LEVEL_BIT_SHIFT;

  // Nearest ancestor network; returns null when this component does not sit under one, which
  // getKitRegistry checks for.
  public BAceNetwork ace() { return (BAceNetwork) DrUtil.getParent(this, BAceNetwork.TYPE); }
  // Nearest ancestor device; returns null when there is none, which checkStatus handles by
  // reporting nullStatus.
  public BAceDevice dev() { return (BAceDevice)DrUtil.getParent(this, BAceDevice.TYPE); }
  // Together with getAceKitName, this name identifies the catalog type in checkCatalog and decides
  // duplicates in singletonCheck.
  public abstract String getAceTypeName();
  // An empty kit name makes checkCatalog accept the component without a catalog lookup.
  public abstract String getAceKitName();
  // We override this method in the BAceApp object
  public boolean isAceApp() { return false; }
  @Override
  public void started() throws Exception {
    super.started();
    // Copies the device status once super has finished starting the component.
    checkStatus();
  }
  @Override
  public void changed(Property p, Context cx)
  {
    super.changed(p, cx);
    // Nothing is sent unless the station is running and the device exists and is operational.
    if (!isRunning() || dev() == null || !dev().isOperational())
      return;

    // noWrite marks values that came from the device (setProp from reads and updates); returning
    // here stops them being echoed back as writes.
    if (BNNetwork.noWrite.equals(cx))
      return;

    // A pId of -1 means the slot has no device counterpart and is never written.
    int pId = p.getFacets().geti("pId", -1);

    if (pId >= 0 && !p.isAction())
    {
      slotChanged(p, pId, cx);
    }

    // Edits to the wiresheet annotation are folded into the packed meta value.
    if (p.getName().equals("wsAnnotation"))
    {
      updateMeta(cx);
    }

    // A new object id makes the device's cached components stale, and the component is re-added to
    // the COV registry under its new id.
    if (p.equals(objectId))
    {
      dev().clearComponentCache();
      dev().covReg().add(this);
    }
  }

  // Decodes the current meta into a Meta, overwrites x, y and width from the annotation's p, q and
  // wixelWidth, and stores the packed result back. The height stays as it was. Setting meta
  // re-enters changed(), and because meta carries pId 0 it is then queued for the device like any
  // other ACE slot.
  public void updateMeta(Context cx)
  {
    BWsAnnotation an = (BWsAnnotation)get("wsAnnotation");
    // Components without a wsAnnotation slot leave meta untouched.
    if (an == null) return;

    Meta newMeta = Meta.make(getMeta());

    newMeta.setX(an.p);
    newMeta.setY(an.q);
    newMeta.setWidth(an.wixelWidth);

    // Height is not updated because we want something positive, and
    // Niagara's y values are from the bottom up, which is opposite to how
    // PX builds up things.  If we tried to translate this, we'd get the
    // reverse of the UNDO; a negative number.  While Engineering determines
    // the actual size of the annotation on the PX graphic (which includes
    // the visual amount of pixels taken up by the text, something we
    // can't determine from Niagara), we currently don't have a good option
    // for reporting a good value for the height.

    setInt(meta, newMeta.getMeta(), cx);
  }

  // Only slots with pId 0 or more, other than actions, reach this point from changed().
  private void slotChanged(Property p, int pId, Context cx)
  {
    if (Flags.isLinkTarget(this, p))
    {
      // never set props on ace components that are linked to
      return;
    }
    // The device's write worker is handed the component, slot and property id and performs the
    // device write.
    dev().getWriteWorker().write(this, p, pId);
  }

  // Registers a newly added subtree with the device through AceUtil. The given component is added
  // first, then each descendant found by DrUtil.
  private void addComponents(BAceComponent cp)
  {
    // first, add the component itself
    AceUtil.addComponent(cp, null);

    // then, add all the decendants of the added component
    BAceComponent[] comps = (BAceComponent[])DrUtil.getDecendantsByClass(cp, BAceComponent.class);
    for (BAceComponent acp: comps)
      AceUtil.addComponent(acp, null);
  }

  // Prepares a component loaded into the offline space. Dynamic components re-import their JSON
  // definition and then have their BAceAction children removed under the decoding context. A
  // missing object id is recovered from the handle, which must be a hexadecimal string: handle
  // "1a" gives objectId 26.
  private void initOfflineComponent(BAceComponent cp)
  {
    if (cp.getType().is(BAceDynamicComp.TYPE))
    {
      BAceDynamicComp comp = (BAceDynamicComp)cp;
      comp.doImportJson(false);
      for (BAceAction a: (BAceAction[]) comp.getChildren(BAceAction.class)) {
        comp.remove(a.getPropertyInParent(), Context.decoding);
      }
    }

    // Ids already assigned (zero or more) are kept; only the -1 default is replaced.
    if (cp.getObjectId() < 0 && cp.getHandle() != null)
    {
      cp.setObjectId(Integer.parseInt((String)cp.getHandle(), 16));
      LOG.finer(" ACE component handle: " + cp.getHandle().toString() + ", objectId: " + cp.getObjectId());
    }
  }

  @Override
  public void added(Property prop, Context cx)
  {
    BSpace space = getSpace();
    // The offline id setup runs for the added component and each of its descendants, and only in a
    // BAceSpace.
    if (space instanceof BAceSpace && prop.getType().is(BAceComponent.TYPE))
    {
      BAceComponent cp = (BAceComponent)get(prop);
      // if this is the offline space then we need to init the TAG <--> objectId and vice verser
      initOfflineComponent(cp);
      BAceComponent[] comps = (BAceComponent[])DrUtil.getDecendantsByClass(cp, BAceComponent.class);
      for (BAceComponent acp: comps)
        initOfflineComponent(acp);

    }

    // When the add carries no context, the default ACE annotation is merged into the new
    // annotation value.
    if (prop.getName().equals("wsAnnotation") && cx == null)
    {
      Property ann = getProperty("wsAnnotation");
      if (ann != null)
        set(ann, BWsAnnotation.merge(ACE.INIT_ANN, (BWsAnnotation)get(ann)));
    }

    // Super must be called before the logic below
    super.added(prop, cx);

    // Nothing beyond the local add happens offline or for adds that originated from the device.
    if (!isRunning() || BNNetwork.noWrite.equals(cx))
    {
      return;
    }

    if (prop.getType().is(BAceComponent.TYPE))
    {
      // BAceComponent
      BAceComponent cp = (BAceComponent)get(prop);
      // Child components are pushed to the device together with their whole subtree.
      addComponents(cp);
    }

    if (prop.getType().is(BAceLink.TYPE))
    {
      // BAceLink
      getAppComp(this).autoOrder();
      AceUtil.addLink(this, (BAceLink)get(prop), cx);
    }
  }

  // Device-side removal already happened in checkRemove while the child was still present; here
  // only the device's component cache is dropped.
  @Override
  public void removed(Property p, BValue oldValue, Context cx)
  {
    super.removed(p, oldValue, cx);
    if( !isRunning() ) return;

    if (p.getType().is(BAceComponent.TYPE))
    {
      dev().clearComponentCache();
    }
  }

  // Validation before an ACE child is added. The checks run in order: name length, nesting depth,
  // singleton rule, catalog match, licence component limit. The first failure throws a localized
  // exception that cancels the add. Decoding and non-ACE values are not checked.
  public void checkAdd(String name, BValue value, int flags, BFacets facets, Context context)
  {
    if (context == Context.decoding)
      return;  // do nothing right now

    LOG.fine("checkAdd(): name = " + name + ", value = " + value.toString() + ", context = " + (context == null ? "null":context.toString()));
    if (!(value instanceof BAceComponent))
      return;

    // Names up to 32 characters pass; a 33-character name is rejected.
    if (name.length() > 32)
      throw new IllegalNameException("ace", "ace.exceedsNameLen", new Object[]{name});

    // Depth is measured on this prospective parent: a parent eleven levels below the app reports
    // 13 and refuses children, while one ten levels down reports 12 and accepts them.
    if (getDepth() > 12)
      throw new LocalizableRuntimeException("ace", "ace.exceedsPathDepth", new Object[]{Integer.valueOf(12)});

    if (singletonCheck((BAceComponent)value))
      throw new LocalizableRuntimeException("ace", "ace.singletonViolation", new Object[]{((BAceComponent)value).getAceTypeName()});

    if (!checkCatalog((BAceComponent)value, context))
      throw new LocalizableRuntimeException("ace", "ace.catalogMismatch");

    // The limit comes from the licence and is compared against the app's current component count
    // plus the incoming subtree.
    int limit = LicenseUtil.getComponentLimit();
    if (!checkComponentNum((BAceComponent)value, limit, context))
    {
      throw new LocalizableRuntimeException("ace", "ace.compCountIllegal",
          new Object[]{Integer.valueOf(limit)});
    }

  }

  // Returns false when adding the component and its descendants would exceed the limit. For
  // example, an app holding 98 components with a limit of 100 rejects a component that has two
  // descendants, because 98 + 3 = 101. Workstation hosts, copy operations and components outside
  // an app always pass.
  private boolean checkComponentNum(BAceComponent comp, int limit, Context context)
  {
    //skip the check for win station
    if (Nre.getHostModel().equals("Workstation")) return true;

    // skip on copy operations
    if ((context != null) && context.equals(Context.copying)) return true;

    BAceApp app = getAppComp(this);
    if (app == null) return true;

    // add one for the current component
    BAceComponent[] cps = (BAceComponent[])DrUtil.getDecendantsByClass(comp, BAceComponent.class);
    int addCnt = cps.length + 1;
    if (app.getComponentCnt() + addCnt > limit)
    {
      return false;
    }

    return true;
  }

  // Returns the component itself when it is the app, otherwise its nearest BAceApp ancestor; the
  // result is null when neither exists.
  public static BAceApp getAppComp(BAceComponent comp)
  {
    if (comp instanceof BAceApp)
    {
      return (BAceApp)comp;
    }
    else
    {
      return (BAceApp)DrUtil.getParent(comp, BAceApp.TYPE);
    }   
  }

  // Confirms that the candidate's slots match the catalog definition of its kit and type. A null
  // or copying context passes. A missing registry fails and is logged. An empty kit name passes.
  // An unknown kit or type fails. Otherwise a fresh catalog instance is built and compared.
  private boolean checkCatalog(BAceComponent comp, Context context)
  {
    if ((context == null) || context.equals(Context.copying))
      return true;

    KitRegistry kr = getKitRegistry();
    if (kr == null)
    {
      LOG.info(lex.getText("ace.getCatalogFailed"));
      return false;
    }

    String kitName = comp.getAceKitName();
    if (kitName.length() < 1)
      return true;  // no kit component is present

    String typeName = comp.getAceTypeName();

    CatalogKit ck = kr.get(kitName);
    if (ck == null)
      return false;

    AceType at = ck.type(typeName);
    if (at == null)
      return false;

    return comp.isMatchingType(at.newInstance(true), getSpace());
  }

  // Here the receiver is the candidate and comp is the fresh catalog instance. Each candidate
  // property with id 2 or higher must exist in the catalog table under the same id, with an equal
  // name, type and facets. Beyond the size check, catalog properties absent from the candidate are
  // not examined.
  private boolean isMatchingType(BAceComponent comp, BSpace space)
  {
    IntHashMap compMap = comp.getPropTable();
    IntHashMap map = getPropTable();
    if (compMap.size() != map.size())
    {
      LOG.fine("the number of properties for " + comp.getAceTypeName() + " is different, " + compMap.size() + " vs " +  map.size());

      // Outside the offline space a size mismatch fails.  In the offline space
      // there must be no actions here, and the number of props plus the
      // catalog component's actions must equal the catalog component's count.
      if (!(space instanceof BAceSpace))
      {
        return false;
      }
      else
      {
        // In the offline space the candidate must have no action children, and its property count
        // plus the catalog's action count must equal the catalog's property count.
        BAceAction[] actions = (BAceAction[])getChildren(BAceAction.class);
        if (actions.length != 0) return false;

        BAceAction[] compActions = (BAceAction[])comp.getChildren(BAceAction.class);
        if (compActions.length + map.size() != compMap.size()) return false;
      }
    }

    IntHashMap.Iterator iterator = map.iterator();
    while(iterator.hasNext())
    {
      Property prop = (Property)iterator.next();
      int pId = iterator.key();

      if (pId < BAceComponent.COMPONENT_SLOT_CNT)
        continue;

      Property compProp = (Property)compMap.get(pId);
      if (compProp == null)
        return false;

      if (!prop.getName().equals(compProp.getName()))
        return false;

      if (!prop.getType().equals(compProp.getType()))
        return false;

      BFacets compFacets = compProp.getFacets();
      BFacets facets = prop.getFacets();
      if (!facets.equals(compFacets))
        return false;
    }

    return true;
  }

  protected KitRegistry getKitRegistry()
  {
    // if has AceAppFile, then get Catalog from the file, otherwise get from the network
    KitRegistry kr = null;

    // Offline, the catalog comes from the app file held by the space; online, it comes from the
    // enclosing network, and is null without one.
    if (getSpace() instanceof BAceSpace)
    {
      BAceAppFile file = ((BAceSpace)getSpace()).getAceAppFile();
      kr = (KitRegistry)file.getCatalog();
    }
    else
    {
      BAceNetwork net = ace();
      if (net != null)
        kr = net.getNetworkKitRegistry();
    }

    return kr;
  }

  // Returns true when the candidate violates its singleton rule, that is, when another component
  // in the same app with a handle different from the candidate's has the same ACE type and kit
  // name. Candidates without a typeFacets slot, or whose singleton facet is false, never violate.
  private boolean singletonCheck(BAceComponent c)
  {
    {
      Property p = c.getProperty("typeFacets");
      if (p == null)
        return false;

      // The singleton facet is read from the candidate's own typeFacets slot.
      if (((BFacets)c.get(p)).getb("singleton", false))
      {
        BAceApp app = (this instanceof BAceApp ? (BAceApp)this: (BAceApp)DrUtil.getParent(this, BAceApp.TYPE));
        if (app == null)
          return false;

        // Outside a station the app is leased to the maximum depth so the descendant scan below
        // sees the whole tree.
        if (!Sys.isStation())
          app.lease(Integer.MAX_VALUE);

        for (BAceComponent comp: (BAceComponent[]) DrUtil.getDecendantsByClass(app, BAceComponent.class))
          if (
               (comp.getHandle() != null) &&
               !comp.getHandle().equals(c.getHandle()) &&
               comp.getAceTypeName().equals(c.getAceTypeName()) &&
               comp.getAceKitName().equals(c.getAceKitName())
             )
            return true;
      }
    }

    return false;
  }

  // Counts this component and each ACE ancestor below the app, starting from 1 and adding 1 at the
  // end. A component directly under the app returns 3, and the app itself returns 2.
  private int getDepth()
  {
    int depth = 1;
    BComplex c = this;
    while ((c != null) && (c instanceof BAceComponent) && !(c instanceof BAceApp))
    {
      depth++;
      c = c.getParent();
    }
    return depth + 1;
  }
  @Override
  public void checkRename(Property prop, String newName, Context cx)
  {
    super.checkRename(prop, newName, cx);

    if (!prop.getType().is(BAceComponent.TYPE))
      return;

    // Renames use the same 32-character limit as checkAdd.
    if (newName.length() > 32)
      throw new IllegalNameException("ace", "ace.exceedsNameLen", new Object[]{newName});
  }

  @Override
  public void renamed(Property prop, String oldName, Context cx)
  {
    super.renamed(prop, oldName, cx);

    if (!prop.getType().is(BAceComponent.TYPE))
      return;

    if (BNNetwork.noWrite.equals(cx))
      return;

    // The device is told the parent path of the renamed component along with its old and new
    // names.
    String path = ((BAceComponent)get(prop)).getAcePath();

    AceUtil.renameComponent(this, prop, path, oldName, prop.getName(), cx);
  }

  // The device-side removal is issued here, before the slot disappears, so get(p) still returns
  // the child or link being removed.
  @Override
  public void checkRemove(Property p, Context cx)
  {
    super.checkRemove(p, cx);
    if( !isRunning() ) return;

    if (BNNetwork.noWrite.equals(cx))
      return;

    if (p.getType().is(BAceComponent.TYPE))
      AceUtil.removeComponent(this, (BAceComponent)get(p), cx);

    else if (p.getType().is(BAceLink.TYPE))
      AceUtil.removeLink(this, (BAceLink)get(p), cx);
  }

  @Override
  public boolean isChildLegal(BComponent child)
  {
    // Only ACE components may be placed inside an ACE component.
    if (child instanceof BAceComponent)
      return true;
    return false;
  }

  @Override
  public boolean isParentLegal(BComponent parent)
  {
    // the app, the root of the tree, goes under its device (as the device's view adds it)
    if (parent instanceof BAceComponent || (this instanceof BAceApp && parent instanceof BAceDevice))
      return true;
    return false;
  }

  // ExeParam field accessors

  public int getExecOrder() { return getExeParam().getExecOrder(); }
  // Rewrites exeParam with a new order and the current level; setLevel below does the reverse,
  // keeping the order.
  public void setExecOrder(int exeOrder, Context cx)
  {
    set(exeParam, BExeParam.make(getLevel(), exeOrder), cx);
  }

  public int getLevel() { return getExeParam().getLevel(); }
  public void setLevel(int level, Context cx)
  {
    set(exeParam, BExeParam.make(level, getExecOrder()), cx);
  }

  // Static forms of the packing for raw ints: a level or order outside its mask is truncated by
  // toExeParam, so level 5 packs as 5 & 3 = 1.
  public static int getLevel(int param)  { return (param >> LEVEL_BIT_SHIFT) & LEVEL_MASK; }
  public static int getExecOrder(int param)  { return param & ORDER_MASK; }
  public static int toExeParam(int lev, int order)
  {
    return (order & ORDER_MASK) | ( (lev & LEVEL_MASK) << LEVEL_BIT_SHIFT);
  }

  // Execution orders range from 0 to 63, the six bits of ORDER_MASK.
  public static int getMaxExecutionOrder()  { return ORDER_MASK; }
  // Copies the device's status into this component, or nullStatus when there is no device; it does
  // nothing when not running.
  private void checkStatus()
  {
    if( !isRunning() ) return;

    if (dev() == null)
    {
      status = BStatus.nullStatus;
      return;
    }

    status = dev().getStatus();
  }

  BStatus status = BStatus.ok;

  // typed slots on an ACE source get an BAceLink, everything else the default link
  @Override
  public final BLink makeLink(BComponent source, Slot sourceSlot, Slot targetSlot, Context cx)
  {
    // Links carrying typed ACE slots become BAceLinks. When the source has a handle, the link
    // refers to it by handle ord; otherwise it holds the source object directly.
    if (requiresAceLink(source, sourceSlot, targetSlot)) {
      // all refs via uid as links are serialized
      if (source.getHandle() != null)
        return new BAceLink(source.getHandleOrd(), sourceSlot.getName(), targetSlot.getName());

      else
        return new BAceLink(source, sourceSlot, targetSlot);
    }
    else {
      return super.makeLink(source, sourceSlot, targetSlot, cx);
    }
  }

  // Both slots must carry a "type" facet and the source must be an ACE component; any other link
  // uses the default Niagara link.
  public boolean requiresAceLink(BComponent source, Slot sourceSlot, Slot targetSlot)
  {

      return (source instanceof BAceComponent
          && sourceSlot.getFacets().get("type") != null
          && targetSlot.getFacets().get("type") != null);
  }

  // A slot counts as ACE when it has a "pId" facet. Two plain slots get the default check. A mixed
  // pair is rejected. Two ACE slots must not be actions, the target must not be marked output, and
  // the primitive types must be equal or listed as compatible in isValidLinkTypes.
  @Override
  protected LinkCheck doCheckLink(BComponent source, Slot sourceSlot, Slot targetSlot, Context cx)
  {
    boolean srcIsAce = sourceSlot.getFacets().get("pId") != null;
    boolean tgtIsAce = targetSlot.getFacets().get("pId") != null;

    if (!tgtIsAce && !srcIsAce)
    {
      return super.doCheckLink(source,sourceSlot,targetSlot, cx);
    }

    if (tgtIsAce && srcIsAce)
    {
      if (sourceSlot.isAction())
        return LinkCheck.makeInvalid("Can't link from ACE actions.");
      if (targetSlot.isAction())
        return LinkCheck.makeInvalid("Can't link to ACE actions.");

      String tgtSlotOutput = targetSlot.getFacets().gets("output", "false");
      if (tgtSlotOutput.equals("true"))
        return LinkCheck.makeInvalid("Target can't be output.");

      // A slot without a "type" facet is treated as the null primitive.
      BAcePrimitiveTypeEnum tgtTyp = BAcePrimitiveTypeEnum.make(
          targetSlot.getFacets().gets("type", BAcePrimitiveTypeEnum.nullPrim.getTag()));
      BAcePrimitiveTypeEnum srcTyp = BAcePrimitiveTypeEnum.make(
          sourceSlot.getFacets().gets("type", BAcePrimitiveTypeEnum.nullPrim.getTag()));


      if (
          tgtTyp.equals(srcTyp) || isValidLinkTypes(tgtTyp, srcTyp)
        )
      {

      }
      else
      {
        return LinkCheck.makeInvalid("Can not link " + srcTyp.getTag() + " to " + tgtTyp.getTag());
      }

      return LinkCheck.makeValid();
    }
    return LinkCheck.makeInvalid("Ace slot must link to ace slot.");
  }

  // Source types accepted for each target type when the types differ
  private boolean isValidLinkTypes(BAcePrimitiveTypeEnum tgtTyp, BAcePrimitiveTypeEnum srcTyp)
  {
    // Chooses by the target's ordinal; for example, a Byte target (2) accepts a Byte or Bool
    // source, so an Int source is refused.
    switch (tgtTyp.getOrdinal()) {
      // Bool
      case 1:
      // Enum
      case 8:
        // Bool and Enum targets accept Bool, Int, Long or Float sources.
        return (srcTyp.isBool() || srcTyp.isInt() || srcTyp.isLong() || srcTyp.isFloat());
      // Byte
      case 2:
        return (srcTyp.isByte() || srcTyp.isBool());
      // Short
      case 3:
        return (srcTyp.isByte() || srcTyp.isShort() || srcTyp.isBool());
      // Int
      case 4:
      // uint
      case 9:
        return (srcTyp.isInt() || srcTyp.isBool());
      // Long
      case 5:
        return (srcTyp.isInt() || srcTyp.isLong()|| srcTyp.isBool());
      // Float
      case 6:
      // float_only
      case 10:
        return (srcTyp.isByte() || srcTyp.isShort() || srcTyp.isFloatOnly() || srcTyp.isBool());
      // Double
      case 7:
      // ulong
      case 11:
        return (srcTyp.isInt() || srcTyp.isFloat() || srcTyp.isBool());
      // bytea
      case 12:
        // Byte-array and string targets accept only their own kind.
        return srcTyp.isByteArray();
      // ces
      case 13:
        return srcTyp.isString();

      default:
        return false;
    }
  }

  // Offline components cannot reach the device, so the action throws instead of reading.
  public void doForceRead()
  {
    if (!isRunning())
      throw new LocalizableRuntimeException("ace", "ace.notSupportedOffline");

    // 0xff is passed as the property id to readProps.
    implForceRead(0xff);
  }

  // Posts a read to the network's async queue; nothing is queued when the device is not
  // operational. On the worker, the pId table is filled, the values are read, and each is applied
  // with noWrite so changed() does not send it back. Ids with no matching slot are skipped. A
  // failure is logged with the object id and pId rather than thrown.
  private void implForceRead(final int pId)
  {
    if (!dev().isOperational())
      return;

    Runnable r = new Runnable()
    {
      public void run()
      {
        try
        {
          initPropIdTable();
          AceObjPropValue[] opvs = AceUtil.readProps(ace().ncomm(), dev().getAddress(), getObjectId(), pId);
          for (AceObjPropValue opv: opvs)
          {
            Property p = (Property)propTab.get(opv.propertyId);
            if (p == null)
              continue;   // some components may not support all properties

            setProp(p, opv.primVal, BNNetwork.noWrite);
          }
        }
        catch (Exception e)
        {
          LOG.log(Level.WARNING, "Read failed:" + getObjectId() + ":" + pId, e);
        }
      }
    };

    ace().postAsync(r);
  }

  @Override
  public AgentList getAgents(Context cx)
  {
    // The wiresheet and category sheet views are taken off this component's agent list.
    AgentList agents = super.getAgents(cx);
    agents.remove("wiresheet:WireSheet");
    agents.remove("wbutil:CategorySheet");
    return agents;
  }

// ---------------------------------------------------------------------------
// Runtime
// ---------------------------------------------------------------------------

  public boolean invokeAction(int pid, BAcePrimitive v, boolean expectResp)
  {
    if (!isRunning())
      return true;

    return AceUtil.invokeAction(ace().ncomm(), dev().getAddress(), getObjectId(), pid, v, expectResp);
  }

  // Applies a single value pushed from the device; unknown property ids are ignored, and noWrite
  // stops the value being echoed back.
  public void updateValue(int propertyId, BAcePrimitive v)
  {
    Property p = getPropertyForPropId(propertyId);
    if (p == null)
      return;

    setProp(p, v, BNNetwork.noWrite);
  }

  // Builds the pId-to-slot table on first use, so it is valid to call before any read has
  // happened; returns null for unknown ids.
  public Property getPropertyForPropId(int propertyId)
  {
    {
      initPropIdTable();
      return (Property)propTab.get(propertyId);
    }
  }

  // Toggles only the READONLY bit, leaving the slot's other flags as they were, and applies the
  // change under the decoding context.
  public void setReadonly(int propId, boolean readonly)
  {
    Property p = getPropertyForPropId(propId);
    if (p == null)
      return;

    if (readonly)
      setFlags(p, getFlags(p) | Flags.READONLY, Context.decoding);
    else
      setFlags(p, getFlags(p) & ~Flags.READONLY, Context.decoding);
  }

  // Converts a device primitive into the slot's Niagara value, guided by the slot's "type" facet;
  // slots without that facet are ignored. For status values, the status is copied first and then
  // the inner value is set. Failures are printed rather than passed to the caller.
  protected void setProp(Property p, BAcePrimitive v, Context cx)
  {
    BString typTag = (BString)p.getFacets().get("type");
    if (typTag == null)
      return;

    BAcePrimitiveTypeEnum typ = BAcePrimitiveTypeEnum.fromJsonName(typTag.toString());
    BValue curVal = get(p);
    boolean stVal = curVal instanceof BStatusValue;

    if (stVal)
      ((BStatusValue)curVal).set(BStatusValue.status, v.getStatus(), cx);

    try
    {
      switch (typ.getOrdinal())
      {
        case 1:
        case 8:
          if (stVal)
            ((BStatusBoolean) curVal).setBoolean(BStatusBoolean.value, v.getBoolean(), cx);
          else
            setBoolean(p, v.getBoolean(), cx);
          break;

        case 2:
        case 3:
        case 4:
        case 9:
          // Integers go into an enum keeping its existing range (3 becomes the ordinal-3 dynamic
          // enum of that range), into an ACE integer wrapper via make, or else into a plain or
          // status number.
          int ival = v.getInt();
          if (curVal instanceof BIEnum)
          {
            BEnumRange range = ((BIEnum)curVal).getEnum().getRange();
            BDynamicEnum de = BDynamicEnum.make(ival, range);
            if (stVal)
              ((BStatusEnum)curVal).set(BStatusEnum.value, de, cx);
            else
            {
              set(p, de, cx);
            }
          }
          else if (curVal instanceof BIAceInteger)
            set(p, (BValue)((BIAceInteger)curVal).make(ival), cx);
          else
          {
            if (stVal)
              ((BStatusNumeric) curVal).setDouble(BStatusNumeric.value, ival, cx);
            else
              setInt(p, ival, cx);
          }
          break;

        case 5:
        if (stVal)
          ((BStatusNumeric) curVal).setDouble(BStatusNumeric.value, v.getLong(), cx);
        else
          setLong(p, v.getLong(), cx);
        break;

        case 6:
        case 10:
        if (stVal)
          ((BStatusNumeric)curVal).setDouble(BStatusNumeric.value, v.getFloat(), cx);
        else
          setFloat(p, v.getFloat(), cx);
        break;

        case 7:
        case 11:
          if (stVal)
            ((BStatusNumeric)curVal).setDouble(BStatusNumeric.value, v.getDouble(), cx);
          else
            setDouble(p, v.getDouble(), cx);
          break;

        case 12:
          // Byte arrays are stored as a string when the slot's "string" facet is "true", and as a
          // blob otherwise.
          if (p.getFacets().gets("string", "").equals("true"))
          {
            if (stVal)
              ((BStatusString)curVal).setString(BStatusString.value, v.getString(), cx);
            else
              setString(p, v.getString(), cx);
          }
          else
            set(p, BBlob.make(v.getByteArray()), cx);
          break;

        case 13:
        {
          // An enum-range slot receives a range decoded from the string, as built by getRange.
          if (curVal instanceof BEnumRange)
            set(p, getRange(p, v), cx);
          else if (stVal)
            ((BStatusString)curVal).setString(BStatusString.value, v.getString(), cx);
          else
            setString(p, v.getString(), cx);
          break;
        }

        default:
          LOG.warning(lex.getText("ace.slotTypeError", new Object[] {typ}));
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }

  // An empty string gives the default range. An undecodable string is logged with the component
  // and slot name, and the default is returned instead of throwing.
  private BEnumRange getRange(Property p, BAcePrimitive v) throws Exception
  {
    BEnumRange er = BEnumRange.DEFAULT;

    try
    {
      String rng = v.getString();
      if(rng.length() > 0)
        er = (BEnumRange) er.decodeFromString(rng);
    }
    catch(Exception e)
    {
      LOG.warning("Invalid enumRange \"" + v.getString() + "\" for " + getDisplayName(null) + ":" + p.getName());
    }

    return er;
  }

  // Reverse of setProp: wraps the slot's current value as a primitive of its "type" facet, or
  // returns null when the slot has no such facet.
  public BAcePrimitive getPrimitive(Property p)
  {
    BString typTag = (BString)p.getFacets().get("type");
    if (typTag == null)
      return null;

    BAcePrimitiveTypeEnum typ = BAcePrimitiveTypeEnum.fromJsonName(typTag.toString());
    BValue curVal = get(p);

    return BAcePrimitive.make(typ, curVal);
  }

// ---------------------------------------------------------------------------
// Subscriber callbacks
// ---------------------------------------------------------------------------

  @Override
  public void subscribed()
  {
    // COV registration only applies inside a running station, not offline.
    if (!Sys.isStation()) return; // offline

    checkCovRegistration();
  }

  @Override
  public void unsubscribed()
  {
    if (!Sys.isStation())
      return; // offline

    checkCovRegistration();
  }

  // Re-checks COV for this component and its direct children only; deeper descendants are not
  // visited.
  public void doViewChanged()
  {
    if (!isRunning())
      return;

    checkCovRegistration();
    for (BAceComponent child: (BAceComponent[])getChildren(BAceComponent.class))
    {
      child.checkCovRegistration();
    }
  }

  private void checkCovRegistration()
  {
    if (!Sys.getStation().isRunning()) return;
    // Re-adding to the device's COV registry is how registration is refreshed whenever
    // subscription changes.
    dev().covReg().add(this);
  }

  boolean covRegistered = false;
  // Returns true when the requested state is already recorded. Otherwise it records the new state
  // and returns false, signalling a change. For example, with the flag false,
  // verifyRegistration(true) returns false and sets it, and a repeat call returns true.
  public boolean verifyRegistration(boolean reg)
  {
    if (reg == covRegistered) return true;
    covRegistered = reg;

    return false;
  }

  public void reassertCov()
  {
    // Clearing the flag makes the next verifyRegistration(true) report a change, so registration
    // is redone.
    covRegistered = false;
    checkCovRegistration(); // will register if needed, otherwise no-op
  }

  // Maps each slot's "pId" facet to the slot, skipping slots without one. The table is built once
  // per instance from the properties present at that time, and a later slot with the same pId
  // replaces an earlier one.
  protected void initPropIdTable()
  {
    if (propTabInited)
      return;

    Property[] props = getPropertiesArray();
    for (Property p: props)
    {
      int pId = p.getFacets().geti("pId", -1);
      if (pId >= 0)
      {
        propTab.put(pId, p);
      }
    }

    propTabInited = true;
  }

  IntHashMap getPropTable()
  {
    initPropIdTable();
    return propTab;
  }

  /**
   * Get Ace component name
   */
  public String getAceComponentName() {
    return getName();
  }
  /**
   * Get Ace component full path name (including the name itself)
   */
  public String getAceFullPathName() {
    return getAcePath() + getName();
  }

  /**
   * Get Ace component path.
   */
  public String getAcePath() {
    // Walks up from the parent and prepends "name/" for each ACE ancestor below the app. A
    // component B under A under the app gives "A/", so getAceFullPathName returns "A/B"; a direct
    // child of the app gives "".
    StringBuilder sb = new StringBuilder();
    BComplex p = this.getParent();
    while(p != null && p instanceof BAceComponent && !(p instanceof BAceApp)) {
      sb.insert(0, "/");
      sb.insert(0, p.getName());
      p = p.getParent();
    }
    return sb.toString();
  }

  /**
   * Iterate for self and all descendants.
   */
  public void forEachAceComponent(Consumer<? super BAceComponent> action) {
    // Visits in pre-order: this component first, then each child's subtree in turn.
    action.accept(this);
    for (BAceComponent component : (BAceComponent[]) getChildren(BAceComponent.class)) {
      component.forEachAceComponent(action);
    }
  }

  /**
   * Get BEnumRange properties
   * @return slot IDs mapped to the BEnumRange that applies to them
   */
  public IntHashMap getEnumRangeProps() {
    // Finds the first property, in table order, whose enumRange facet names other slots as a
    // comma-separated list. It then maps each named slot's pId to this property's current range
    // and returns that map at once. A facet "mode,state" maps both slots' ids to the same range.
    // Returns null when no property has the facet.
    IntHashMap.Iterator iterator = getPropTable().iterator();
    while(iterator.hasNext())
    {
      Property p = (Property)iterator.next();
      int pId = iterator.key();

      if (pId < BAceComponent.COMPONENT_SLOT_CNT)
        continue;


      BString enumRangeSlots = (BString)p.getFacets().get(BAceSlotTypeEnum.enumRange.getTag());
      if (enumRangeSlots == null || enumRangeSlots.getString().length() < 1)
        continue;

      try {
        BEnumRange er = (BEnumRange)this.get(p.getName());
        IntHashMap erProps = new IntHashMap();
        String props[] = enumRangeSlots.getString().split(",");
        for (String pname : props) {
          Property eprop = this.getProperty(pname);
          if (eprop != null) {
            int enumSlotId = eprop.getFacets().geti("pId", -1);
            erProps.put(enumSlotId, er);
          }
        }
        return erProps;
      } catch (Exception e) {
        LOG.warning("Exception caught in getEnumRangeProps " + (e.getMessage() != null ? e.getMessage() : ""));
      }
    }

    return null;
  }

  // Lazily built table from device property id to slot, filled by initPropIdTable.
  boolean propTabInited = false;
  IntHashMap propTab = new IntHashMap();

  protected static Logger LOG = Logger.getLogger("AceNetwork");
  private static Logger COV_LOG = BAceNetwork.COV_LOG;

  public static Lexicon lex = Lexicon.make("ace");

  public Object getCoalesceKey()
  {
    // the object id offset by a fixed base
    if (key < 0)
      key = getObjectId();
    return new Integer(2088960+key);
  }

  private int key = -1;

  public ICoalesceable coalesce(ICoalesceable c)
  {
    // When two pending entries share a key, the newer one replaces this one.
    return c;
  }

  public void spy(SpyWriter out)
    throws Exception
  {
    super.spy(out);
    
    out.startProps("BAceComponent");
    // Adds the COV registration flag to the spy page after the base component's details.
    out.prop("cov registered", covRegistered);
    out.endProps();
  }
}

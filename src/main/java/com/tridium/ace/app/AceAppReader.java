/*
 * Turns a serialized ACE application into a tree of live Ace components. Subclasses supply the
 * stream formats through decode and decodeCatalog. buildAceApp then works in two passes over one
 * id-to-component map: buildComponentTree and the recursive getComponent create every component
 * from its catalog kit and type, apply its configs and register it by id, and only afterwards does
 * buildLinks join slots by looking ids up in that map. Separately, addTypeList and
 * getTypeListFromFacets collect entries whose module cannot be found into typeList, which
 * accumulates across calls on the same reader and is reported by verifyTypes.
 */
package com.tridium.ace.app;

import com.tridium.ace.component.AceUtil;
import com.tridium.ace.component.BAceComponent;
import com.tridium.ace.component.BAceTextBlock;
import com.tridium.ace.datatypes.BIAceInteger;
import com.tridium.ace.datatypes.InvalidTypeException;
import com.tridium.ace.enums.BAceSlotTypeEnum;
import com.tridium.ace.kit.AceSlot;
import com.tridium.ace.kit.AceType;
import com.tridium.ace.kit.Catalog;
import com.tridium.ace.kit.CatalogKit;
import com.tridium.ace.kit.Kit;
import com.tridium.ace.sys.AceException;
import com.tridium.ace.sys.BAceApp;
import com.tridium.driver.util.StringUtil;
import com.tridium.sys.schema.ComponentSlotMap;
import com.tridium.util.CompUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import javax.baja.file.BIFile;
import javax.baja.naming.BOrd;
import javax.baja.status.BIStatusValue;
import javax.baja.status.BStatusEnum;
import javax.baja.status.BStatusNumeric;
import javax.baja.sys.BDynamicEnum;
import javax.baja.sys.BEnumRange;
import javax.baja.sys.BFacets;
import javax.baja.sys.BIEnum;
import javax.baja.sys.BInteger;
import javax.baja.sys.BLink;
import javax.baja.sys.BNumber;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.ModuleNotFoundException;
import javax.baja.sys.Property;
import javax.baja.sys.Slot;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BWsAnnotation;
import javax.baja.util.Lexicon;

/**
 * AceAppReader provides the mechanism for decoding an Ace application file into a tree
 * of Ace components. 
 */
public abstract class AceAppReader
{
  /**
   * Empty constructor
   */
  public AceAppReader()
  {
    online = false;
  }
  
  /**
   * Constructor
   * @param online Passed on to each component type when it is instantiated.
   */
  public AceAppReader(boolean online)
  {
    // Stored once and handed to every AceType.newInstance call made by this reader, for the root
    // and for each child.
    this.online = online;
  }
  
  /**
   * Decode an ACE application into an object tree.
   * @param inputStream Stream containing serialized ACE application.
   * @param catalog Registry to stored component types for this environment.
   * @return The top level object of the component app or null.
   */
  public abstract App decode(InputStream inputStream, Catalog catalog) throws IOException;
  
  /**
   * Decode a set of component kits into a catalog.
   * @param inputStream Stream containing serialized ACE component kit.
   * @return A catalog containing all of the component types in the kit.
   */
  public abstract Catalog decodeCatalog(InputStream inputStream) throws Exception;
  
  /**
   * Decode an ACE application into an object tree.
   * @param ord BOrd to a BIFile ord.
   * @param catalog Mapping of component references to types for this environment.
   * @return The top level object of the component app or null.
   */
  public App decode(BOrd ord, Catalog catalog)
    throws IOException
  {
    // The ord must resolve to a BIFile; any other target fails this cast with a ClassCastException
    // before decoding starts.
    BIFile f = (BIFile)ord.resolve().get();
    return decode(f.getInputStream(), catalog);
  }

  /**
   * Return the top level component of an ACE app including links.
   *
   * @throws Exception if decoding the app or transforming it into Ace components fails.
   */
  public BAceApp loadAceApp(InputStream inputStream, Catalog catalog) throws Exception
  {
    // Decoding and building are separate steps, so a subclass decode returning null yields a null
    // BAceApp here rather than an exception.
    App app = decode(inputStream, catalog);
    return buildAceApp(app, catalog);
  }
  
  /**
   * Return the top level component of an ACE app including links.
   */
  public BAceApp buildAceApp(App app, Catalog catalog)
    throws InvalidTypeException
  {

    // Filled by buildComponentTree and read by buildLinks, so every component must exist before
    // any link between them is resolved.
    Map<Integer, BAceComponent> aceComponents = new HashMap<Integer, BAceComponent>();

    BAceApp  aceApp       = buildComponentTree(app, aceComponents, catalog);

    // Links are skipped entirely when no tree was built.
    if (aceApp != null)
      buildLinks(app, aceComponents);

    return aceApp;
  }
  
  /**
   * Retun the top level component of an ACE app without links. 
   * Builds the basic tree structure. No links moved up.
   */
  public BAceApp buildComponentTree(App aceApp, Map<Integer,BAceComponent> aceComponents, Catalog catalog)
    throws InvalidTypeException
  {
    if (aceApp == null)
      return null;

    Component appComp = aceApp.getRootComponent();
    if (appComp == null)
      throw new AceException(lex.getText("json.appComponentError"));

    // A kit the app lists but the catalog lacks is only logged; the load fails later only if some
    // component actually uses that kit.
    for(Kit appKit : aceApp.getKits())
    {
      CatalogKit catalogKit = catalog.get(appKit.getName());
      if(catalogKit == null)
      {
        LOG.warning(lex.getText("ace.kitNotFound", new Object[]{appKit.getName()}));
      }
    }

    // create top component
    CatalogKit kit = catalog.get(appComp.getKitName());
    if(kit == null)
      throw new AceException(lex.getText("json.componentRegistryKitError", new Object[]{appComp.getName(), appComp.getKitName()}));
    
    AceType aceType = kit.type(appComp.getTypeName());
    if(aceType == null)
      throw new AceException(lex.getText("json.componentRegistryError", new Object[]{appComp.getName(), appComp.getTypeName()}));

    // The root type's instance must be a BAceApp, otherwise this cast throws.
    BAceApp topComp = (BAceApp)aceType.newInstance(online);
    if (topComp == null)
      throw new AceException(lex.getText("json.appComponentError"));
    
    // put the top level configs in
    getConfigs(appComp, topComp);

    // process top level component's children
    for(Iterator<Component> childIterator = appComp.getChildren().iterator(); childIterator.hasNext(); )
    {   
      Component childComp = childIterator.next();
      // Builds each child and its whole subtree depth-first, registering all nested descendants in
      // the map as it goes.
      BAceComponent aceComp = getComponent(catalog, childComp, aceComponents);
      if (aceComp != null) {
        topComp.add(childComp.getName(), aceComp, Context.decoding);
        aceComponents.put(childComp.getId(), aceComp);
      }
    }
    
    // The root is registered under its own id too, so links may start or end at the app component
    // itself.
    aceComponents.put(appComp.getId(), topComp);
    return topComp;
  }


  /**
   * Build links
   */
  protected void buildLinks(App aceApp, Map<Integer,BAceComponent> aceComponents) 
  {
    for(Link link : aceApp.getLinks())
    {
      int fromComponentId = link.getFromComponentId();
      String fromSlotName = link.getFromSlotName();
      int toComponentId = link.getToComponentId();
      String toSlotName = link.getToSlotName();
      BAceComponent sourceComponent = aceComponents.get(fromComponentId);

      // An unknown component id aborts the whole build, whereas an unknown slot name below only
      // skips that one link.
      if (sourceComponent == null)
        throw new AceException(lex.getText("json.componentLinkError", 
          new Object[]{Integer.valueOf(fromComponentId), fromSlotName}));

      BAceComponent targetComponent = aceComponents.get(toComponentId);
      if (targetComponent == null)
        throw new AceException(lex.getText("json.componentLinkError", 
          new Object[]{Integer.valueOf(toComponentId), toSlotName}));

      Slot srcSlot = sourceComponent.getSlot(fromSlotName);
      Slot tgtSlot = targetComponent.getSlot(toSlotName);

      if (srcSlot == null) {
        LOG.warning("Invalid link source slot - " + sourceComponent.getDisplayName(null) + "(" + sourceComponent.getObjectId() + "):" + fromSlotName);
        continue;
      }
      if (tgtSlot == null) {
        LOG.warning("Invalid link target slot - " + targetComponent.getDisplayName(null) + "(" + targetComponent.getObjectId() + "):" + toSlotName);
        continue;
      }

      // The link is created and owned by the target component, pointing back at the source slot.
      BLink newLink = targetComponent.makeLink(
                sourceComponent, 
                srcSlot,
                tgtSlot, 
                Context.NULL);

      // A null name lets the component choose the slot name for this dynamic link.
      targetComponent.add(null, (BValue)newLink, 2, Context.decoding);
    }
  }


  protected BAceComponent getComponent(Catalog catalog, Component childComp, Map<Integer, BAceComponent> aceComponents)
    throws InvalidTypeException
  {
    // have to get the type from the kit and create and new component instances
    CatalogKit kit = catalog.get(childComp.getKitName());
    if(kit == null)
      throw new AceException(lex.getText("json.componentRegistryKitError", new Object[]{childComp.getName(), childComp.getKitName()}));
    
    AceType aceType = kit.type(childComp.getTypeName());
    if(aceType == null)
      throw new AceException(lex.getText("json.componentRegistryError", new Object[]{childComp.getName(), childComp.getTypeName()}));

    // Resolves the type the same way as the root and throws AceException when the kit or type is
    // absent from the catalog.
    BAceComponent compInstance = aceType.newInstance(online);
    // Both the object id and the slot map handle come from the decoded id, so a component with id
    // 17 gets handle "17".
    compInstance.setObjectId(childComp.getId());
    ((ComponentSlotMap)compInstance.fw(1)).setHandle(Integer.toString(childComp.getId()));

    // take care of meta annotation
    ConfigValue meta = childComp.getConfigValues().get("meta");
    if (meta != null)
    {
      // The meta config value is expected to be a BInteger; any other type throws here and aborts
      // the build.
      int metaInt = ((BInteger)meta.getValue()).getInt();
      
      BWsAnnotation annotation = AceUtil.decodeWsAnnotationFromMeta(metaInt);
      
      if (compInstance instanceof BAceTextBlock)
      {
        // Text blocks keep the decoded position but take their size from their own configs.
        annotation = makeTextBlockAnnotation(childComp, annotation);
      }
    
      // A wsAnnotation slot is set only for a positive meta, but the raw meta value is stored on
      // the component either way.
      if (metaInt > 0)
      {       
        CompUtil.setOrAdd(compInstance, "wsAnnotation", annotation, Context.decoding);  
      }
      compInstance.setMeta(metaInt);
    }

    // take care of the configs
    getConfigs(childComp, compInstance);

    for(Iterator<Component> childIterator=childComp.getChildren().iterator(); childIterator.hasNext(); )
    {
      Component child = childIterator.next();
      BAceComponent newComp = getComponent(catalog, child, aceComponents);
      // The child is added under its decoded name and then registered by id for later link
      // resolution.
      compInstance.add(child.getName(), newComp, Context.decoding);
      aceComponents.put(child.getId(), newComp);
    }
 
    return compInstance;
  }
  
  private void getConfigs(Component childComp, BAceComponent compInstance)
  {
    for (Map.Entry<String, ConfigValue> configEntry : childComp.getConfigValues().entrySet()) 
    {
      ConfigValue config = configEntry.getValue();
      // Each config is handled in its own try, so a bad value only skips that config with a
      // warning while the others still load.
      try
      {
        Property configProp = compInstance.getProperty(configEntry.getKey());
        BValue currVal = compInstance.get(configProp);
        BValue configValue = config.getValue();
        // Enum properties receive a numeric ordinal that is rebuilt against the property's current
        // range; for example a status value with numeric 3 becomes a BStatusEnum with ordinal 3
        // and the original status, while a plain number 3 becomes a BDynamicEnum.
        if (currVal instanceof BStatusEnum || currVal instanceof BDynamicEnum)
        {
          BEnumRange range = ((BIEnum)currVal).getEnum().getRange();
          int ord = configValue instanceof BStatusNumeric ? (int)
              ((BStatusNumeric) configValue).getNumeric() :
              ((BNumber)configValue).getInt();
          BDynamicEnum de = BDynamicEnum.make(ord, range);
          if (configValue instanceof BIStatusValue)
          {
            configValue = new BStatusEnum(de, ((BIStatusValue) configValue).getStatus());
          }
          else
          {
            configValue = de;
          }
        }
        else if (currVal instanceof BIAceInteger)
        {
          // The config value must be a BInteger here; the current value's own make supplies the
          // matching integer type.
          int n = ((BInteger)configValue).getInt();
          configValue = ((BIAceInteger)currVal).make(n).asValue();
        }
        // This is a separate check rather than an else branch: a range-typed property is parsed
        // from the string form of the config value.
        if (currVal instanceof BEnumRange)
        {
          configValue = (BValue)((BEnumRange)currVal).decodeFromString(configValue.toString(null));
        }
        compInstance.set(configProp, configValue);
      }
      catch(Exception e)
      {
        LOG.warning(lex.getText("json.configNotLoaded", new Object[]{childComp.getName(), configEntry.getKey()}));
        LOG.fine(lex.getText("json.configErrorDetail", new Object[]{e.getLocalizedMessage()}));
      }
    }
  }

  protected void addTypeList(BValue configValue, BFacets f)
  {
    // A null config value means scan the facets for type strings; otherwise only an enumRange
    // facet is recorded, using the config value's string form.
    if (configValue == null)
    {
      String agent = f.gets("agent", "");
      addToTypeList("ACE.ACE_AGENT", agent);

      String command = f.gets("command", "");
      addToTypeList("command", command);

      String ntype = f.gets(BAceSlotTypeEnum.niagaraType.getTag(), "");
      addToTypeList(BAceSlotTypeEnum.niagaraType.getTag(), ntype);

      BValue enumList = (BValue)f.get(BAceSlotTypeEnum.enumList.getTag());
      // Only enum lists written with a leading bar are checked, with the bar removed, so "|mod:T"
      // is checked as "mod:T".
      if (enumList != null && enumList.toString().startsWith("|"))
      {
        String er = enumList.toString().substring(1);
        addToTypeList(BAceSlotTypeEnum.enumRange.getTag(), er);
      }

      String fieldEditor = f.gets(BAceSlotTypeEnum.fieldEditor.getTag(), "");
      addToTypeList(BAceSlotTypeEnum.fieldEditor.getTag(), fieldEditor);

    }

    else if (f.get(BAceSlotTypeEnum.enumRange.getTag()) != null)
    {
      addToTypeList(BAceSlotTypeEnum.enumRange.getTag(), configValue.toString(null));
    }

    // Re-sorted in natural string order after every call, so verifyTypes always lists entries
    // alphabetically.
    typeList.sort(null);
  }

  private void addToTypeList(String anno, String val)
  {
    // Values with no colon, or a colon at the start, are ignored; for "mod:Type" the type is
    // looked up, and if module "mod" is missing the entry "<anno>:mod" is recorded once, with
    // duplicates skipped.
    int moduleIdx = val.indexOf(":");
    if (moduleIdx > 0)
    {
      try
      {
        Type tp = null;
        tp = Sys.getType(val);
      }
      catch (ModuleNotFoundException e)
      {
        String split[] = val.split(":");
        String module = split[0];
        String typeStr = anno + ":" + module;
        if (typeList.contains(typeStr) == false) typeList.add(typeStr);
      }
      catch(Exception e) 
      {
        // Failures other than a missing module are only logged and add nothing to the list.
        LOG.warning("in addToTypeList, caught exception " + e);
      }
    }
  }


  protected void getTypeListFromFacets(AceType at)
  {

    // Type-level facets are scanned only when they differ from the default set, while every slot's
    // facets are scanned.
    if (at.getFacets().equals(BFacets.DEFAULT) == false)
    {
      addTypeList(null, at.getFacets());
    }

    List<AceSlot> slots = at.getSlots();
    for (AceSlot slot:slots)
    {
      addTypeList(null, slot.getFacets().toFacets());
    }

  }

  private BWsAnnotation makeTextBlockAnnotation(Component childComp, BWsAnnotation annotation)
  {
    // A BAceTextBlock takes its size from the wsHeight/wsWidth configs,
    // falling back to defaults when they are missing.
    ConfigValue height = childComp.getConfigValues().get("wsHeight");
    ConfigValue width = childComp.getConfigValues().get("wsWidth");
    
    // Defaults used when the size configs are missing; with wsWidth 12 and no wsHeight the result
    // is width 12, height 2, plus a warning.
    int wh = 2;
    int ww = 8;
    if (height == null)
    {
      LOG.warning(lex.getText("json.configNotLoaded", new Object[]{childComp.getName(), "wsHeight"}));
    }
    else
    {        
      wh = ((BInteger)height.getValue()).getInt();
    }
    
    if (width == null)
    {
      LOG.warning(lex.getText("json.configNotLoaded", new Object[]{childComp.getName(), "wsWidth"}));
    }
    else
    {        
      ww = ((BInteger)width.getValue()).getInt();
    }
    
    // Position fields p and q come from the annotation decoded from meta; only the size is
    // replaced.
    return BWsAnnotation.make(annotation.p, annotation.q, ww, wh);
  }

  // returns the collected entries whose module could not be found, one per line.
  public String verifyTypes()
  {
    
    // Reports everything gathered since this reader was created, because typeList is never
    // cleared.
    String arr[] = typeList.toArray(new String[0]);
    return StringUtil.toString(arr, "\n");
  }

  private final static Logger LOG = Logger.getLogger("AceNetwork");
  /**
   * Supplies the localized messages used for all exceptions and warnings in this reader.
   */
  private static Lexicon lex = Lexicon.make("ace"); 
  private boolean online = false;
  /**
   * Holds the "annotation:module" entries gathered by addToTypeList, in sorted order.
   */
  private List<String> typeList = new ArrayList<String>();
  
}

package com.tridium.nv;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import javax.baja.agent.AgentFilter;
import javax.baja.agent.AgentInfo;
import javax.baja.agent.AgentList;
import javax.baja.naming.BOrd;
import javax.baja.naming.OrdQuery;
import javax.baja.naming.OrdTarget;
import javax.baja.naming.SlotPath;
import javax.baja.nre.util.Array;
import javax.baja.nre.util.IFilter;
import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BObject;
import javax.baja.sys.BValue;
import javax.baja.sys.ModuleException;
import javax.baja.sys.Property;
import javax.baja.sys.Slot;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.sys.TypeException;
import javax.baja.util.BFormat;
import javax.baja.util.BNameMap;
import javax.baja.virtual.BVirtualComponent;
import javax.baja.virtual.BVirtualGateway;
import javax.baja.virtual.VirtualPath;

/**
 * These are static helpers for converting between client virtual paths and server slot or virtual
 * ords.
 */
public final class NiagaraVirtualUtil
{
  private NiagaraVirtualUtil() {}

  /**
   * From root, resolve the path one name at a time.  Names of a VirtualPath are converted
   * to slot names before lookup.  Returns null if any name cannot be resolved.
   */
  static BValue resolvePath(BComplex root, SlotPath path)
  {
    // An empty path returns root itself.
    if (path == null) return null;

    String[] names = path.getNames();
    BValue val = root;
    for (int i = 0; i < names.length; i++)
    {
      // A name cannot go past a non-complex value, so the lookup fails with null.
      if (!(val instanceof BComplex))
      {
        return null;
      }

      BComplex clx = (BComplex) val;
      // Names in a VirtualPath are escaped differently from slot names, so they must be converted
      // before the property lookup.
      Property prop = clx.getProperty(path instanceof VirtualPath ? VirtualPath.toSlotPathName(names[i]) : names[i]);
      if (prop == null) { return null; }

      val = clx.get(prop);
    }

    return val;
  }

  /**
   * Take a fully resolved serverOrd, and get a client side ord that contains all the combined info from the root
   * server ord and the child or serverOrd;  //ex:root: "|station:|slot:/Drivers/NiagaraNetwork/station" child serverOrd: "|slot:/test/str" gets mapped to: "|slot:/Drivers/NiagaraNetwork/station|virtual:/test/str".
   * Assuming the station you are building is handled by the niagara driver.
   */
  public static VirtualPath fromServerOrdToClientVirtual(BOrd rootSlotOrd, BOrd ord)
  {
    // The names of the root ord tell how many leading names of ord belong to the root and must be
    // dropped.
    List<String> rootNames = fromServerOrdToClientVirtualPathNames(rootSlotOrd, true);  //includes ".." backups; these names are skipped from the front of ord.
    return fromServerOrdToClientVirtualPath(ord, rootNames.size());
  }

  private static List<String> fromServerOrdToClientVirtualPathNames(BOrd ord, boolean includeBackups)
  {
    OrdQuery[] queries = ord.parse();
    List<String> names = new ArrayList<String>();
    for (OrdQuery query : queries)
    {
      if (query instanceof SlotPath)
      {
        SlotPath path = (SlotPath) query;

        // An absolute virtual query adds a "virtual" folder name, matching the folder added by
        // fromServerOrdToClientVirtualPath.
        if ((query instanceof VirtualPath) && path.isAbsolute())
        {
          names.add("virtual");
        }

        //callers may exclude the ".." backups.
        if (includeBackups && (path.getBackupDepth() > 0))
        {
          for (int j = 0; j < path.getBackupDepth(); ++j)
          {
            names.add("..");
          }
        }

        // Slot names are converted to virtual path names, while names that are already virtual are
        // kept as they are.
        for (int j = 0; j < path.depth(); ++j)
        {
          names.add(path instanceof VirtualPath ? path.nameAt(j) : VirtualPath.toVirtualPathName(path.nameAt(j)));
        }
      }
    }

    return names;
  }

  private static VirtualPath fromServerOrdToClientVirtualPath(BOrd ord, int skipFromBeginning)
  {
    OrdQuery[] queries = ord.parse();
    List<String> names = new ArrayList<String>();
    // Every name that would be emitted, including "virtual" and "..", uses up one skip before
    // anything is added.
    int skipsRemaining = skipFromBeginning;
    List<Integer> virtualPathStartIndexes = new ArrayList<Integer>();

    for (OrdQuery query : queries)
    {
      if (query instanceof SlotPath)
      {
        SlotPath path = (SlotPath) query;

        if ((query instanceof VirtualPath) && path.isAbsolute())
        {
          // A "virtual" entry within the skipped prefix is dropped along with the root names.
          if (--skipsRemaining < 0)  //while still skipping, don't add "virtual" as the first folder.
          {
            names.add("virtual");
            virtualPathStartIndexes.add(names.size() - 1);
          }
        }

        int backups = path.getBackupDepth();

        // Each ".." removes one earlier name. Removing a recorded "virtual" entry does not use up
        // a backup, so ".." climbs past the scheme boundary without counting it.
        for (int i = names.size() - 1; (backups > 0) && (i >= 0); i--) //go from back of names and pop for each "..", don't count "virtual" start entries.
        {
          names.remove(i);

          if (!virtualPathStartIndexes.contains(i))
          {
            backups--;
          }
        }

        // Any backups that remain after names runs out are kept as literal ".." entries.
        for (int i = 0; i < backups; i++)
        {
          if (--skipsRemaining < 0)
          {
            names.add("..");
          }
        }

        for (int i = 0; i < path.depth(); i++)
        {
          if (--skipsRemaining < 0)
          {
            names.add(path instanceof VirtualPath ? path.nameAt(i) : VirtualPath.toVirtualPathName(path.nameAt(i)));
          }
        }
      }
    }

    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < names.size(); i++)
    {
      String name = names.get(i);

      // Every other name gets a leading '/'. For example, names [a, b] give "/a/b" and names [..,
      // a] give "../a".
      if ((i != 0) || !"..".equals(name))  //a leading ".." gets no '/' in front of it.
      {
        sb.append('/');
      }

      sb.append(name);
    }

    return new VirtualPath(sb.toString());
  }

  /**
   * Take a client ord style ord "|virtual:/folder/prop", its root and convert it to the
   * appropriate server ord type.  root could be BVirtualGateway or a station whose children are
   * in the scheme of |slot:/ or |virtual:/
   */
  public static BOrd fromClientVirtualToServerOrd(BOrd rootOrd, BComponent root, VirtualPath vPath)
  {
    // The result starts from rootOrd, and names are appended to it one at a time.
    StringBuffer buff = new StringBuffer(rootOrd.toString());
    boolean isVirtualPath = false;
    boolean addedVirtualScheme = false;
    int size = vPath.depth();

    // Under a virtual component, every name is already a virtual name, so the scheme counts as
    // already present.
    if (root instanceof BVirtualComponent) //below a virtual component the whole path is virtual.
    {
      isVirtualPath = true;
      addedVirtualScheme = true;
    }
    else if ((root instanceof BVirtualGateway) && (size > 0))
    {
      // Directly under a virtual gateway, a leading "virtual" name selects the virtual scheme.
      if (vPath.nameAt(0).equals("virtual"))
      {
        isVirtualPath = true;
      }
    }

    BComponent comp = root;
    for (int i = 0; i < size; i++)
    {
      if (isVirtualPath)
      {
        if (!addedVirtualScheme)
        {
          // The "virtual" name itself is not appended; the scheme takes its place.
          buff.append("|virtual:/");  //replaces the "virtual" name.
          addedVirtualScheme = true;
        }
        else
        {
          // A '/' is added only if the buffer does not already end with one, so "|virtual:/" is
          // not doubled.
          if (buff.charAt(buff.length() - 1) != '/') buff.append("/");  //make sure we add the "/" if needed.
          buff.append(vPath.nameAt(i));
        }
      }
      else
      {
        String slotName = VirtualPath.toSlotPathName(vPath.nameAt(i));
        Slot slot = comp.getSlot(slotName);
        // An unknown slot empties the buffer, which makes the method return BOrd.NULL.
        if (slot == null)
        {
          buff = new StringBuffer();
          break;
        }

        if (buff.charAt(buff.length() - 1) != '/') buff.append("/");  //add the '/' between names.
        buff.append(slotName);

        if (slot.isProperty())
        {
          BValue val = comp.get(slot.asProperty());
          // Descending into a virtual gateway is the only way to switch to the virtual scheme
          // partway through the path.
          if (val instanceof BVirtualGateway)
          {
            comp = (BComponent) val;

            if ((i + 1 < size) && vPath.nameAt(i + 1).equals("virtual"))
            {
              isVirtualPath = true;  //next name is "virtual" below a virtual gateway, switch to the virtual scheme.
            }
          }
          else if (val instanceof BComponent)
          {
            comp = (BComponent) val;
          }
          else
          {
            // A non-component value ends the walk, and any remaining names are dropped from the
            // result.
            break;
          }
        }
      }
    }

    String newSlotStr = buff.toString();
    if (newSlotStr.length() > 0)
    {
      return BOrd.make(newSlotStr);
    }

    return BOrd.NULL;
  }

  /**
   * Extract the virtual path from an ord: the first VirtualPath query, otherwise the first
   * SlotPath query converted to a VirtualPath, otherwise null.
   */
  public static VirtualPath toVirtualPath(BOrd ord)
  {
    // Both a null ord and an ord with no path query yield null.
    if (ord.isNull()) return null;

    OrdQuery[] queries = ord.parse();
    for (int i = 0; i < queries.length; i++)
    {
      // A virtual query takes priority over any slot query, wherever it appears in the ord.
      if (queries[i] instanceof VirtualPath)
      {
        return (VirtualPath) queries[i];
      }
    }

    for (int i = 0; i < queries.length; i++)
    {
      if (queries[i] instanceof SlotPath)
      {
        return VirtualPath.convertFromSlotPath((SlotPath) queries[i]);
      }
    }

    return null;
  }

  static String getSlotNameFromVirtualPath(VirtualPath vPath) { return VirtualPath.toSlotPathName(getPathNameFromVirtualPath(vPath)); }

  /**
   * This requires a depth of at least 1, because depth 0 would index -1.
   */
  public static String getPathNameFromVirtualPath(VirtualPath vPath) { return vPath.nameAt(vPath.depth() - 1); }



  /*
   * Builds the ord of propName on comp, prefixed with rootOrd when rootOrd is not null.
   * ex: |station:|slot:/Drivers/NiagaraNetwork/my/virtual/ord/here
   */
  public static BOrd toSlotOrd(BOrd rootOrd, BComponent comp, String propName)
  {
    // Making the ord relative to the host removes the host part, so rootOrd can supply it.
    OrdQuery[] queries = comp.getNavOrd().relativizeToHost().parse();

    // An empty propName returns the component's own ord.
    if (propName.length() > 0)
    {
      int lastIndex = queries.length - 1;
      if (queries[lastIndex] instanceof VirtualPath)
      {
        VirtualPath vPath = (VirtualPath) queries[lastIndex];
        // The property name is escaped to match the scheme of the last query.
        queries[lastIndex] = vPath.merge(new VirtualPath(VirtualPath.toVirtualPathName(propName)));
      }
      else if (queries[lastIndex] instanceof SlotPath) //comp may be in the local station (slot scheme) rather than the virtual scheme.
      {
        SlotPath path = (SlotPath) queries[lastIndex];
        queries[lastIndex] = path.merge(new SlotPath(propName));
      }
    }

    if (!rootOrd.isNull())
    {
      // Normalizing merges the root ord and the component ord into a single path.
      return BOrd.make(rootOrd, BOrd.make(queries)).normalize();
    }
    else
    {
      return BOrd.make(queries);
    }
  }

  //appends slotName to the last path query of slotOrd, using the matching scheme.
  static BOrd addSlotNameToOrd(BOrd slotOrd, String slotName)
  {
    // A null ord stays null instead of gaining a name.
    if (slotOrd.isNull()) return BOrd.NULL;
    OrdQuery[] queries = slotOrd.parse();
    int lastIndex = queries.length - 1;
    if (queries[lastIndex] instanceof VirtualPath)
    {
      VirtualPath nPath = (VirtualPath) queries[lastIndex];
      queries[lastIndex] = nPath.merge(new VirtualPath(VirtualPath.toVirtualPathName(slotName)));
    }
    else if (queries[lastIndex] instanceof SlotPath)
    {
      SlotPath path = (SlotPath) queries[lastIndex];
      queries[lastIndex] = path.merge(new SlotPath(slotName));
    }

    // If the last query is neither a slot nor a virtual path, the ord is rebuilt unchanged.
    return BOrd.make(queries);
  }

  /*
   * create an ord that looks like a VirtualPath on the client's file system, but is targeting the server's station component
   * and the property or slot within it.
   */
  public static BOrd convertOrdTargetToClientVirtual(OrdTarget target)
  {
    BOrd ord = target.getComponent().getNavOrd();

    OrdQuery[] queries = ord.parse(); //the last query decides whether slot names need converting to virtual path names.
    // When the component lives in the virtual scheme, slot names must be converted to virtual
    // names before they are appended.
    boolean unescape = queries[queries.length - 1].getScheme().equals("virtual");

    Slot[] slots = target.getPropertyPathInComponent();
    // A property path is used when one exists; otherwise the single slot is used, and if there is
    // none only the component ord remains.
    if (slots == null) //can be a prop or an event.
    {
      if (target.getSlotInComponent() != null)
      {
        slots = new Slot[] { target.getSlotInComponent() };
      }
    }

    if (slots != null)
    {
      for (int i = 0; i < slots.length; i++)
      {
        String sName = slots[i].getName();
        if (unescape) sName = VirtualPath.toVirtualPathName(sName);
        ord = BOrd.make(ord.toString() + "/" + sName);
      }
    }

    // Backups are excluded here, so ".." never appears in the client virtual path.
    List<String> clientVirtPathNames = fromServerOrdToClientVirtualPathNames(ord, false);
    return BOrd.make(new VirtualPath("virtual", clientVirtPathNames.toArray(new String[clientVirtPathNames.size()])));
  }


  /**
   * This does a depth-first walk that adds comp and then every nested BNiagaraVirtualComponent
   * child, parent before children.
   */
  static void findVirtualComponents(Array<BNiagaraVirtualComponent> list, BNiagaraVirtualComponent comp)
  {
    if (comp == null) return;
    if (comp instanceof BNiagaraVirtualComponent)
    {
      list.add(comp);
    }

    BNiagaraVirtualComponent[] comps = (BNiagaraVirtualComponent[]) comp.getChildren(BNiagaraVirtualComponent.class);
    for (int i = 0; i < comps.length; i++)
    {
      findVirtualComponents(list, comps[i]);
    }
  }


  /**
   * This walks comp and then its parents, and returns the first value named propName whose type is
   * valueType. The ancestor of stopAncestorType is checked last, and null is returned if nothing
   * matches.
   */
  public static <T extends BValue> T lookupPropertyFromAncestry(BComplex comp, String propName, Type valueType, Type stopAncestorType)
  {
    while (comp != null)
    {
      try
      {
        BValue val = comp.get(propName);
        if (val != null)
        {
          if (val.getType().is(valueType))
          {
            return (T) val;
          }
        }
      }
      catch (Exception e)
      {
        //ignored, keep looking up the ancestry.
      }

      // The stop type is checked after the lookup, so the stopping ancestor itself is still
      // searched.
      if (comp.getType().is(stopAncestorType)) break;
      comp = comp.getParent();
    }
    return null;
  }

  /**
   * This matches on the name of a complex value held in a dynamic property.
   */
  public final static BObject findInstance(BComponent newTargetParent, final String propName, Type targetType)
  {
    String pName = propName;
    IFilter filter = new IFilter() { public boolean accept(Object obj)
    {
      if (obj instanceof BComplex)
      {
        BComplex clx = (BComplex) obj;
        return clx.getName().equals(pName);
      }
      else
      {
        return false;
      }
    } };
    return findInstance(newTargetParent, filter, targetType);
  }

  /**
   * This returns the matching dynamic value if its type fits. If a matching value has the wrong
   * type, it is removed and a fresh instance is returned. If nothing matches, a fresh instance is
   * returned, which the caller must add itself.
   */
  public final static BObject findInstance(BComponent newTargetParent, IFilter filter, Type targetType)
  {
    Property[] props = newTargetParent.getDynamicPropertiesArray();
    for (int i = 0; i < props.length; i++)
    {
      BValue val = newTargetParent.get(props[i]);
      if (filter.accept(val))
      {
        if (val.getType().is(targetType))
        {
          return (BObject) val;
        }
        else
        {
          newTargetParent.remove(props[i]);
          return (BObject) targetType.getInstance();
        }
      }
    }
    return (BObject) targetType.getInstance();
  }

  static HashMap<String, BFormat> getDisplayNamesHashMap(BComponent comp)
  {
    // The entries are copied into a new map, so changes to the map do not touch the component
    // until setDisplayNames() is called.
    BNameMap oldDisplayNames = (BNameMap) (comp.get("displayNames"));
    HashMap<String, BFormat> newDisplayNameMap = new HashMap<String, BFormat>();
    if (oldDisplayNames != null)
    {
      String[] keys = oldDisplayNames.list();
      for (int i = 0; i < keys.length; ++i)
      {
        newDisplayNameMap.put(keys[i], oldDisplayNames.get(keys[i]));
      }
    }

    return newDisplayNameMap;
  }

  static void setDisplayNames(BComponent comp, HashMap<String, BFormat> displayNamesMap)
  {
    // An existing slot is set and a missing one is added, so a second add of the same name never
    // occurs.
    if (comp.get("displayNames") != null)
    {
      comp.set("displayNames", BNameMap.make(displayNamesMap));
    }
    else
    {
      comp.add("displayNames", BNameMap.make(displayNamesMap), 261, null);
    }
  }


  static void updateDisplayNames(BComponent comp, String name, BFormat displayName)
  {
    // An empty display name format leaves the map unchanged.
    if (displayName.getFormat().length() > 0)
    {
      BNameMap nameMap = (BNameMap) comp.get("displayNames");
      boolean add = false;
      if (nameMap == null)
      {
        // The map starts from the default when the component has no displayNames slot yet.
        nameMap = BNameMap.DEFAULT;
        add = true;
      }
      nameMap = BNameMap.make(nameMap, name, displayName);

      if (!add)
      {
        comp.set("displayNames", nameMap);
      }
      else
      {
        comp.add("displayNames", nameMap, 261, null);
      }
    }
  }


    /* Adds the readonly flag when the value's field editor is one of the registered unsupported writable field editors. */
   static int getVirtualFlags(BValue val, int flags, BFacets facets)
   {
     //don't waste time if readonly
     if ((flags & 1) == 1)
     {
       // A value that is already readonly needs no field editor lookup.
       return flags;
     }

     //only override when flag bit 0x10000000 is set.
     if ((flags & 0x10000000) != 0x10000000)
     {
       return flags;
     }

     Type wbType = null;
     try
     {
       // Without the workbench field editor type there is nothing to compare against, so the flags
       // are returned unchanged.
       wbType = Sys.getType("workbench:WbFieldEditor");
     }
     catch (Exception e)
     {
       return flags;
     }

     // The registry defs are read once and then cached for all later calls. Types that cannot be
     // loaded are skipped.
     if (unsupportedWritableFE == null)
     {
       String[] typeNames = Sys.getRegistry().getDefs("niagaraDriver.virtual.fe"); //field editor types come from the registry defs.
       Array<Type> feTypes = new Array(Type.class);
       for (int i = 0; i < typeNames.length; i++)
       {
         try
         {
           feTypes.add(Sys.getType(typeNames[i]));
         }
         catch (ModuleException e) {} //module not found, skip this type.
         catch (TypeException e) {}
       }

       unsupportedWritableFE = (Type[]) feTypes.trim();
     }

     // A fieldEditor facet takes priority; the first workbench agent of the value is used only as
     // a fallback.
     String typeSpecStr = facets.gets("fieldEditor", "");

     if (typeSpecStr.length() <= 0)
     {
       AgentList list = val.getAgents().filter(AgentFilter.is(wbType));
       AgentInfo[] infos = list.list();
       if (infos.length > 0)
       {
         typeSpecStr = infos[0].getAgentType().getTypeSpec().toString();
       }
     }

     if (typeSpecStr.length() > 0)
     {
       try
       {
         Type t = Sys.getType(typeSpecStr);
         for (int i = 0; i < unsupportedWritableFE.length; i++)
         {
           // Subtypes of a listed editor also count, and the first match adds the readonly bit.
           if (t.is(unsupportedWritableFE[i]))
           {
             flags = flags | 1;
             return flags;
           }
         }
       }
       catch (ModuleException e)
       {
         //type not found, so leaving flags unchanged
       }
       catch (TypeException e)
       {
         //type not found, so leaving flags unchanged
       }
     }

     return flags;
   }



  /**
   * This reports whether slotName contains one of the escape sequences matched by
   * virtualPathCharsPattern. The hex digits may be upper or lower case.
   */
  public static boolean hasIllegalVirtualPathChars(String slotName)
  {
    return virtualPathCharsPattern.matcher(slotName).find();
  }

  private static Type[] unsupportedWritableFE = null;

  private static Pattern virtualPathCharsPattern;
  static
  {
    try
    {
      virtualPathCharsPattern = Pattern.compile("\\$(2[Ff]|7[Cc]|24|3[Aa])");
    }
    catch (PatternSyntaxException e)
    {
      // If compiling the pattern fails, the field stays null and hasIllegalVirtualPathChars() will
      // throw.
      Logger.getLogger(NiagaraVirtualUtil.class.getCanonicalName()).log(Level.SEVERE, "virtualPathCharsPattern", e);
    }
  }
}

package javax.baja.hierarchy;

import com.tridium.hierarchy.HierarchyUtil;
import com.tridium.hierarchy.MakeElemUtil;
import com.tridium.hierarchy.QueryUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BIService;
import javax.baja.sys.BObject;
import javax.baja.sys.BRelTime;
import javax.baja.sys.BString;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * The station's hierarchy service: its children are the hierarchies. It gives the root element of
 * each hierarchy the user may view, and the elements under a given element.
 */
@NiagaraType
@NiagaraProperty(name = "hierarchyTimeout", type = "BRelTime", defaultValue = "BRelTime.makeSeconds(30)")
public class BHierarchyService
  extends BComponent
  implements BIService, javax.baja.util.BIRestrictedComponent
{
/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

  public static final Property hierarchyTimeout = newProperty(0, BRelTime.makeSeconds(30), null);
  public BRelTime getHierarchyTimeout() { return (BRelTime)get(hierarchyTimeout); }
  public void setHierarchyTimeout(BRelTime v) { set(hierarchyTimeout, v, null); }

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BHierarchyService.class);

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

  @Override
  public Type[] getServiceTypes()
  {
    return new Type[] { TYPE };
  }

  @Override
  public void serviceStarted() {}

  @Override
  public void serviceStopped() {}

  @Override
  public void started()
    throws Exception
  {
    super.started();
    QueryUtil.init();
  }

  @Override
  public void stopped()
    throws Exception
  {
    QueryUtil.cleanup();
    super.stopped();
  }

  /**
   * @return the root element of each hierarchy the current user may view.
   */
  public BLevelElem[] getHierarchyRootElems(Context cx)
  {
    List<BLevelElem> elems = new ArrayList<>();
    for (BHierarchy hierarchy : getChildren(BHierarchy.class))
    {
      if (HierarchyUtil.canCurrentUserViewHierarchy(hierarchy))
      {
        elems.add(MakeElemUtil.makeHierarchyElem(hierarchy, cx));
      }
    }
    return elems.toArray(new BLevelElem[0]);
  }

  /**
   * @param path the element's path, "/hierarchy/elem/...".
   * @param contextParams the element's context params; levelDefPath names its level definition.
   * @param tags the element's tags.
   * @return the elements of the next level under the element.
   */
  public BLevelElem[] getChildElems(String path, BFacets contextParams, BFacets tags, Context cx)
  {
    BObject defPath = contextParams.get("levelDefPath");
    String slotPath = defPath instanceof BString ? ((BString)defPath).getString() : path;
    BLevelDef def = findLevelDef(slotPath);
    if (def == null || !HierarchyUtil.canCurrentUserViewHierarchy(def.getHierarchy()))
    {
      return BLevelDef.EMPTY_LEVEL_ELEMS;
    }

    String[] names = path.split("/");
    BLevelElem cached = findCachedElem(def.getHierarchy(), names);
    if (cached != null) return cached.getCachedChildren();

    String name = names.length > 0 ? names[names.length - 1] : def.getName();
    BLevelElem parent = new BLevelElem(def, null, name, null, contextParams, tags);
    BLevelDef next = def instanceof BHierarchy ? ((BHierarchy)def).getFirstLevelDef() : def.getNext();
    return next == null ? BLevelDef.EMPTY_LEVEL_ELEMS : next.getElements(parent, cx);
  }

  /** The element at the path ("", hierarchy name, element names) in the hierarchy's cache, or null. */
  private static BLevelElem findCachedElem(BHierarchy hierarchy, String[] names)
  {
    BLevelElem elem = hierarchy == null ? null : hierarchy.getCachedRoot();
    for (int i = 2; elem != null && i < names.length; i++)
    {
      BLevelElem next = null;
      BLevelElem[] kids = elem.getCachedChildren();
      for (int k = 0; kids != null && k < kids.length && next == null; k++)
        if (kids[k].getNavName().equals(names[i])) next = kids[k];
      elem = next;
    }
    return elem != null && elem.getCachedChildren() != null ? elem : null;
  }

  /**
   * The element a hierarchy ord names: the query's names walked from the root elements (the
   * hierarchies) down through each element's children.
   * @throws javax.baja.naming.UnresolvedException when a name is not found
   */
  public BLevelElem resolveHierarchyLevelElem(HierarchyQuery query)
  {
    BLevelElem[] level = getHierarchyRootElems(null);
    BLevelElem found = null;
    for (String name : query.getNames())
    {
      found = null;
      for (BLevelElem e : level) if (e.getNavName().equals(name) || e.getElemName().equals(name)) { found = e; break; }
      if (found == null) throw new javax.baja.naming.UnresolvedException("hierarchy:" + query.getBody());
      String path = found.getContextParams().gets("levelDefPath", "");
      level = path.isEmpty() ? new BLevelElem[0] : getChildElems(path, found.getContextParams(), found.getElemTags(), null);
    }
    if (found == null) throw new javax.baja.naming.UnresolvedException("hierarchy:" + query.getBody());
    return found;
  }

  public static final Logger log = Logger.getLogger("hierarchy");

  private BLevelDef findLevelDef(String slotPath)
  {
    BComponent c = this;
    for (String name : slotPath.split("/"))
    {
      if (name.isEmpty()) continue;
      BObject child = c.get(name);
      if (!(child instanceof BComponent)) return null;
      c = (BComponent)child;
    }
    return c instanceof BLevelDef ? (BLevelDef)c : null;
  }
}

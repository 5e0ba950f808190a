package javax.baja.hierarchy;

import javax.baja.nav.BINavNode;
import javax.baja.naming.BOrd;
import javax.baja.space.BSpace;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.LexiconText;

/**
 * BHierarchySpace is the nav space of hierarchies: its nav children are the hierarchies' root
 * elements, those of the station's hierarchy service, or, for the space of a remote station
 * (reached through a fox session), those its hierarchy channel brings.
 */
public abstract class BHierarchySpace
  extends BSpace
{
  protected BHierarchySpace(String navName, LexiconText displayName)
  {
    super(navName);
    this.displayName = displayName;
  }

  public String getNavDisplayName(javax.baja.sys.Context cx) { return displayName == null ? getNavName() : displayName.getText(cx); }

  public BOrd getNavOrd() { return BOrd.make("hierarchy:"); }

  public BINavNode[] getNavChildren()
  {
    try
    {
      if (this instanceof com.tridium.hierarchy.fox.BFoxHierarchySpace)
        return ((com.tridium.hierarchy.fox.BFoxHierarchySpace)this).channel().getRootLevelElems();
      BHierarchyService service = (BHierarchyService)Sys.getService(BHierarchyService.TYPE);
      return service.getHierarchyRootElems(null);
    }
    catch (Exception e)
    {
      BHierarchyService.log.fine(() -> "hierarchy space has no children: " + e);
      return new BINavNode[0];
    }
  }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BHierarchySpace.class);

  private final LexiconText displayName;
}

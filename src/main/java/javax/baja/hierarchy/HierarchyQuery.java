package javax.baja.hierarchy;

import java.util.ArrayList;
import java.util.List;

import javax.baja.naming.OrdQuery;

/**
 * HierarchyQuery is the query of a hierarchy ord ("hierarchy:/hierarchyName/elem/elem"): the path
 * of element names from a hierarchy down to the element it names.
 */
public class HierarchyQuery
  implements OrdQuery
{
  public HierarchyQuery(String body)
  {
    this.body = body;
    for (String n : body.split("/")) if (!n.isEmpty()) names.add(n);
  }

  public String getScheme() { return BHierarchyScheme.INSTANCE.getId(); }
  public String getBody() { return body; }

  /** The element names of the path, from the hierarchy down. */
  public String[] getNames() { return names.toArray(new String[0]); }

  public String toString() { return getScheme() + ":" + body; }

  private final String body;
  private final List<String> names = new ArrayList<>();
}

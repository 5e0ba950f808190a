package com.tridium.orion.priv.model;

import com.tridium.orion.BIOrionApp;
import com.tridium.orion.BOrionDatabase;
import com.tridium.orion.BOrionTypeId;
import com.tridium.orion.BRef;
import com.tridium.orion.OrionType;
import com.tridium.util.graph.Digraph;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.baja.nre.util.Array;
import javax.baja.sys.Property;
import javax.baja.util.BTypeSpec;

/**
 * SortingUtil is used to sort apps and types in topological order.
 */
public abstract class SortingUtil
{
  /**
   * Sort an array of BIOrionApps in topological order.
   */
  public static BIOrionApp[] sortApps(BOrionDatabase db, BIOrionApp[] unsorted)
  {
    // create a map of type -> app
    Map<BTypeSpec, BIOrionApp> typeToApp = new HashMap<>();
    // If two apps declare the same type spec, the later app in the array takes ownership.
    for (int i = 0; i < unsorted.length; ++i)
    {
      OrionType[] at = unsorted[i].getOrionTypes();
      if (at != null)
        for (int j = 0; j < at.length; ++j)
          typeToApp.put(at[j].getTypeSpec(), unsorted[i]);
    }

    // create an adjacency list of app -> apps (out of app dependent on apps in)
    Map<BIOrionApp, Set<BIOrionApp>> edges = new HashMap<>();
    Iterator entries = typeToApp.entrySet().iterator();
    while (entries.hasNext())
    {
      Map.Entry<BTypeSpec, BIOrionApp> entry = (Map.Entry<BTypeSpec, BIOrionApp>) entries.next();
      OrionType t = (OrionType) entry.getKey().getResolvedType();
      BIOrionApp ta = entry.getValue(); // Orion app that owns T

      // grab all reference properties for type T
      Property[] props = t.getProperties();
      for (int j = 0; j < props.length; ++j)
      {
        if (props[j].getType() == BRef.TYPE)
        {
          BOrionTypeId targetTypeId = ((BRef) props[j].getDefaultValue()).getTargetOrionTypeId();
          OrionType r = db.getType(targetTypeId);
          // The referred type must be owned by one of the given apps; a type from no app yields a
          // null owner key.
          BIOrionApp ra = typeToApp.get(r.getTypeSpec()); // Orion app that owns R (the referred type)
          // Refs to types owned by the same app add no edge, so an app never depends on itself.
          if (ta != ra)
          {
            Set<BIOrionApp> to = edges.get(ra);
            // Edges run from the app owning the referred type to the app holding the ref, so
            // providers sort before dependants.
            if (to == null) edges.put(ra, to = new HashSet<>()); // add new vertex
            to.add(ta);                                          // out of R into T
          }
        }
      }
    }

    // create a directed graph
    Digraph<BIOrionApp> dg = new Digraph<>();
    for (Iterator<Map.Entry<BIOrionApp, Set<BIOrionApp>>> it = edges.entrySet().iterator(); it.hasNext();)
    {
      Map.Entry<BIOrionApp, Set<BIOrionApp>> entry = it.next();
      BIOrionApp ta = entry.getKey();
      Set<BIOrionApp> to = entry.getValue();
      for(Iterator<BIOrionApp> fi = to.iterator(); fi.hasNext();)
      {
        BIOrionApp ra = fi.next();
        dg.addEdge(ta, ra);
      }
    }

    // sort the graph in topological order for final result array
    Array<BIOrionApp> result = new Array<>(BIOrionApp.class);

    // Apps with no cross-app refs come first, in their input order, followed by the graph in
    // topological order.
    for (int i = 0; i < unsorted.length; ++i)
    {
      BIOrionApp app = unsorted[i];
      if (!dg.hasVertex(app)) result.add(app);
    }

    List<BIOrionApp> sorted = dg.topologicalSortList();
    for (int i = 0; i < sorted.size(); ++i)
      result.add(sorted.get(i));

    return (BIOrionApp[]) result.trim();
  }

  /**
   * Sort an array of types in topological order.
   */
  public static OrionType[] sortTypes(BOrionDatabase db, OrionType[] unsorted)
  {
    // create a set of all the types being sorted
    Set<BTypeSpec> members = new HashSet<>();
    for (int i = 0; i < unsorted.length; ++i)
      members.add(unsorted[i].getTypeSpec());

    // create adjacency list
    Digraph<BTypeSpec> dg = new Digraph<>();

    // add in-edges for each type
    for (int i = 0; i < unsorted.length; ++i)
    {
      OrionType t = unsorted[i];

      // grab all reference properties for type T
      Property[] props = t.getProperties();
      for (int j = 0; j < props.length; ++j)
      {
        if (props[j].getType() == BRef.TYPE)
        {
          BOrionTypeId targetTypeId = ((BRef) props[j].getDefaultValue()).getTargetOrionTypeId();
          OrionType r = db.getType(targetTypeId);
          // Refs to types outside the set being sorted are ignored, so only dependencies among the
          // given types affect order.
          if (members.contains(r.getTypeSpec()))
            dg.addEdge(r.getTypeSpec(), t.getTypeSpec()); // out of R, into T
        }
      }
    }

    // add all the types in to the final array
    Array<OrionType> result = new Array<>(OrionType.class);

    // add all the types that have no dependencies
    for (int i = 0; i < unsorted.length; ++i)
    {
      OrionType t = unsorted[i];
      // Types without edges keep input order at the front; a type only referencing itself still
      // gets an edge and goes into the sorted part.
      if (!dg.hasVertex(t.getTypeSpec())) result.add(t);
    }

    // sorted types with dependencies (in topological order)
    List<BTypeSpec> sorted = dg.topologicalSortList();
    for (int i = 0; i < sorted.size(); ++i)
      result.add((OrionType) sorted.get(i).getResolvedType());

    return (OrionType[]) result.trim();
  }
}

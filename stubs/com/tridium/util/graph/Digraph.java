// Stand-in for the framework's utilities (com.tridium.util.graph): a directed graph, sorted
// topologically (each vertex after those with edges to it; vertices in a cycle last, in insertion
// order).
package com.tridium.util.graph;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Digraph<T>
{
  public boolean hasVertex(T v) { return edges.containsKey(v); }
  public void addVertex(T v) { edges.putIfAbsent(v, new LinkedHashSet<>()); }

  public void addEdge(T from, T to)
  {
    addVertex(from);
    addVertex(to);
    edges.get(from).add(to);
  }

  public List<T> topologicalSortList()
  {
    Map<T, Integer> in = new LinkedHashMap<>();
    for (T v : edges.keySet()) in.putIfAbsent(v, 0);
    for (Set<T> tos : edges.values()) for (T t : tos) in.merge(t, 1, Integer::sum);
    List<T> result = new ArrayList<>();
    List<T> ready = new ArrayList<>();
    for (Map.Entry<T, Integer> e : in.entrySet()) if (e.getValue() == 0) ready.add(e.getKey());
    while (!ready.isEmpty())
    {
      T v = ready.remove(0);
      result.add(v);
      for (T t : edges.get(v)) if (in.merge(t, -1, Integer::sum) == 0) ready.add(t);
    }
    for (T v : edges.keySet()) if (!result.contains(v)) result.add(v);
    return result;
  }

  private final Map<T, Set<T>> edges = new LinkedHashMap<>();
}

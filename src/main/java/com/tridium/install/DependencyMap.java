/*
 * Indexes dependencies first by the part spec they depend on, then by the spec of the part that
 * owns each one, keeping one BDependency per owner and target. When an entry already exists,
 * adding a dependency replaces it only if the new one supersedes it. getStrictestDependencyOn
 * scans every owner's dependency on a spec and keeps whichever supersedes the current pick.
 */
package com.tridium.install;

import com.tridium.install.part.BPart;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class DependencyMap
{

  public DependencyMap()
  {
    map = new HashMap<PartSpec, Map<PartSpec, BDependency>>();
  }

  public int size()
  {
    return map.size();
  }

  public void clear()
  {
    map.clear();
  }

  public void merge(DependencyMap toMerge)
  {
    if (toMerge == null)
      return;
    // Outer keys are ignored; each inner entry is added again under its owner, and its target spec
    // comes from the dependency itself.
    for(Map<PartSpec, BDependency> items : toMerge.map.values())
    {
      for(PartSpec key : items.keySet())
      {
        addDependency(key, items.get(key));
      }
    }
  }

  public boolean removeDependency(PartSpec depOwner, BDependency dep)
  {
    // The outer key comes from dep and the inner key is the owner. An inner map left empty is
    // dropped, so getPartSpecs lists only specs that still have dependencies.
    Map<PartSpec, BDependency> depMap = map.get(dep.getPartSpec());
    if (depMap != null)
    {
      Object removed = depMap.remove(depOwner);
      if (depMap.size() == 0)
        map.remove(dep.getPartSpec());
      return removed != null;
    }
    return false;
  }

  public BDependency getStrictestDependencyOn(com.tridium.install.part.BPart part)
  {
    return getStrictestDependencyOn(part.getPartSpec());
  }

  public BDependency getStrictestDependencyOn(PartSpec partSpec)
  {
    BDependency result = null;
    Map<PartSpec, BDependency> deps = getDependenciesOn(partSpec);
    if (deps == null)
      return null;
    for(BDependency dep : deps.values())
    {
      // A single pass: a later entry replaces the pick only when it supersedes it. If two entries
      // do not supersede each other, whichever the HashMap yields first stays.
      if (result == null || dep.supersedes(result))
        result = dep;
    }
    return result;
  }

  public Set<PartSpec> getPartSpecs()
  {
    // This is the outer map's live key set, so later adds and removes show through it.
    return map.keySet();
  }

  public Map<PartSpec, BDependency> getDependenciesOn(BPart part)
  {
    return getDependenciesOn(part.getPartSpec());
  }

  public Map<PartSpec, BDependency> getDependenciesOn(PartSpec spec)
  {
    return map.get(spec);
  }

  public boolean addDependencies(Map<PartSpec, BDependency> depMap)
  {
    if (depMap == null)
      return false;
    boolean anyUpdates = false;
    for(PartSpec key : depMap.keySet())
      anyUpdates = addDependency(key, depMap.get(key)) || anyUpdates;
    return anyUpdates;
  }

  public boolean addDependency(PartSpec ownerSpec, BDependency dep)
  {
    Map<PartSpec, BDependency> depMap = map.get(dep.getPartSpec());
    if (depMap == null)
    {
      depMap = new HashMap<PartSpec, BDependency>();
      depMap.put(ownerSpec, dep);
      map.put(dep.getPartSpec(), depMap);
      return true;
    }

    BDependency existingDep = depMap.get(ownerSpec);
    if (existingDep == null)
      return depMap.put(ownerSpec, dep) == null;

    if(dep.supersedes(existingDep))
      return depMap.put(ownerSpec, dep) == null;
    return false;
  }

  // dependent part spec -> (owner part spec -> dependency)
  private Map<PartSpec, Map<PartSpec, BDependency>> map;
}

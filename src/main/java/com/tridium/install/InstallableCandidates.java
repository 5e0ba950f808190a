package com.tridium.install;

import com.tridium.install.installable.BInstallable;
import com.tridium.install.installable.BModuleInstallable;
import com.tridium.install.part.BGenericPart;
import com.tridium.install.part.BModulePart;
import com.tridium.install.part.BOsPart;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.baja.nre.platform.RuntimeProfile;
import javax.baja.sys.BInteger;
import javax.baja.sys.IterableCursor;

/**
 * Utility class to contain available {@link BInstallable} for a given {@link BDependency}.  By default the
 * keys are sorted by ascending number of candidates.
 *
 * internal use only
 */
public class InstallableCandidates
{
  /////////////////////////////////////////////////////////////////
  // Constructor
  /////////////////////////////////////////////////////////////////

  public InstallableCandidates()
  {

    // Keys are ordered with CANDIDATE_KEY_COMPARATOR, so lookups treat keys as equal by that
    // comparator rather than by equals. Non-dependency keys sort before dependencies.
    candidatesByKey = new TreeMap<>(CANDIDATE_KEY_COMPARATOR);
    // Index from candidate count to the keys having that many candidates, in ascending count
    // order. Every mutator must drop the key from its old count bucket and add it to the new one,
    // and remove buckets that become empty, or getFirstKey returns stale keys.
    keyByNumCandidates = new TreeMap<>();
  }

  
  /////////////////////////////////////////////////////////////////
  // Public Methods
  /////////////////////////////////////////////////////////////////
  
  /**
   * Add the contents of the given InstallableCandidates to this object.  If the other object
   * contains dependency mappings that are already in this object, then the installables from
   * the other object are added to this object's installable list for that mapping.  If the
   * other object contains mappings that are not in this object, the mappings are added to this
   * object as is.  If the given object is null, this call is ignored.
   */
  public void addAll(InstallableCandidates that)
  {
    if( that == null )
    {
      return;
    }

    // Keys from the other object are merged by reference; the candidate lists are copied element
    // by element, so duplicates are kept, not merged.
    for( Object newKey : that.getKeys() )
    {
      BInstallable[] newCands = that.getCandidates(newKey);

      List<BInstallable> candidates = candidatesByKey.get(newKey);
      if( candidates == null )
      {
        // key doesn't exist here, move on down
        candidates = new ArrayList<>();
        Collections.addAll(candidates, newCands);
        candidatesByKey.put(newKey, candidates);
      }
      else
      {
        // key does exist here, remove old data (set contents) & index
        BInteger numCand = BInteger.make(candidates.size());
        // The old bucket must exist because every key in candidatesByKey is indexed under its
        // current list size.
        Set<Object> keys = keyByNumCandidates.get(numCand);
        keys.remove(newKey);
        if( keys.size() == 0 )
        {
          keyByNumCandidates.remove(numCand);
        }

        // append new stuff
        Collections.addAll(candidates, newCands);
      }

      // reindex
      BInteger numCand = BInteger.make(candidates.size());
      Set<Object> keys = keyByNumCandidates.get(numCand);
      if( keys == null )
      {
        keys = new TreeSet<>(CANDIDATE_KEY_COMPARATOR);
        keyByNumCandidates.put(numCand, keys);
      }
      keys.add(newKey);
    }
  }

  /**
   * Return a  deep copy of this instance, which can be used without regard to the state of the
   * currently resolving scenario.
   */
  public InstallableCandidates newCopy()
  {
    InstallableCandidates result = new InstallableCandidates();

    // clone data contents
    for( Object key : candidatesByKey.keySet() )
    {
      List<BInstallable> cands = candidatesByKey.get(key);
      // Lists are copied, but the keys and installables themselves are shared with this instance.
      result.candidatesByKey.put(key, new ArrayList<>(cands));

      BInteger numCand = BInteger.make(cands.size());
      Set<Object> keySet = result.keyByNumCandidates.get(numCand);
      if( keySet == null )
      {
        result.keyByNumCandidates.put(numCand, keySet = new TreeSet<>(CANDIDATE_KEY_COMPARATOR));
      }
      keySet.add(key);
    }

    return result;
  }

  /**
   * Provides accessor to number of dependency mappings.
   */
  public int size()
  {
    return candidatesByKey.size();
  }

  /**
   * Return a string representing state of this instance.
   */
  public String toString()
  {
    return candidatesByKey.toString();
  }

  /**
   * Return true if the given BDependency is unsolvable with the scenario's solvers.
   */
  public boolean isDependencyUnsolvable(BDependency unmeetableDep, InstallScenario scenario)
  {
    UnmeetableDependency ud = getUnmeetableDependency(unmeetableDep.getPartSpec(), scenario);
    return ud == null ? false : ud.isUnsolvable;
  }

  /**
   * Return true if target platform has disabled the software associated with the given dependency.
   */
  public boolean isDependencyReadonly(BDependency unmeetableDep, InstallScenario scenario)
  {
    UnmeetableDependency ud = getUnmeetableDependency(unmeetableDep.getPartSpec(), scenario);
    return ud == null ? false : ud.isSoftwareReadonly;
  }

  /**
   * Returns the {@link BDependency} for the failed exclusion if it matches the
   * specified {@link BDependency}, otherwise null.
   */
  public BDependency getFailedExclusion(BDependency unmeetableDep, InstallScenario scenario)
  {
    UnmeetableDependency ud = getUnmeetableDependency(unmeetableDep.getPartSpec(), scenario);
    return ud == null ? null : ud.failedExclusion;
  }

  /**
   * Returns the {@link RuntimeProfile} for the disabled runtime profile if it matches the
   * specified {@link BDependency}, otherwise null.
   */
  public RuntimeProfile getDisabledRuntimeProfile(BDependency unmeetableDep, InstallScenario scenario)
  {
    UnmeetableDependency ud = getUnmeetableDependency(unmeetableDep.getPartSpec(), scenario);
    return ud == null ? null : ud.disabledRuntimeProfile;
  }

  /**
   * Returns the {@link InstallableFilter} for the unmet dependency if it matches the
   * specified {@link BDependency}, otherwise null.
   */
  public InstallableFilter getFailedFilter(BDependency unmeetableDep, InstallScenario scenario)
  {
    UnmeetableDependency ud = getUnmeetableDependency(unmeetableDep.getPartSpec(), scenario);
    return ud == null ? null : ud.failedFilter;
  }

  /**
   * Return true if the given BDependency is for software that can't be located.
   */
  public boolean installableNotFound(BDependency unmeetableDep, InstallScenario scenario)
  {
    UnmeetableDependency ud = getUnmeetableDependency(unmeetableDep.getPartSpec(), scenario);
    // Unlike the other queries, a dependency with no recorded entry reports not found, so a
    // dependency that was met also answers true here.
    return ud == null ? true : ud.isSoftwareNotFound;
  }

  /**
   * Return the {@link UnmeetableDependency} corresponding to the given {@link PartSpec}, or
   * null if there's not one.
   */
  public UnmeetableDependency getUnmeetableDependency(PartSpec spec, InstallScenario scenario)
  {
    getUnmeetableDependencies(scenario);
    return unmeetableDependencyByPartSpec.get(spec);
  }

  /**
   * Return an array of UnmeetableDependency objects associated with all BDependency objects
   * for which a suitable version of the required software is not available.
   */
  public UnmeetableDependency[] getUnmeetableDependencies(InstallScenario scenario)
  {
    // Results are computed once and cached; later calls return the cached map even if candidates
    // or the scenario change afterward.
    if( scenario.isSolved() )
    {
      if( unmeetableDependencyByPartSpec == null )
      {
        unmeetableDependencyByPartSpec = new HashMap<>();
        for(Object key : candidatesByKey.keySet())
        {
          if( key instanceof BDependency )
          {
            BDependency dep = (BDependency)key;
            boolean depMet = scenario.getTargetPlatform().meets(dep);

            if( depMet )
            {
              // A dependency the platform already meets can still count as unmet: on Niagara 4
              // when the installed module's runtime profile is not newly enabled, otherwise when
              // the installed archive content ordinal is below the requested one.
              if( scenario.getTargetPlatform().getIsNiagara4() )
              {
                if( dep.getPartType() == BModulePart.TYPE )
                {
                  // a met module dependency counts as unmet if the installed module's
                  // runtime profile is not among the newly enabled profiles
                  if( scenario.getNewEnabledRuntimeProfiles() != null
                          &&
                      !scenario.getNewEnabledRuntimeProfiles().contains(
                              ((BModulePart)scenario.getTargetPlatform().getPart(dep)).getRuntimeProfile()) )
                  {
                      depMet = false;
                  }
                }
              }
              else
              {
                if( dep.getPartType() == BModulePart.TYPE )
                {
                  if( scenario.getNewModuleContent() != null
                          &&
                      scenario.getNewModuleContent().getOrdinal()
                          > ((BModulePart)scenario.getTargetPlatform().getPart(dep)).getArchiveContent().getOrdinal() )
                  {
                    depMet = false;
                  }
                }
              }
            }

            if( !depMet )
            {
              // Readonly software is checked first, so such a dependency is only flagged readonly
              // and never searched in the registry.
              if( !scenario.getTargetPlatform().getIsSoftwareReadonly() )
              {
                if( dep.canSolveWith(scenario.getSolutionParameters().solvers) )
                {
                  try
                  {
                    if( LOGGER.isLoggable(Level.FINEST) )
                    {
                      LOGGER.finest("Installable candidates determining if dependency '"+dep
                        + "' is unmeetable with available installable registry");
                    }
                    IterableCursor installables = scenario.getInstallableRegistry()
                      .getInstallables(dep, scenario.getSolutionParameters().listener);
                    boolean foundInstallable = false;
                    boolean signatureFailure = false;
                    Object unmeetableReason = null;
                    try
                    {
                    while( installables.next() )
                    {
                      BInstallable inst = (BInstallable)installables.get();
                      
                      if( LOGGER.isLoggable(Level.FINEST) )
                      {
                        LOGGER.finest("Installable candidates determining if candidate installable '"+inst
                          + "' is unmeetable for dependency '"+dep+"'...");
                      }

                      // One candidate with a disabled runtime profile stops the search and records
                      // that profile, even if later candidates could have satisfied the
                      // dependency.
                      if( inst instanceof BModuleInstallable && scenario.getNewEnabledRuntimeProfiles() != null
                              && !scenario.getNewEnabledRuntimeProfiles()
                                .contains(((BModuleInstallable)inst).getModulePart().getRuntimeProfile()) )
                      {
                        if( LOGGER.isLoggable(Level.FINEST) )
                        {
                          LOGGER.finest("Installable candidates labeling candidate installable '"+inst
                          + "' as unmeetable for dependency '"+dep+ "', runtime profile not supported");
                        }
                        // save the reason in case all the candidates are unmeetable
                        unmeetableReason = ((BModuleInstallable)inst).getModulePart().getRuntimeProfile();
                        break;
                      }

                      boolean partMismatch = false;
                      boolean fatalPartMismatch = false;
                      if( !inst.getPart().getType().is(dep.getPartType()) )
                      {
                        partMismatch = true;
                        // Special case: this QNX7 maintenance distribution never satisfies the QNX7 OS dependency
                        if( inst.getPart().getType().is(BGenericPart.TYPE)
                          && "tridium-qnx7-n4-titan-am335x-hs-maint".equals(inst.getInstallableName())
                          && dep.getPartType().is(BOsPart.TYPE) && "tridium-qnx7-n4-titan-am335x*".equals(dep.getPartName()) )
                        {
                          fatalPartMismatch = true;
                        }
                      }
                      if( fatalPartMismatch )
                      {
                        if( LOGGER.isLoggable(Level.FINEST) )
                        {
                          LOGGER.finest("Installable candidates discarding candidate installable '"+inst
                            + "' as meetable for dependency '"+dep+ "', part types do not match");
                        }
                        continue;
                      }
                      else
                      {
                        BDependency failedExclusion = scenario.getFailedExclusion(inst);
                        if( failedExclusion != null )
                        {
                          // Only the first rejection reason is kept; later exclusions or filter
                          // failures do not overwrite it.
                          if( unmeetableReason == null )
                          {
                            if( LOGGER.isLoggable(Level.FINEST) )
                            {
                              LOGGER.finest("Installable candidates labeling candidate installable '"+inst
                                + "' as unmeetable for dependency '"+dep+ "', candidate is excluded from scenario");
                            }
                            // save the reason in case all the candidates are unmeetable
                            unmeetableReason = failedExclusion;
                          }
                          continue;
                        }

                        InstallableFilter failedFilter = scenario.getSolutionParameters().getFailedFilter(inst);
                        if( failedFilter != null )
                        {
                          if( unmeetableReason == null )
                          {
                            if( LOGGER.isLoggable(Level.FINEST) )
                            {
                              LOGGER.finest("Installable candidates labeling candidate installable '"+inst
                                + "' as unmeetable for dependency '"+dep+ "', solution parameters reject candidate");
                            }
                            // save the reason in case all the candidates are unmeetable
                            unmeetableReason = failedFilter;
                          }
                          continue;
                        }

                        List<ModuleSignatureStatusEnum> status = scenario.getSignatureFailures().get(inst);
                        if(status != null)
                        {
                          if( unmeetableReason == null )
                          {
                            if( LOGGER.isLoggable(Level.FINEST) )
                            {
                              LOGGER.finest("Installable candidates labeling candidate installable '"+inst
                                + "' as unmeetable for dependency '"+dep+ "', signature verification failed");
                            }
                            // signatureFailure is only set while no other reason has been stored,
                            // and then takes precedence over the stored reason when reporting.
                            signatureFailure = true;
                          }
                          continue;
                        }
                        
                        if( partMismatch )
                        {
                          LOGGER.warning("Installable candidates considering candidate installable '"+inst
                            + "' as meetable for dependency '"+dep+ "' with mismatched part types ("
                            + inst.getPart().getType() + " != " + dep.getPartType() + ")");
                        }
                        if( LOGGER.isLoggable(Level.FINEST) )
                        {
                          LOGGER.finest("Installable candidates labeling candidate installable '"+inst
                            + "' as meetable for dependency '"+dep+ "', removing from unmeetable software");
                        }
                        foundInstallable = true;
                        break;
                      }
                    }
                      
                    }
                    finally
                    {
                      // The cursor is closed whether the search completes or throws.
                      try { installables.close(); } catch( Exception e ) { /* ignore close failures */ }
                    }
                    if( !foundInstallable )
                    {
                      UnmeetableDependency ud = unmeetableDependencyByPartSpec.get(dep.getPartSpec());
                      if( ud == null )
                      {
                        unmeetableDependencyByPartSpec.put(dep.getPartSpec(), ud = new UnmeetableDependency(dep));
                      }
                      if( signatureFailure )
                      {
                        ud.signatureFailure = true;
                      }
                      else
                      if( unmeetableReason == null )
                      {
                        ud.isSoftwareNotFound = true;
                      }
                      else if (unmeetableReason instanceof BDependency)
                      {
                        ud.failedExclusion = (BDependency)unmeetableReason;
                        unmeetableDependencyByPartSpec.put(dep.getPartSpec(), ud);
                      }
                      else if (unmeetableReason instanceof RuntimeProfile)
                      {
                        ud.disabledRuntimeProfile = (RuntimeProfile)unmeetableReason;
                        unmeetableDependencyByPartSpec.put(dep.getPartSpec(), ud);
                      }
                      else
                      {
                        ud.failedFilter = (InstallableFilter)unmeetableReason;
                        unmeetableDependencyByPartSpec.put(dep.getPartSpec(), ud);
                      }
                    }
                  }
                  catch( Exception e )
                  {
                    // Any registry or candidate failure is logged and reported as software not found
                    // rather than propagated.
                    LOGGER.log(Level.WARNING, "Installable candidates failed to evaluate dependency '" + dep + "'", e);
                    UnmeetableDependency ud = unmeetableDependencyByPartSpec.get(dep.getPartSpec());
                    if( ud == null )
                    {
                      unmeetableDependencyByPartSpec.put(dep.getPartSpec(), ud = new UnmeetableDependency(dep));
                    }
                    ud.isSoftwareNotFound = true;
                  }
                }
                else
                {
                  UnmeetableDependency ud = unmeetableDependencyByPartSpec.get(dep.getPartSpec());
                  if( ud == null )
                  {
                    unmeetableDependencyByPartSpec.put(dep.getPartSpec(), ud = new UnmeetableDependency(dep));
                  }
                  ud.isUnsolvable = true;
                }
              }
              else
              {
                UnmeetableDependency ud = unmeetableDependencyByPartSpec.get(dep.getPartSpec());
                if( ud == null )
                {
                  unmeetableDependencyByPartSpec.put(dep.getPartSpec(), ud = new UnmeetableDependency(dep));
                }
                ud.isSoftwareReadonly = true;
              }
            }
          }
        }
      }

      // Only dependencies judged unmet appear; met dependencies and non-dependency keys are never
      // in the result.
      return unmeetableDependencyByPartSpec.values().toArray(new UnmeetableDependency[unmeetableDependencyByPartSpec.size()]);
    }
    else
    {
      throw new IllegalStateException("Cannot call getUnavailableDependencies() on a scenario that has not been solved");
    }
  }

  /**
   * Return the BDependency objects with entries in this InstallableCandidates.
   */
  public BDependency[] getDependencies()
  {
    return candidatesByKey.keySet().stream()
      .filter(o -> o instanceof BDependency)
      .toArray(BDependency[]::new);
  }

  /**
   * Return the objects with entries in this InstallableCandidates.
   */
  public Object[] getKeys()
  {
    return candidatesByKey.keySet().toArray();
  }

  /**
   * Query if this dep resolve for a scenario exists in this candidates.
   */
  public boolean containsKey(Object key)
  {
    return candidatesByKey.containsKey(key);
  }

  /**
   * Add a dependency entry with empty candidates if none exists.
   */
  public void addKey(Object key)
  {
    add(key,null);
  }

  /**
   * Add a new candidate for the dependency under resolution.
   */
  public void add(Object key, BInstallable candidate)
  {
    List<BInstallable> candidates = candidatesByKey.get(key);
    if( candidates == null )
    {
      // key does not exist, insert
      candidates = new ArrayList<>();
      if( candidate != null )
        candidates.add(candidate);
      candidatesByKey.put(key,candidates);
    }
    else
    {
      // key does exist, remove from index, reindex below
      BInteger numCand = BInteger.make(candidates.size());
      Set<Object> keys = keyByNumCandidates.get(numCand);
      keys.remove(key);
      if( keys.size() == 0)
      {
        keyByNumCandidates.remove(numCand);
      }
      if( candidate != null )
        candidates.add(candidate);
    }

    // reindex after add
    BInteger numCand = BInteger.make(candidates.size());
    Set<Object> keys = keyByNumCandidates.get(numCand);
    if( keys == null )
    {
      keys = new TreeSet<>(CANDIDATE_KEY_COMPARATOR);
      keyByNumCandidates.put(numCand, keys);
    }
    keys.add(key);
  }


  /**
   * Replaces the whole candidate list; a null array makes Collections.addAll throw after the key
   * was already removed from the index.
   */
  public void set(Object key, BInstallable[] candidatesArray)
  {
    // remove from index, will reindex below
    List<BInstallable> oldCandidates = candidatesByKey.get(key);
    if( oldCandidates != null )
    {
      BInteger numCand = BInteger.make(oldCandidates.size());
      Set<Object> keys = keyByNumCandidates.get(numCand);
      keys.remove(key);
      if( keys.size() == 0)
      {
        keyByNumCandidates.remove(numCand);
      }
    }

    List<BInstallable> newCandidates = new ArrayList<>();
    Collections.addAll(newCandidates, candidatesArray);
    candidatesByKey.put(key, newCandidates);

    // reindex after replace
    BInteger numCand = BInteger.make(newCandidates.size());
    Set<Object> keys = keyByNumCandidates.get(numCand);
    if( keys == null )
    {
      keys = new TreeSet<>(CANDIDATE_KEY_COMPARATOR);
      keyByNumCandidates.put(numCand, keys);
    }
    keys.add(key);
  }

  public void removeKey(Object key)
  {
    List<BInstallable> candidates = candidatesByKey.get(key);
    if( candidates != null )
    {
      BInteger numCand = BInteger.make(candidates.size());
      Set<Object> keys = keyByNumCandidates.get(numCand);
      // Guarded null check, so removing a key whose bucket was already dropped does not fail.
      if( keys != null )
      {
        keys.remove(key);
        if( keys.size() == 0 )
        {
          keyByNumCandidates.remove(numCand);
        }
      }
      candidatesByKey.remove(key);
    }
  }

  /**
   * Returns a key with the fewest candidates, possibly zero; within one count the comparator order
   * decides. Null when empty.
   */
  public Object getFirstKey()
  {
    for( Set<Object> keys : keyByNumCandidates.values() )
    {
      Iterator<Object> iKeys = keys.iterator();
      if( iKeys.hasNext() )
      {
        return iKeys.next();
      }
    }
    return null;
  }

  public BInstallable[] getCandidates(Object key)
  {
    List<BInstallable> result = candidatesByKey.get(key);
    if( result == null )
    {
      // An unknown key gives an empty array, the same as a key added with no candidates.
      return new BInstallable[0];
    }
    else
    {
      return result.toArray(new BInstallable[result.size()]);
    }
  }

  
  /////////////////////////////////////////////////////////////////
  // Attributes
  /////////////////////////////////////////////////////////////////
  
  // candidates per key, and keys indexed by their number of candidates
  private Map<Object, List<BInstallable>> candidatesByKey;
  private Map<BInteger, Set<Object>> keyByNumCandidates;

  private Map<PartSpec, UnmeetableDependency> unmeetableDependencyByPartSpec = null;
  private static Logger LOGGER = Logger.getLogger("platform.install");



    protected final static Comparator<Object> CANDIDATE_KEY_COMPARATOR =
  (o1, o2) ->
  {
    // Mixed keys: every non-dependency key orders below every dependency. Non-dependency keys
    // compare by toString, so two distinct objects with the same string form are treated as the
    // same key.
    if( o1 instanceof BDependency )
    {
      if( o2 instanceof BDependency )
      {
        // both are deps
        return BDependency.COMPARATOR.compare((BDependency)o1, (BDependency)o2);
      }
      else
      {
        // one is a dep, other isn't, dep is always larger
        return 1;
      }
    }
    else
    if( o2 instanceof BDependency )
    {
      // one is a dep, other isn't, dep is always larger
      return -1;
    }
    else
    {
      // neither are deps, compare string forms
      return o1.toString().compareTo(o2.toString());
    }
  };}

/*
 * Maps each tag Id to the set of TagRules that apply to it, inside a ConcurrentHashMap. put
 * replaces an id's whole set, while add creates a set on first use or appends to the set already
 * stored. get, contains and getIndexedIds read the map, and remove and clear drop entries.
 */
package com.tridium.tagdictionary;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

import javax.baja.tag.Id;
import javax.baja.tagdictionary.TagRule;

public class TagRuleIndex {

   public void put( Id id, Set<TagRule> rules ) {
      // The null checks give a named error before the ConcurrentHashMap, which itself rejects null
      // keys and values.
      Objects.requireNonNull( id, "id" );
      Objects.requireNonNull( rules, "rules" );
      logger.fine( () -> "TagRuleIndex: replacing all tag rules for id " + id + " with " + Arrays.toString( rules.toArray() ) );
      // The given set is stored as is, so a later add for this id changes that same set object.
      index.put( id, rules );
   }

   public void add( Id id, TagRule rule ) {
      Objects.requireNonNull( id, "id" );
      Objects.requireNonNull( rule, "rule" );
      // A duplicate rule is skipped by contains, so the log line is written only for a real
      // addition.
      Set<TagRule> rules = index.get( id );
      if( rules == null ) {
         logger.fine( () -> "TagRuleIndex: adding the first rule " + rule + " for " + id );
         // The first rule for an id starts a fresh mutable HashSet, so later adds can extend it.
         index.put( id, new HashSet<>( Collections.singleton( rule ) ) );
      }
      else if( !rules.contains( rule ) ) {
         logger.fine( () -> "TagRuleIndex: adding new rule " + rule + " for " + id );
         rules.add( rule );
      }
   }

   public void clear() {
      logger.finer( "TagRuleIndex: clearing all" );
      index.clear();
   }

   public void remove( Id id ) {
      Objects.requireNonNull( id, "id" );
      logger.fine( () -> "TagRuleIndex: removing " + id );
      index.remove( id );
   }

   public Optional<Set<TagRule>> get( Id id ) {
      Objects.requireNonNull( id, "id" );
      // An id with no entry yields an empty Optional rather than null.
      return Optional.ofNullable( index.get( id ) );
   }

   public boolean contains( Id id ) {
      Objects.requireNonNull( id, "id" );
      return index.containsKey( id );
   }

   public Set<Id> getIndexedIds() {
      // Returns a copy of the keys, so changes to the index do not show in the returned set.
      return new HashSet<>( index.keySet() );
   }

   private Map<Id, Set<TagRule>> index = new ConcurrentHashMap<>();

   private static Logger logger = Logger.getLogger( "tagdictionary" );

}

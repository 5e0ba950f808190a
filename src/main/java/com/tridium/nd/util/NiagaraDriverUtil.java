package com.tridium.nd.util;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import javax.baja.tag.Id;
import javax.baja.tag.Tags;

/**
 * Utilities for the Niagara Driver.
 */
public final class NiagaraDriverUtil {
  private NiagaraDriverUtil() { }

  private static final Logger LOGGER = Logger.getLogger("niagaraDriver");

  /**
   * A {@link Pattern} that splits on semicolons ignoring surrounding whitespace.
   */
  private static final Pattern Q_NAME_STRING_SPLITTER = Pattern.compile("\\s*;\\s*");

  /**
   * The load factor to use for the {@link HashSet} of {@link Id}s from {@link #parseIds(String)}.
   */
  private static final double HASH_SET_LOAD_FACTOR = 0.75;

  /**
   * Produce a {@link Set} of {@link Id}s from a given {@link String} representing an array of
   * semicolon-separated {@link Id#getQName() Id qNames}.
   *
   * @param value the string representation of some {@link Id Id's} {@code qName}.
   *
   * @return a {@link Set} of {@link Id}s
   *
   * @see Id#newId(String)
   */
  public static Set<Id> parseIds(String value) {
    // Null, blank and semicolon-only inputs all give an empty set, which callers treat as "nothing
    // to exclude".
    if (value == null) {
      return Collections.emptySet();
    } else {
      value = value.trim();
    }
    if (value.isEmpty()) {
      return Collections.emptySet();
    }
    String[] qNames = Q_NAME_STRING_SPLITTER.split(value);
    // Sized so the set does not rehash; for example, 3 names / 0.75 gives an initial capacity of
    // 4.
    Set<Id> ids = new HashSet<>((int) Math.ceil(qNames.length / HASH_SET_LOAD_FACTOR));
    for (String qName : qNames) {
      // Skips empty pieces such as the one before a leading ';'.
      if (!qName.isEmpty()) {
        Id id;
        try {
          id = Id.newId(qName);
        } catch (IllegalArgumentException e) {
          // A malformed qName is logged at FINE and skipped, so one bad entry does not discard the
          // rest of the list.
          LOGGER.log(
            Level.FINE, e, () -> "Error converting qName \"" + qName + "\" to an Id");
          continue;
        }
        ids.add(id);
      }
    }
    return ids;
  }

  /**
   * Determine if a {@link Tags} contains any of the {@link Id}s from a given {@link Set}.
   *
   * @param tags the {@link Tags} to determine if {@link Tags#contains(Id)} any of the {@code ids}
   * @param ids the {@link Set} of {@link Id}s to determine of the {@code tags} contains
   *
   * @return {@code true} if {@code tags} {@link Tags#contains(Id)} any of the {@code ids}
   */
  public static boolean hasAnyMatchingTagId(Tags tags, Set<Id> ids) {
    // A null tags or ids counts as no match, which means the entity is kept rather than excluded.
    if (tags == null || ids == null) {
      return false;
    }
    for (Id id : ids) {
      if (tags.contains(id)) {
        return true;
      }
    }
    return false;
  }
}

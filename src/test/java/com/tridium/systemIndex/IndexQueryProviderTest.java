/*
 * Checks that an index query provider validates its operational queries. A well-formed NEQL ord
 * passes, a null ord list throws a LocalizableException, and an ord whose NEQL has unbalanced
 * parentheses throws a RuntimeException.
 */
package com.tridium.systemIndex;

import static org.junit.jupiter.api.Assertions.assertThrows;

import javax.baja.naming.BOrd;
import javax.baja.naming.BOrdList;
import javax.baja.sys.LocalizableException;

import org.junit.jupiter.api.Test;

class IndexQueryProviderTest
{
  /**
   * A minimal provider that returns the given list and reports the interface's own TYPE.
   */
  private static BIIndexQueryProvider provider(BOrdList queries)
  {
    return new BIIndexQueryProvider()
    {
      public BOrdList getOperationalIndexQueries() { return queries; }
      public javax.baja.sys.Type getType() { return TYPE; }
    };
  }

  @Test
  void indexQueriesAreCheckedBeforeIndexing() throws Exception
  {
    provider(BOrdList.make(BOrd.make("station:|slot:/|neql:n:point"))).validateIndexQueries(null);
    assertThrows(LocalizableException.class, () -> provider(BOrdList.NULL).validateIndexQueries(null));
    assertThrows(RuntimeException.class,
      () -> provider(BOrdList.make(BOrd.make("station:|slot:/|neql:((n:point"))).validateIndexQueries(null));
  }
}

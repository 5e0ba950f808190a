// Stand-in for the framework's BQL engine (com.tridium.bql.Range): the values of a field a query's
// predicate allows, from min to max; a null bound is open.
package com.tridium.bql;

import javax.baja.sys.BObject;

public class Range
{
  public Range(BObject min, BObject max) { this.min = min; this.max = max; }

  public BObject min;
  public BObject max;
}

// Stand-in for the framework's fox data queries (com.tridium.fox.sys.data): filters (and may wrap)
// the entities a remote query gives.
package com.tridium.fox.sys.data;

import java.util.stream.Stream;

import javax.baja.sys.BInterface;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.tag.Entity;

public interface BIPostQueryFilter
  extends BInterface
{
  Stream<Entity> postQueryFilter(Stream<Entity> queryResults, Context cx);

  Type TYPE = Sys.loadType(BIPostQueryFilter.class);
}

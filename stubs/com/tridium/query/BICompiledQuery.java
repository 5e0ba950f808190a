// Stand-in for the framework's query engines (com.tridium.query.BICompiledQuery): a compiled query;
// running it gives its result table.
package com.tridium.query;

import javax.baja.collection.BITable;
import javax.baja.sys.BInterface;
import javax.baja.sys.Context;

public interface BICompiledQuery extends BInterface
{
  BITable<?> execute();
  BITable<?> execute(Context cx);
}

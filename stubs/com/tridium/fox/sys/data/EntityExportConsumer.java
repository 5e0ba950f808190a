// Stand-in for the framework's fox data queries (com.tridium.fox.sys.data): something on a station that
// takes the entities another station exports to it (over the data channel).
package com.tridium.fox.sys.data;

import java.util.List;

import javax.baja.sys.Context;
import javax.baja.tag.Entity;

public interface EntityExportConsumer
{
  void consumeEntitiesFromRemoteExport(List<Entity> entities, Context cx);
}
